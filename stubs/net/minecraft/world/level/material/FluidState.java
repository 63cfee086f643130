// Stand-in for Minecraft's FluidState: a fluid with its amount and falling flag.
package net.minecraft.world.level.material;
import com.google.common.collect.ImmutableMap;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.block.state.properties.Property;
/**
 * Unlike vanilla, there are no tick, flow or animation methods, only queries on the fluid's
 * amount, height, tags and block.
 */
public final class FluidState extends StateHolder<Fluid, FluidState> {
  public FluidState(Fluid f, ImmutableMap<Property<?>, Comparable<?>> v) { super(f, v); }
  public Fluid m_76152_() { return f_61112_; }
  public boolean m_76170_() { return f_61112_.m_7444_(this); }
  public boolean m_76178_() { return f_61112_ == Fluids.f_76191_; }
  public int m_76186_() { return f_61112_.m_7430_(this); }
  public float m_76182_() { return m_76186_() / 9.0F; }
  public BlockState m_76188_() { return f_61112_.m_5804_(this); }
  public boolean m_205070_(TagKey<Fluid> t) { return f_61112_.m_205067_(t); }
  public net.minecraft.world.phys.shapes.VoxelShape m_76183_(BlockGetter l, BlockPos p) { return f_61112_.m_7999_(this, l, p); }
  public float getExplosionResistance(BlockGetter l, BlockPos p, net.minecraft.world.level.Explosion e) { return f_61112_.getExplosionResistance(this, l, p, e); }
}
