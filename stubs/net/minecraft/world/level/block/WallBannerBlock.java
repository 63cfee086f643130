// Stand-in for Minecraft's WallBannerBlock: a banner hung on a block's side.
package net.minecraft.world.level.block;
import net.minecraft.core.*;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.phys.shapes.*;
public class WallBannerBlock extends AbstractBannerBlock {
  public static final DirectionProperty f_57916_ = HorizontalDirectionalBlock.f_54117_;
  /**
   * With no placement hook, the facing is not picked from the clicked side, as it is for the real
   * wall banner.
   */
  public WallBannerBlock(DyeColor c, BlockBehaviour.Properties p) { super(c, p); m_49959_(m_49966_().m_61124_(f_57916_, Direction.NORTH)); }
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_57916_); }
  public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
    return switch (s.m_61143_(f_57916_)) { case SOUTH -> Block.m_49796_(0, 0, 0, 16, 12.5, 2); case WEST -> Block.m_49796_(14, 0, 0, 16, 12.5, 16); case EAST -> Block.m_49796_(0, 0, 0, 2, 12.5, 16); default -> Block.m_49796_(0, 0, 14, 16, 12.5, 16); };
  }
  public boolean m_7898_(BlockState s, LevelReader l, BlockPos p) { return l.m_8055_(p.m_121945_(s.m_61143_(f_57916_).m_122424_())).m_280296_(); }
  public BlockState m_7417_(BlockState s, Direction d, BlockState o, LevelAccessor l, BlockPos p, BlockPos op) { return d == s.m_61143_(f_57916_).m_122424_() && !s.m_60710_(l, p) ? Blocks.f_50016_.m_49966_() : s; }
}
