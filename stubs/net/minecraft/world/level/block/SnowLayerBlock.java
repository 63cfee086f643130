// Stand-in for Minecraft's SnowLayerBlock: one to eight layers of snow.
package net.minecraft.world.level.block;
import net.minecraft.core.*;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.*;
public class SnowLayerBlock extends Block {
  public static final IntegerProperty f_56581_ = BlockStateProperties.f_61417_;
  public SnowLayerBlock(BlockBehaviour.Properties p) { super(p); m_49959_(m_49966_().m_61124_(f_56581_, 1)); }
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_56581_); }
  public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Block.m_49796_(0, 0, 0, 16, s.m_61143_(f_56581_) * 2, 16); }
  public VoxelShape m_5939_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { int n = s.m_61143_(f_56581_) - 1; return n == 0 ? Shapes.m_83040_() : Block.m_49796_(0, 0, 0, 16, n * 2, 16); }
  public boolean m_7357_(BlockState s, BlockGetter l, BlockPos p, PathComputationType t) { return t == PathComputationType.LAND && s.m_61143_(f_56581_) < 5; }
  /**
   * One listed block below is excluded and none is added, where Minecraft excludes ice, packed ice
   * and barriers and accepts honey blocks and soul sand.
   */
  public boolean m_7898_(BlockState s, LevelReader l, BlockPos p) { BlockPos b = p.m_7495_(); BlockState bs = l.m_8055_(b); return !bs.m_60713_(Blocks.f_50126_) && (bs.m_60713_(this) && bs.m_61143_(f_56581_) == 8 || bs.m_60783_(l, b, Direction.UP)); }
  public BlockState m_7417_(BlockState s, Direction d, BlockState o, LevelAccessor l, BlockPos p, BlockPos op) { return !s.m_60710_(l, p) ? Blocks.f_50016_.m_49966_() : s; }
  public boolean m_6864_(BlockState s, BlockPlaceContext c) { int n = s.m_61143_(f_56581_); return c.m_43722_().m_150930_(m_5456_()) && n < 8 ? !c.m_7058_() || c.m_43719_() == Direction.UP : n == 1; }
  public BlockState m_5573_(BlockPlaceContext c) { BlockState s = c.m_43725_().m_8055_(c.m_8083_()); return s.m_60713_(this) ? s.m_61124_(f_56581_, Math.min(8, s.m_61143_(f_56581_) + 1)) : m_49966_(); }
}
