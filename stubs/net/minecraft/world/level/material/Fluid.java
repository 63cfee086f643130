// Stand-in for Minecraft's Fluid: a fluid type with its fluid states; registered in the fluid registry.
package net.minecraft.world.level.material;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.*;
import net.minecraft.world.level.block.state.*;
public abstract class Fluid {
  protected final StateDefinition<Fluid, FluidState> f_76104_;
  private FluidState defaultState;
  protected Fluid() { StateDefinition.Builder<Fluid, FluidState> b = new StateDefinition.Builder<>(this); m_7180_(b); f_76104_ = b.m_61101_(Fluid::m_76145_, FluidState::new); defaultState = f_76104_.m_61090_(); }
  protected void m_7180_(StateDefinition.Builder<Fluid, FluidState> b) {}
  protected final void m_76142_(FluidState s) { defaultState = s; }
  public final FluidState m_76145_() { return defaultState; }
  public abstract boolean m_7444_(FluidState s);
  public abstract int m_7430_(FluidState s);
  protected abstract BlockState m_5804_(FluidState s);
  public boolean m_6212_(Fluid f) { return f == this; }
  /**
   * These default here to 0 and an empty shape; in vanilla both methods are abstract, so each
   * fluid supplies its own.
   */
  protected float m_6752_() { return 0; }
  public float getExplosionResistance(FluidState s, net.minecraft.world.level.BlockGetter l, net.minecraft.core.BlockPos p, net.minecraft.world.level.Explosion e) { return m_6752_(); }
  public net.minecraft.world.phys.shapes.VoxelShape m_7999_(FluidState s, net.minecraft.world.level.BlockGetter l, net.minecraft.core.BlockPos p) { return net.minecraft.world.phys.shapes.Shapes.m_83040_(); }
  public boolean m_205067_(TagKey<Fluid> t) { return BuiltInRegistries.f_257020_.m_263177_(this).m_203656_(t); }
  public String toString() { return "Fluid{" + BuiltInRegistries.f_257020_.m_7981_(this) + "}"; }
}
