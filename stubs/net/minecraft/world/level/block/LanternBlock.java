// Stand-in for Minecraft's LanternBlock: stands on a block or hangs under one.
package net.minecraft.world.level.block;
import net.minecraft.core.*;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.*;
public class LanternBlock extends Block {
  public static final BooleanProperty f_153459_ = BlockStateProperties.f_61435_, f_153460_ = BlockStateProperties.f_61362_;
  public LanternBlock(BlockBehaviour.Properties p) { super(p); m_49959_(m_49966_().m_61124_(f_153459_, false).m_61124_(f_153460_, false)); }
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_153459_, f_153460_); }
  public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return s.m_61143_(f_153459_) ? Block.m_49796_(5, 1, 5, 11, 10, 11) : Block.m_49796_(5, 0, 5, 11, 9, 11); }
  public BlockState m_5573_(BlockPlaceContext c) {
    boolean w = c.m_43725_().m_6425_(c.m_8083_()).m_76152_() == Fluids.f_76193_;
    for (Direction d : c.m_6232_()) if (d.m_122434_() == Direction.Axis.Y) { BlockState s = m_49966_().m_61124_(f_153459_, d == Direction.UP); if (s.m_60710_(c.m_43725_(), c.m_8083_())) return s.m_61124_(f_153460_, w); }
    return null;
  }
  public boolean m_7898_(BlockState s, LevelReader l, BlockPos p) { Direction d = s.m_61143_(f_153459_) ? Direction.DOWN : Direction.UP; return Block.m_49863_(l, p.m_121945_(d.m_122424_()), d); }
  /**
   * Unlike Minecraft's lantern, a waterlogged lantern here schedules no water tick and reports no
   * water as its fluid state.
   */
  public BlockState m_7417_(BlockState s, Direction d, BlockState o, LevelAccessor l, BlockPos p, BlockPos op) { return (s.m_61143_(f_153459_) ? d == Direction.UP : d == Direction.DOWN) && !s.m_60710_(l, p) ? Blocks.f_50016_.m_49966_() : s; }
  public boolean m_7357_(BlockState s, BlockGetter l, BlockPos p, PathComputationType t) { return false; }
}
