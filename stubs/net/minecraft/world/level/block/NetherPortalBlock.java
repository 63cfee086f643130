// Stand-in for Minecraft's NetherPortalBlock: portal blocks along the x or z axis (no travel here).
package net.minecraft.world.level.block;
import net.minecraft.core.*;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.phys.shapes.*;
/**
 * This stub lacks the shape update that makes Minecraft remove portal blocks once their frame
 * breaks.
 */
public class NetherPortalBlock extends Block {
  public static final EnumProperty<Direction.Axis> f_54904_ = BlockStateProperties.f_61364_;
  public NetherPortalBlock(BlockBehaviour.Properties p) { super(p); m_49959_(m_49966_().m_61124_(f_54904_, Direction.Axis.X)); }
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_54904_); }
  public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return s.m_61143_(f_54904_) == Direction.Axis.Z ? Block.m_49796_(6, 0, 0, 10, 16, 16) : Block.m_49796_(0, 0, 6, 16, 16, 10); }
}
