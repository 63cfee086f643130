// Stand-in for Minecraft's SimpleContainer: a list of slots with add/remove helpers and change listeners.
package net.minecraft.world;
import java.util.*;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
public class SimpleContainer implements Container {
  private final int size; public final NonNullList<ItemStack> f_19147_; private List<ContainerListener> listeners;
  public SimpleContainer(int size) { this.size = size; f_19147_ = NonNullList.m_122780_(size, ItemStack.f_41583_); }
  public SimpleContainer(ItemStack... items) { size = items.length; f_19147_ = NonNullList.m_122783_(ItemStack.f_41583_, items); }
  public void m_19164_(ContainerListener l) { if (listeners == null) listeners = new ArrayList<>(); listeners.add(l); }
  public void m_19181_(ContainerListener l) { if (listeners != null) listeners.remove(l); }
  public ItemStack m_8020_(int i) { return i >= 0 && i < f_19147_.size() ? f_19147_.get(i) : ItemStack.f_41583_; }
  /**
   * Empties the slots without calling m_6596_, so listeners are not told; Minecraft's
   * removeAllItems clears through m_6211_ and so notifies them.
   */
  public List<ItemStack> m_19195_() { List<ItemStack> l = new ArrayList<>(); for (ItemStack s : f_19147_) if (!s.m_41619_()) l.add(s); f_19147_.replaceAll(s -> ItemStack.f_41583_); return l; }
  public ItemStack m_7407_(int i, int n) { if (i < 0 || i >= size || f_19147_.get(i).m_41619_() || n <= 0) return ItemStack.f_41583_; ItemStack s = f_19147_.get(i).m_41620_(n); if (!s.m_41619_()) m_6596_(); return s; }
  public ItemStack m_19170_(Item item, int n) {
    ItemStack out = new ItemStack(item, 0);
    for (int i = size - 1; i >= 0; i--) { ItemStack s = m_8020_(i); if (s.m_41720_().equals(item)) { int k = n - out.m_41613_(); ItemStack t = s.m_41620_(k); out.m_41769_(t.m_41613_()); if (out.m_41613_() == n) break; } }
    if (!out.m_41619_()) m_6596_();
    return out;
  }
  public ItemStack m_19173_(ItemStack s) {
    if (s.m_41619_()) return ItemStack.f_41583_;
    ItemStack rest = s.m_41777_();
    for (int i = 0; i < size && !rest.m_41619_(); i++) { ItemStack in = m_8020_(i); if (ItemStack.m_150942_(in, rest)) { int k = Math.min(rest.m_41613_(), Math.min(m_6893_(), in.m_41741_()) - in.m_41613_()); if (k > 0) { in.m_41769_(k); rest.m_41774_(k); m_6596_(); } } }
    for (int i = 0; i < size && !rest.m_41619_(); i++) if (m_8020_(i).m_41619_()) { m_6836_(i, rest.m_41777_()); rest.m_41764_(0); }
    return rest.m_41619_() ? ItemStack.f_41583_ : rest;
  }
  public boolean m_19183_(ItemStack s) { for (ItemStack in : f_19147_) if (in.m_41619_() || ItemStack.m_150942_(in, s) && in.m_41613_() < in.m_41741_()) return true; return false; }
  public ItemStack m_8016_(int i) { ItemStack s = f_19147_.get(i); if (s.m_41619_()) return ItemStack.f_41583_; f_19147_.set(i, ItemStack.f_41583_); return s; }
  public void m_6836_(int i, ItemStack s) { f_19147_.set(i, s); if (!s.m_41619_() && s.m_41613_() > m_6893_()) s.m_41764_(m_6893_()); m_6596_(); }
  public int m_6643_() { return size; }
  public boolean m_7983_() { for (ItemStack s : f_19147_) if (!s.m_41619_()) return false; return true; }
  public void m_6596_() { if (listeners != null) for (ContainerListener l : listeners) l.m_5757_(this); }
  public boolean m_6542_(Player p) { return true; }
  public void m_6211_() { f_19147_.replaceAll(s -> ItemStack.f_41583_); m_6596_(); }
  public String toString() { return f_19147_.stream().filter(s -> !s.m_41619_()).toList().toString(); }
  public void m_7797_(ListTag l) { m_6211_(); for (int i = 0; i < l.size(); i++) { ItemStack s = ItemStack.m_41712_(l.m_128728_(i)); if (!s.m_41619_()) m_19173_(s); } }
  public ListTag m_7927_() { ListTag l = new ListTag(); for (ItemStack s : f_19147_) if (!s.m_41619_()) l.add(s.m_41739_(new CompoundTag())); return l; }
}
