// Stand-in for Minecraft's BlockItem: places its block where the player clicks (Forge's place event, undone if cancelled); fills Item.BY_BLOCK so Block.asItem answers.
package net.minecraft.world.item;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.ForgeEventFactory;
public class BlockItem extends Item {
  @Deprecated private final Block f_40563_;
  public BlockItem(Block b, Properties p) { super(p); f_40563_ = b; f_41373_.put(b, this); }
  public Block m_40614_() { return f_40563_; }
  public void m_6192_(Map<Block, Item> map, Item item) { map.put(f_40563_, item); }
  /**
   * Minecraft falls back to eating edible block items when placement consumes nothing; not here.
   */
  public InteractionResult m_6225_(UseOnContext ctx) { InteractionResult r = m_40576_(new BlockPlaceContext(ctx)); return r; }
  /**
   * Unlike Minecraft, placing skips the feature-flag check, BlockStateTag, placement sound, game
   * event and placed-block trigger.
   */
  public InteractionResult m_40576_(BlockPlaceContext ctx) {
    if (!ctx.m_7059_()) return InteractionResult.FAIL;
    BlockPlaceContext c = m_7732_(ctx); if (c == null) return InteractionResult.FAIL;
    BlockState st = m_5965_(c); if (st == null) return InteractionResult.FAIL;
    BlockPos pos = c.m_8083_(); Level level = c.m_43725_(); Player p = c.m_43723_(); ItemStack s = c.m_43722_();
    BlockSnapshot snap = BlockSnapshot.create(level.m_46472_(), level, pos);
    if (!m_7429_(c, st)) return InteractionResult.FAIL;
    if (p != null && !level.f_46443_ && ForgeEventFactory.onBlockPlace(p, snap, c.m_43719_())) { snap.restore(true, false); return InteractionResult.FAIL; }
    BlockState placed = level.m_8055_(pos);
    if (placed.m_60713_(st.m_60734_())) { m_7274_(pos, level, p, s, placed); placed.m_60734_().m_6402_(level, pos, placed, p, s); }
    if (p == null || !p.m_150110_().f_35937_) s.m_41774_(1);
    return InteractionResult.m_19078_(level.f_46443_);
  }
  public BlockPlaceContext m_7732_(BlockPlaceContext ctx) { return ctx; }
  protected BlockState m_5965_(BlockPlaceContext ctx) { BlockState st = f_40563_.m_5573_(ctx); return st != null && m_40610_(ctx, st) ? st : null; }
  /**
   * Minecraft also needs the spot unobstructed by entities; only survival is checked here.
   */
  protected boolean m_40610_(BlockPlaceContext ctx, BlockState st) { return st.m_60710_(ctx.m_43725_(), ctx.m_8083_()); }
  protected boolean m_7429_(BlockPlaceContext ctx, BlockState st) { return ctx.m_43725_().m_7731_(ctx.m_8083_(), st, 11); }
  protected boolean m_7274_(BlockPos pos, Level level, Player p, ItemStack s, BlockState st) { return m_40582_(level, p, pos, s); }
  public static boolean m_40582_(Level level, Player p, BlockPos pos, ItemStack s) {
    // Minecraft refuses op-only block entity tags for non-operators; no such check here.
    CompoundTag t = m_186336_(s); if (t == null || level.f_46443_) return false;
    BlockEntity be = level.m_7702_(pos); if (be == null) return false;
    CompoundTag cur = be.m_187482_(); CompoundTag old = cur.m_6426_(); cur.m_128391_(t);
    if (cur.equals(old)) return false;
    be.m_142466_(cur); be.m_6596_(); return true;
  }
  public String m_5524_() { return f_40563_.m_7705_(); }
  public static CompoundTag m_186336_(ItemStack s) { return s.m_41737_("BlockEntityTag"); }
  public static void m_186338_(ItemStack s, BlockEntityType<?> type, CompoundTag t) {
    if (t.m_128456_()) s.m_41749_("BlockEntityTag");
    else { BlockEntity.m_187468_(t, type); s.m_41700_("BlockEntityTag", t); }
  }
}
