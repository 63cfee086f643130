// Stand-in for Minecraft's WallSignBlock: a sign hung on the side of a block.
package net.minecraft.world.level.block;
import net.minecraft.core.*;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.block.state.properties.*;
public class WallSignBlock extends SignBlock {
  public static final DirectionProperty f_58064_ = HorizontalDirectionalBlock.f_54117_;
  /**
   * Unlike the real wall sign, no placement hook picks the facing from the clicked side.
   */
  public WallSignBlock(BlockBehaviour.Properties p) { super(p); m_49959_(m_49966_().m_61124_(f_58064_, Direction.NORTH).m_61124_(f_56268_, false)); }
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_58064_, f_56268_); }
  public boolean m_7898_(BlockState s, LevelReader l, BlockPos p) { Direction d = s.m_61143_(f_58064_); BlockPos b = p.m_121945_(d.m_122424_()); return l.m_8055_(b).m_280296_(); }
  public BlockState m_7417_(BlockState s, Direction d, BlockState o, LevelAccessor l, BlockPos p, BlockPos op) { return d.m_122424_() == s.m_61143_(f_58064_) && !s.m_60710_(l, p) ? Blocks.f_50016_.m_49966_() : s; }
}
