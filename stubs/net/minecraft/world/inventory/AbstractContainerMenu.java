// Stand-in for Minecraft's AbstractContainerMenu: slots, the carried stack, clicks (pickup, quick move, swap, throw) and shift-click moves.
package net.minecraft.world.inventory;
import java.util.*;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
public abstract class AbstractContainerMenu {
  public final NonNullList<Slot> f_38839_ = NonNullList.m_122779_(); public final int f_38840_;
  private final MenuType<?> f_38843_; private final List<DataSlot> dataSlots = new ArrayList<>(); private ItemStack carried = ItemStack.f_41583_;
  protected AbstractContainerMenu(MenuType<?> type, int id) { f_38843_ = type; f_38840_ = id; }
  protected static boolean m_38889_(ContainerLevelAccess a, Player p, Block b) { return a.m_39299_((l, pos) -> l.m_8055_(pos).m_60713_(b) && p.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= 64.0, true); }
  public MenuType<?> m_6772_() { if (f_38843_ == null) throw new UnsupportedOperationException("Unable to construct this menu by type"); return f_38843_; }
  protected static void m_38869_(Container c, int n) { if (c.m_6643_() < n) throw new IllegalArgumentException("Container size " + c.m_6643_() + " is smaller than expected " + n); }
  protected static void m_38886_(ContainerData d, int n) { if (d.m_6499_() < n) throw new IllegalArgumentException("Container data count " + d.m_6499_() + " is smaller than expected " + n); }
  protected Slot m_38897_(Slot s) { s.f_40219_ = f_38839_.size(); f_38839_.add(s); return s; }
  protected DataSlot m_38895_(DataSlot d) { dataSlots.add(d); return d; }
  protected void m_38884_(ContainerData d) { for (int i = 0; i < d.m_6499_(); i++) m_38895_(DataSlot.m_39401_(d, i)); }
  public NonNullList<ItemStack> m_38927_() { NonNullList<ItemStack> l = NonNullList.m_122779_(); for (Slot s : f_38839_) l.add(s.m_7993_()); return l; }
  /**
   * This is empty here, so no slot or data changes reach listeners; Minecraft sends them to the
   * client.
   */
  public void m_38946_() {}
  public void m_182423_() {}
  public boolean m_6366_(Player p, int id) { return false; }
  public Slot m_38853_(int i) { return f_38839_.get(i); }
  public abstract ItemStack m_7648_(Player p, int i);
  public abstract boolean m_6875_(Player p);
  public boolean m_38855_(int i) { return i == -1 || i == -999 || i < f_38839_.size(); }
  public void m_150399_(int slotId, int button, ClickType type, Player p) { m_150430_(slotId, button, type, p); }
  /**
   * Quick-craft dragging, clone clicks and item click overrides are ignored here, unlike
   * Minecraft.
   */
  private void m_150430_(int slotId, int button, ClickType type, Player p) {
    Inventory inv = p.m_150109_();
    if ((type == ClickType.PICKUP || type == ClickType.QUICK_MOVE) && (button == 0 || button == 1)) {
      if (slotId == -999) { if (!carried.m_41619_()) { if (button == 0) { p.m_36176_(carried, true); carried = ItemStack.f_41583_; } else p.m_36176_(carried.m_41620_(1), true); } return; }
      if (type == ClickType.QUICK_MOVE) {
        if (slotId < 0) return; Slot slot = f_38839_.get(slotId); if (!slot.m_8010_(p)) return;
        ItemStack s = m_7648_(p, slotId);
        while (!s.m_41619_() && ItemStack.m_41656_(slot.m_7993_(), s)) s = m_7648_(p, slotId);
        return;
      }
      if (slotId < 0) return;
      Slot slot = f_38839_.get(slotId); ItemStack in = slot.m_7993_(), held = carried;
      if (in.m_41619_()) { if (!held.m_41619_()) carried = slot.m_150656_(held, button == 0 ? held.m_41613_() : 1); }
      else if (slot.m_8010_(p)) {
        if (held.m_41619_()) { int n = button == 0 ? in.m_41613_() : (in.m_41613_() + 1) / 2; slot.m_150641_(n, Integer.MAX_VALUE, p).ifPresent(t -> { carried = t; slot.m_142406_(p, t); }); }
        else if (slot.m_5857_(held)) {
          if (ItemStack.m_150942_(in, held)) carried = slot.m_150656_(held, button == 0 ? held.m_41613_() : 1);
          else if (held.m_41613_() <= slot.m_5866_(held)) { slot.m_5852_(held); carried = in; }
        } else if (ItemStack.m_150942_(in, held)) slot.m_150641_(in.m_41613_(), held.m_41741_() - held.m_41613_(), p).ifPresent(t -> { held.m_41769_(t.m_41613_()); slot.m_142406_(p, t); });
      }
      slot.m_6654_();
    } else if (type == ClickType.SWAP && slotId >= 0) {
      // If the hotbar stack exceeds the slot's limit while the slot holds items, nothing happens
      // here; Minecraft places a split part and moves the slot's stack to the inventory.
      Slot slot = f_38839_.get(slotId); ItemStack hot = inv.m_8020_(button), in = slot.m_7993_();
      if (hot.m_41619_() && in.m_41619_()) return;
      if (hot.m_41619_()) { if (slot.m_8010_(p)) { inv.m_6836_(button, in); slot.m_5852_(ItemStack.f_41583_); slot.m_142406_(p, in); } }
      else if (in.m_41619_()) { if (slot.m_5857_(hot)) { int max = slot.m_5866_(hot); if (hot.m_41613_() > max) slot.m_5852_(hot.m_41620_(max)); else { inv.m_6836_(button, ItemStack.f_41583_); slot.m_5852_(hot); } } }
      else if (slot.m_8010_(p) && slot.m_5857_(hot) && hot.m_41613_() <= slot.m_5866_(hot)) { slot.m_5852_(hot); inv.m_6836_(button, in); slot.m_142406_(p, in); }
    } else if (type == ClickType.THROW && carried.m_41619_() && slotId >= 0) {
      Slot slot = f_38839_.get(slotId); ItemStack t = slot.m_150647_(button == 0 ? 1 : slot.m_7993_().m_41613_(), Integer.MAX_VALUE, p); p.m_36176_(t, true);
    } else if (type == ClickType.PICKUP_ALL && slotId >= 0 && !carried.m_41619_()) {
      // This stub makes one forward pass; Minecraft makes two, skipping full stacks first, runs
      // backward for a nonzero button and checks that each slot allows pickup.
      for (Slot s : f_38839_) if (carried.m_41613_() < carried.m_41741_() && s.m_6657_() && ItemStack.m_150942_(s.m_7993_(), carried) && m_5882_(carried, s)) carried.m_41769_(s.m_150647_(s.m_7993_().m_41613_(), carried.m_41741_() - carried.m_41613_(), p).m_41613_());
    }
  }
  public boolean m_5882_(ItemStack s, Slot slot) { return true; }
  /**
   * The carried stack is always dropped here; Minecraft on the server returns it to a living,
   * connected player's inventory.
   */
  public void m_6877_(Player p) { if (!carried.m_41619_()) { p.m_36176_(carried, false); carried = ItemStack.f_41583_; } }
  protected void m_150411_(Player p, Container c) { for (int i = 0; i < c.m_6643_(); i++) { ItemStack s = c.m_8016_(i); if (!s.m_41619_() && !p.m_150109_().m_36054_(s)) p.m_36176_(s, false); } }
  public void m_6199_(Container c) { m_38946_(); }
  public void m_38893_(int i, ItemStack s) { m_38853_(i).m_5852_(s); }
  public ItemStack m_142621_() { return carried; }
  public void m_142503_(ItemStack s) { carried = s; }
  protected boolean m_38903_(ItemStack s, int from, int to, boolean reverse) {
    boolean moved = false; int i = reverse ? to - 1 : from;
    if (s.m_41753_()) while (!s.m_41619_() && (reverse ? i >= from : i < to)) {
      Slot slot = f_38839_.get(i); ItemStack in = slot.m_7993_();
      if (!in.m_41619_() && ItemStack.m_150942_(s, in)) { int max = slot.m_5866_(in), sum = in.m_41613_() + s.m_41613_();
        if (sum <= max) { s.m_41764_(0); in.m_41764_(sum); slot.m_6654_(); moved = true; } else if (in.m_41613_() < max) { s.m_41774_(max - in.m_41613_()); in.m_41764_(max); slot.m_6654_(); moved = true; } }
      i += reverse ? -1 : 1;
    }
    if (!s.m_41619_()) { i = reverse ? to - 1 : from;
      while (reverse ? i >= from : i < to) { Slot slot = f_38839_.get(i);
        if (slot.m_7993_().m_41619_() && slot.m_5857_(s)) { int max = slot.m_5866_(s); slot.m_5852_(s.m_41620_(Math.min(s.m_41613_(), max))); moved = true; break; }
        i += reverse ? -1 : 1; } }
    return moved;
  }
  public static int m_38918_(net.minecraft.world.level.block.entity.BlockEntity be) { return be instanceof Container c ? m_38938_(c) : 0; }
  public static int m_38938_(Container c) {
    if (c == null) return 0; float f = 0; int any = 0;
    for (int i = 0; i < c.m_6643_(); i++) { ItemStack s = c.m_8020_(i); if (!s.m_41619_()) { f += (float) s.m_41613_() / Math.min(c.m_6893_(), s.m_41741_()); any++; } }
    f /= c.m_6643_(); return (int) Math.floor(f * 14.0F) + (any > 0 ? 1 : 0);
  }
}
