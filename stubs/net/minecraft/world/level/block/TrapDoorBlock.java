// Stand-in for Minecraft's TrapDoorBlock: a hatch on the top or bottom half of a block; use or redstone opens it (iron only by redstone).
package net.minecraft.world.level.block;
import javax.annotation.Nullable;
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
public class TrapDoorBlock extends HorizontalDirectionalBlock {
  public static final BooleanProperty f_57514_ = BlockStateProperties.f_61446_, f_57516_ = BlockStateProperties.f_61448_, f_57517_ = BlockStateProperties.f_61362_;
  public static final EnumProperty<Half> f_57515_ = BlockStateProperties.f_61402_;
  private final boolean byHand;
  public TrapDoorBlock(BlockBehaviour.Properties p, boolean byHand) { super(p); this.byHand = byHand;
    m_49959_(m_49966_().m_61124_(f_54117_, Direction.NORTH).m_61124_(f_57514_, false).m_61124_(f_57515_, Half.BOTTOM).m_61124_(f_57516_, false).m_61124_(f_57517_, false)); }
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_54117_, f_57514_, f_57515_, f_57516_, f_57517_); }
  public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
    if (!s.m_61143_(f_57514_)) return s.m_61143_(f_57515_) == Half.TOP ? Block.m_49796_(0, 13, 0, 16, 16, 16) : Block.m_49796_(0, 0, 0, 16, 3, 16);
    return switch (s.m_61143_(f_54117_)) { case SOUTH -> Block.m_49796_(0, 0, 0, 16, 16, 3); case WEST -> Block.m_49796_(13, 0, 0, 16, 16, 16); case EAST -> Block.m_49796_(0, 0, 0, 3, 16, 16); default -> Block.m_49796_(0, 0, 13, 16, 16, 16); };
  }
  public boolean m_7357_(BlockState s, BlockGetter l, BlockPos p, PathComputationType t) { return t == PathComputationType.WATER ? s.m_61143_(f_57517_) : s.m_61143_(f_57514_); }
  public InteractionResult m_6227_(BlockState s, Level l, BlockPos p, Player pl, InteractionHand h, BlockHitResult hit) {
    if (!byHand) return InteractionResult.PASS;
    // The state toggles without the open or close sound that the real trapdoor plays.
    s = s.m_61122_(f_57514_); l.m_7731_(p, s, 2); l.m_142346_(pl, s.m_61143_(f_57514_) ? GameEvent.f_157796_ : GameEvent.f_157793_, p);
    return InteractionResult.m_19078_(l.f_46443_);
  }
  public void m_6861_(BlockState s, Level l, BlockPos p, Block from, BlockPos fp, boolean moved) {
    if (l.f_46443_) return; boolean pow = l.m_276867_(p);
    if (pow != s.m_61143_(f_57516_)) l.m_7731_(p, s.m_61124_(f_57516_, pow).m_61124_(f_57514_, pow), 2);
  }
  @Nullable public BlockState m_5573_(BlockPlaceContext c) {
    BlockState s = m_49966_(); Direction d = c.m_43719_();
    // Unlike the real trapdoor, this never checks whether the click replaces the clicked block, so
    // a side click always takes the hit face as its facing.
    s = d.m_122434_().m_122479_() ? s.m_61124_(f_54117_, d).m_61124_(f_57515_, c.m_43720_().f_82480_ - c.m_8083_().m_123342_() > 0.5 ? Half.TOP : Half.BOTTOM)
      : s.m_61124_(f_54117_, c.m_8125_().m_122424_()).m_61124_(f_57515_, d == Direction.UP ? Half.BOTTOM : Half.TOP);
    boolean pow = c.m_43725_().m_276867_(c.m_8083_());
    return s.m_61124_(f_57514_, pow).m_61124_(f_57516_, pow).m_61124_(f_57517_, c.m_43725_().m_6425_(c.m_8083_()).m_76152_() == net.minecraft.world.level.material.Fluids.f_76193_);
  }
}
