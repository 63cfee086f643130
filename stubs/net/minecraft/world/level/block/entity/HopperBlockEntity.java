// Stand-in for Minecraft's HopperBlockEntity: five slots; every 8 ticks pushes an item toward its facing and pulls from above.
package net.minecraft.world.level.block.entity;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.*;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.*;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.*;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
public class HopperBlockEntity extends RandomizableContainerBlockEntity {
  private NonNullList<ItemStack> items = NonNullList.m_122780_(5, ItemStack.f_41583_); private int cooldown = -1;
  public HopperBlockEntity(BlockPos p, BlockState s) { super(BlockEntityType.f_58933_, p, s); }
  public void m_142466_(CompoundTag t) { super.m_142466_(t); cooldown = t.m_128451_("TransferCooldown"); }
  protected void m_183515_(CompoundTag t) { super.m_183515_(t); t.m_128405_("TransferCooldown", cooldown); }
  public int m_6643_() { return 5; }
  protected Component m_6820_() { return Component.m_237115_("container.hopper"); }
  protected NonNullList<ItemStack> m_7086_() { return items; }
  protected void m_6520_(NonNullList<ItemStack> l) { items = l; }
  protected AbstractContainerMenu m_6555_(int id, Inventory inv) { return null; }
  /**
   * Does not try Forge's item-handler capabilities first, unlike Forge, which routes pushing and
   * pulling through them.
   */
  public static void m_155573_(Level l, BlockPos p, BlockState s, HopperBlockEntity h) {
    if (--h.cooldown > 0) return; h.cooldown = 0;
    if (s.m_61138_(HopperBlock.f_54022_) && !s.m_61143_(HopperBlock.f_54022_)) return;
    boolean moved = false;
    if (!h.m_7983_()) { Container to = m_59390_(l, p.m_121945_(s.m_61143_(HopperBlock.f_54021_))); Direction into = s.m_61143_(HopperBlock.f_54021_).m_122424_();
      if (to != null) for (int i = 0; i < 5 && !moved; i++) { ItemStack st = h.m_8020_(i); if (st.m_41619_()) continue; ItemStack one = st.m_41777_(); one.m_41764_(1);
        if (m_59326_(h, to, one, into).m_41619_()) { st.m_41774_(1); to.m_6596_(); moved = true; } } }
    Container from = m_59390_(l, p.m_7494_());
    // Pulls from any slot of the container above, unlike vanilla, which asks a WorldlyContainer
    // for its downward-facing slots and whether each may be taken.
    if (from != null) { for (int i = 0; i < from.m_6643_() && !h.full(); i++) { ItemStack st = from.m_8020_(i); if (st.m_41619_()) continue; ItemStack one = st.m_41777_(); one.m_41764_(1);
        if (m_59326_(from, h, one, Direction.UP).m_41619_()) { from.m_7407_(i, 1); from.m_6596_(); moved = true; break; } } }
    else for (ItemEntity e : l.m_45976_(ItemEntity.class, new AABB(p).m_82363_(0, 1, 0))) if (m_59331_(h, e)) { moved = true; break; }
    if (moved) { h.cooldown = 8; h.m_6596_(); }
  }
  private boolean full() { return items.stream().allMatch(s -> !s.m_41619_() && s.m_41613_() >= s.m_41741_()); }
  public static boolean m_59331_(Container to, ItemEntity e) { ItemStack s = e.m_32055_().m_41777_(), r = m_59326_(null, to, s, null); if (r.m_41619_()) e.m_146870_(); else e.m_32045_(r); return r.m_41613_() < s.m_41613_(); }
  public static ItemStack m_59326_(@Nullable Container from, Container to, ItemStack s, @Nullable Direction d) {
    int[] slots = to instanceof WorldlyContainer w && d != null ? w.m_7071_(d) : java.util.stream.IntStream.range(0, to.m_6643_()).toArray();
    for (int i : slots) { if (s.m_41619_()) break; s = tryIn(to, s, i, d); }
    return s;
  }
  private static ItemStack tryIn(Container to, ItemStack s, int i, @Nullable Direction d) {
    if (!to.m_7013_(i, s) || to instanceof WorldlyContainer w && !w.m_7155_(i, s, d)) return s;
    ItemStack in = to.m_8020_(i);
    if (in.m_41619_()) { to.m_6836_(i, s); to.m_6596_(); return ItemStack.f_41583_; }
    if (ItemStack.m_150942_(in, s)) { int n = Math.min(s.m_41613_(), Math.min(in.m_41741_(), to.m_6893_()) - in.m_41613_()); if (n > 0) { in.m_41769_(n); s.m_41774_(n); to.m_6596_(); } }
    return s;
  }
  @Nullable public static Container m_59390_(Level l, BlockPos p) {
    BlockState s = l.m_8055_(p); Container c = null;
    // Blocks that supply their own container, such as the composter, are not checked, unlike
    // vanilla, which asks them first.
    if (s.m_60734_() instanceof ChestBlock cb) c = ChestBlock.m_51511_(cb, s, l, p, true);
    else if (s.m_155947_() && l.m_7702_(p) instanceof Container be) c = be;
    if (c == null) { List<Entity> es = l.m_6249_((Entity) null, new AABB(p), e -> e instanceof Container && e.m_6084_()); if (!es.isEmpty()) c = (Container) es.get(l.f_46441_.m_188503_(es.size())); }
    return c;
  }
}
