// Stand-in for Minecraft's LadderBlock: a climbable plate against a block's side.
package net.minecraft.world.level.block;
import net.minecraft.core.*;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.*;
public class LadderBlock extends Block {
  public static final DirectionProperty f_54337_ = HorizontalDirectionalBlock.f_54117_;
  public static final BooleanProperty f_54338_ = BlockStateProperties.f_61362_;
  public LadderBlock(BlockBehaviour.Properties p) { super(p); m_49959_(m_49966_().m_61124_(f_54337_, Direction.NORTH).m_61124_(f_54338_, false)); }
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_54337_, f_54338_); }
  public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
    return switch (s.m_61143_(f_54337_)) { case SOUTH -> Block.m_49796_(0, 0, 0, 16, 16, 3); case WEST -> Block.m_49796_(13, 0, 0, 16, 16, 16); case EAST -> Block.m_49796_(0, 0, 0, 3, 16, 16); default -> Block.m_49796_(0, 0, 13, 16, 16, 16); };
  }
  public boolean m_7898_(BlockState s, LevelReader l, BlockPos p) { Direction d = s.m_61143_(f_54337_); BlockPos b = p.m_121945_(d.m_122424_()); return l.m_8055_(b).m_60783_(l, b, d); }
  public BlockState m_5573_(BlockPlaceContext c) {
    boolean w = c.m_43725_().m_6425_(c.m_8083_()).m_76152_() == Fluids.f_76193_;
    for (Direction d : c.m_6232_()) if (d.m_122434_().m_122479_()) { BlockState s = m_49966_().m_61124_(f_54337_, d.m_122424_()); if (s.m_60710_(c.m_43725_(), c.m_8083_())) return s.m_61124_(f_54338_, w); }
    return null;
  }
  /**
   * Unlike Minecraft's ladder, a waterlogged ladder here schedules no water tick and reports no
   * water as its fluid state, so the flag set on placement has no effect.
   */
  public BlockState m_7417_(BlockState s, Direction d, BlockState o, LevelAccessor l, BlockPos p, BlockPos op) { return d.m_122424_() == s.m_61143_(f_54337_) && !s.m_60710_(l, p) ? Blocks.f_50016_.m_49966_() : s; }
}
