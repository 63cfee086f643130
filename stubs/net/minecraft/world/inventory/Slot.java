// Stand-in for Minecraft's Slot: one container slot shown in a menu.
package net.minecraft.world.inventory;
import java.util.Optional;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
public class Slot {
  private final int f_40217_; public final Container f_40218_; public int f_40219_; public final int f_40220_, f_40221_;
  public Slot(Container c, int slot, int x, int y) { f_40218_ = c; f_40217_ = slot; f_40220_ = x; f_40221_ = y; }
  public void m_40234_(ItemStack now, ItemStack before) { int n = before.m_41613_() - now.m_41613_(); if (n > 0) m_7169_(before, n); }
  protected void m_7169_(ItemStack s, int n) {}
  protected void m_6405_(int n) {}
  protected void m_5845_(ItemStack s) {}
  public void m_142406_(Player p, ItemStack s) { m_6654_(); }
  public boolean m_5857_(ItemStack s) { return true; }
  public ItemStack m_7993_() { return f_40218_.m_8020_(f_40217_); }
  public boolean m_6657_() { return !m_7993_().m_41619_(); }
  public void m_269060_(ItemStack s) { m_5852_(s); }
  public void m_5852_(ItemStack s) { f_40218_.m_6836_(f_40217_, s); m_6654_(); }
  public void m_6654_() { f_40218_.m_6596_(); }
  public int m_6641_() { return f_40218_.m_6893_(); }
  public int m_5866_(ItemStack s) { return Math.min(m_6641_(), s.m_41741_()); }
  public ItemStack m_6201_(int n) { return f_40218_.m_7407_(f_40217_, n); }
  public boolean m_8010_(Player p) { return true; }
  public boolean m_6659_() { return true; }
  public int m_150661_() { return f_40217_; }
  public int getSlotIndex() { return f_40217_; }
  public boolean m_150651_(Player p) { return m_8010_(p) && m_5857_(m_7993_()); }
  public Optional<ItemStack> m_150641_(int n, int max, Player p) {
    if (!m_8010_(p) || !m_150651_(p) && max < m_7993_().m_41613_()) return Optional.empty();
    n = Math.min(n, max); ItemStack s = m_6201_(n);
    if (s.m_41619_()) return Optional.empty();
    if (m_7993_().m_41619_()) m_5852_(ItemStack.f_41583_);
    return Optional.of(s);
  }
  public ItemStack m_150647_(int n, int max, Player p) { Optional<ItemStack> o = m_150641_(n, max, p); o.ifPresent(s -> m_142406_(p, s)); return o.orElse(ItemStack.f_41583_); }
  public ItemStack m_150659_(ItemStack s) { return m_150656_(s, s.m_41613_()); }
  public ItemStack m_150656_(ItemStack s, int n) {
    if (s.m_41619_() || !m_5857_(s)) return s;
    ItemStack in = m_7993_(); int k = Math.min(Math.min(n, s.m_41613_()), m_5866_(s) - in.m_41613_());
    if (k <= 0) return s;
    if (in.m_41619_()) m_5852_(s.m_41620_(k));
    else if (ItemStack.m_150942_(in, s)) { s.m_41774_(k); in.m_41769_(k); m_5852_(in); }
    return s;
  }
}
