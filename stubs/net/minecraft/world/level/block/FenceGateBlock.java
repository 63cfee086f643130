// Stand-in for Minecraft's FenceGateBlock: a gate that opens by use or redstone; open gates do not collide.
package net.minecraft.world.level.block;
import net.minecraft.core.*;
import net.minecraft.world.*;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.*;
public class FenceGateBlock extends HorizontalDirectionalBlock {
  public static final BooleanProperty f_53341_ = BlockStateProperties.f_61446_, f_53342_ = BlockStateProperties.f_61448_, f_53343_ = BlockStateProperties.f_61442_;
  public FenceGateBlock(BlockBehaviour.Properties p) { super(p); m_49959_(m_49966_().m_61124_(f_54117_, Direction.NORTH).m_61124_(f_53341_, false).m_61124_(f_53342_, false).m_61124_(f_53343_, false)); }
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_54117_, f_53341_, f_53342_, f_53343_); }
  public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return s.m_61143_(f_54117_).m_122434_() == Direction.Axis.X ? Block.m_49796_(6, 0, 0, 10, 16, 16) : Block.m_49796_(0, 0, 6, 16, 16, 10); }
  public VoxelShape m_5939_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
    if (s.m_61143_(f_53341_)) return Shapes.m_83040_();
    return s.m_61143_(f_54117_).m_122434_() == Direction.Axis.X ? Block.m_49796_(6, 0, 0, 10, 24, 16) : Block.m_49796_(0, 0, 6, 16, 24, 10);
  }
  public boolean m_7357_(BlockState s, BlockGetter l, BlockPos p, PathComputationType t) { return t != PathComputationType.WATER && s.m_61143_(f_53341_); }
  /**
   * The in-wall flag is never set here, while Minecraft's gate sets it on placement and on
   * neighbour updates when a wall stands beside it, and then uses a lowered shape.
   */
  public BlockState m_5573_(BlockPlaceContext c) { boolean pow = c.m_43725_().m_276867_(c.m_8083_()); return m_49966_().m_61124_(f_54117_, c.m_8125_()).m_61124_(f_53341_, pow).m_61124_(f_53342_, pow); }
  public InteractionResult m_6227_(BlockState s, Level l, BlockPos p, Player pl, InteractionHand h, BlockHitResult hit) {
    if (s.m_61143_(f_53341_)) s = s.m_61124_(f_53341_, false);
    else { Direction d = pl.m_6350_(); if (s.m_61143_(f_54117_) == d.m_122424_()) s = s.m_61124_(f_54117_, d); s = s.m_61124_(f_53341_, true); }
    l.m_7731_(p, s, 10); l.m_142346_(pl, s.m_61143_(f_53341_) ? GameEvent.f_157796_ : GameEvent.f_157793_, p);
    return InteractionResult.m_19078_(l.f_46443_);
  }
  public void m_6861_(BlockState s, Level l, BlockPos p, Block from, BlockPos fp, boolean moved) {
    if (l.f_46443_) return; boolean pow = l.m_276867_(p);
    if (pow != s.m_61143_(f_53342_)) l.m_7731_(p, s.m_61124_(f_53342_, pow).m_61124_(f_53341_, pow), 2);
  }
  public static boolean m_53378_(BlockState s, Direction d) { return s.m_61143_(f_54117_).m_122434_() == d.m_122427_().m_122434_(); }
}
