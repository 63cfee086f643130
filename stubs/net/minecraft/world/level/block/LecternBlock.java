// Stand-in for Minecraft's LecternBlock: holds one book (placed by use with a book in hand); breaking drops it.
package net.minecraft.world.level.block;
import javax.annotation.Nullable;
import net.minecraft.core.*;
import net.minecraft.world.*;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.*;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.entity.*;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.*;
/**
 * A lectern holding a book only reports success here, while Minecraft opens the reading menu for
 * the player.
 */
public class LecternBlock extends BaseEntityBlock {
  public static final DirectionProperty f_54465_ = HorizontalDirectionalBlock.f_54117_;
  public static final BooleanProperty f_54466_ = BlockStateProperties.f_61448_, f_54467_ = BlockStateProperties.f_61440_;
  public LecternBlock(BlockBehaviour.Properties p) { super(p); m_49959_(m_49966_().m_61124_(f_54465_, Direction.NORTH).m_61124_(f_54466_, false).m_61124_(f_54467_, false)); }
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_54465_, f_54466_, f_54467_); }
  public RenderShape m_7514_(BlockState s) { return RenderShape.MODEL; }
  public BlockEntity m_142194_(BlockPos p, BlockState s) { return new LecternBlockEntity(p, s); }
  public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Shapes.m_83110_(Block.m_49796_(0, 0, 0, 16, 2, 16), Block.m_49796_(4, 2, 4, 12, 14, 12)); }
  public BlockState m_5573_(BlockPlaceContext c) { return m_49966_().m_61124_(f_54465_, c.m_8125_().m_122424_()); }
  public static void m_269306_(@Nullable Entity e, Level l, BlockPos p, BlockState s, boolean book) { l.m_7731_(p, s.m_61124_(f_54466_, false).m_61124_(f_54467_, book), 3); l.m_46672_(p.m_7495_(), s.m_60734_()); }
  public static boolean m_269247_(@Nullable Entity e, Level l, BlockPos p, BlockState s, ItemStack book) {
    if (s.m_61143_(f_54467_)) return false;
    if (!l.f_46443_ && l.m_7702_(p) instanceof LecternBlockEntity be) { be.m_59536_(book.m_41620_(1)); m_269306_(e, l, p, s, true); }
    return true;
  }
  public InteractionResult m_6227_(BlockState s, Level l, BlockPos p, Player pl, InteractionHand h, BlockHitResult hit) {
    ItemStack held = pl.m_21120_(h);
    if (!s.m_61143_(f_54467_) && (held.m_150930_(Items.f_42614_) || held.m_150930_(Items.f_42615_))) return m_269247_(pl, l, p, s, held) ? InteractionResult.m_19078_(l.f_46443_) : InteractionResult.PASS;
    return s.m_61143_(f_54467_) ? InteractionResult.m_19078_(l.f_46443_) : InteractionResult.PASS;
  }
  public void m_6810_(BlockState s, Level l, BlockPos p, BlockState n, boolean moved) {
    if (!s.m_60713_(n.m_60734_()) && s.m_61143_(f_54467_) && l.m_7702_(p) instanceof LecternBlockEntity be && be.m_59567_()) { Block.m_49840_(l, p.m_7494_(), be.m_59566_().m_41777_()); be.m_59536_(ItemStack.f_41583_); }
    super.m_6810_(s, l, p, n, moved);
  }
  public boolean m_7278_(BlockState s) { return true; }
  /**
   * Gives 1 + page × 14 ÷ pages, so page 1 of a 2-page book gives 1 + 14 ÷ 2 = 8. Minecraft scales
   * by page ÷ (pages − 1) and gives 1 + 14 = 15 on the last page.
   */
  public int m_6782_(BlockState s, Level l, BlockPos p) { return s.m_61143_(f_54467_) && l.m_7702_(p) instanceof LecternBlockEntity be ? 1 + be.m_59568_() * 14 / Math.max(1, countPages(be.m_59566_())) : 0; }
  private static int countPages(ItemStack s) { var t = s.m_41783_(); return t == null ? 1 : Math.max(1, t.m_128437_("pages", 8).size()); }
}
