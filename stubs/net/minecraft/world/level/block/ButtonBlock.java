// Stand-in for Minecraft's ButtonBlock: pressed by use, releases itself after a while.
package net.minecraft.world.level.block;
import net.minecraft.core.*;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.*;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.*;
public class ButtonBlock extends FaceAttachedHorizontalDirectionalBlock {
  public static final BooleanProperty f_51045_ = BlockStateProperties.f_61448_;
  private final int ticksToStayPressed;
  public ButtonBlock(BlockBehaviour.Properties p, int ticks) { super(p); ticksToStayPressed = ticks; m_49959_(m_49966_().m_61124_(f_54117_, Direction.NORTH).m_61124_(f_51045_, false).m_61124_(f_53179_, AttachFace.WALL)); }
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_54117_, f_51045_, f_53179_); }
  /**
   * Every state gets this one small floor-style box, whereas Minecraft's button shape follows its
   * attached face, facing and pressed state.
   */
  public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Block.m_49796_(5, 0, 5, 11, 2, 11); }
  public InteractionResult m_6227_(BlockState s, Level l, BlockPos p, Player pl, InteractionHand h, BlockHitResult hit) {
    if (s.m_61143_(f_51045_)) return InteractionResult.CONSUME;
    m_51116_(s, l, p); return InteractionResult.m_19078_(l.f_46443_);
  }
  public void m_51116_(BlockState s, Level l, BlockPos p) { l.m_7731_(p, s.m_61124_(f_51045_, true), 3); update(s, l, p); l.m_186460_(p, this, ticksToStayPressed); }
  public void m_213897_(BlockState s, ServerLevel l, BlockPos p, RandomSource r) { if (s.m_61143_(f_51045_)) { l.m_7731_(p, s.m_61124_(f_51045_, false), 3); update(s, l, p); } }
  private void update(BlockState s, Level l, BlockPos p) { l.m_46672_(p, this); l.m_46672_(p.m_121945_(m_53200_(s).m_122424_()), this); }
  public boolean m_7899_(BlockState s) { return true; }
  public int m_6378_(BlockState s, BlockGetter l, BlockPos p, Direction d) { return s.m_61143_(f_51045_) ? 15 : 0; }
  public int m_6376_(BlockState s, BlockGetter l, BlockPos p, Direction d) { return s.m_61143_(f_51045_) && m_53200_(s) == d ? 15 : 0; }
}
