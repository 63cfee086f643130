// Stand-in for Minecraft's Inventory: a player's 36 main slots, 4 armour slots and offhand, with adding, merging, saving.
package net.minecraft.world.entity.player;
import java.util.*; import java.util.function.Predicate; import net.minecraft.core.NonNullList; import net.minecraft.nbt.CompoundTag; import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component; import net.minecraft.tags.DamageTypeTags; import net.minecraft.tags.TagKey; import net.minecraft.world.Container; import net.minecraft.world.Nameable;
import net.minecraft.world.damagesource.DamageSource; import net.minecraft.world.entity.EquipmentSlot; import net.minecraft.world.item.*;
public class Inventory implements Container, Nameable {
  public static final int[] f_150068_ = {0, 1, 2, 3}, f_150069_ = {3};
  public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_), f_35975_ = NonNullList.m_122780_(4, ItemStack.f_41583_), f_35976_ = NonNullList.m_122780_(1, ItemStack.f_41583_);
  private final List<NonNullList<ItemStack>> compartments = List.of(f_35974_, f_35975_, f_35976_);
  public int f_35977_; public final Player f_35978_; private int timesChanged;
  public Inventory(Player p) { f_35978_ = p; }
  public ItemStack m_36056_() { return f_35977_ >= 0 && f_35977_ < 9 ? f_35974_.get(f_35977_) : ItemStack.f_41583_; }
  private static boolean stackable(ItemStack a, ItemStack b) { return !a.m_41619_() && ItemStack.m_150942_(a, b) && a.m_41753_() && a.m_41613_() < a.m_41741_(); }
  public int m_36030_() { for (int i = 0; i < f_35974_.size(); i++) if (f_35974_.get(i).m_41619_()) return i; return -1; }
  public int m_36050_(ItemStack s) {
    if (stackable(m_36056_(), s)) return f_35977_; if (stackable(f_35976_.get(0), s)) return 40;
    for (int i = 0; i < f_35974_.size(); i++) if (stackable(f_35974_.get(i), s)) return i; return -1;
  }
  public boolean m_36054_(ItemStack s) { return m_36040_(-1, s); }
  public boolean m_36040_(int slot, ItemStack s) {
    if (s.m_41619_()) return false;
    if (s.m_41768_()) { if (slot == -1) slot = m_36030_(); if (slot >= 0) { f_35974_.set(slot, s.m_41777_()); f_35974_.get(slot).m_41754_(5); s.m_41764_(0); return true; } if (f_35978_.m_150110_().f_35937_) { s.m_41764_(0); return true; } return false; }
    int n; do { n = s.m_41613_(); if (slot == -1) s.m_41764_(addResource(s)); else s.m_41764_(addResource(slot, s)); } while (!s.m_41619_() && s.m_41613_() < n);
    if (s.m_41613_() == n && f_35978_.m_150110_().f_35937_) { s.m_41764_(0); return true; }
    return s.m_41613_() < n;
  }
  private int addResource(ItemStack s) { int i = m_36050_(s); if (i == -1) i = m_36030_(); return i == -1 ? s.m_41613_() : addResource(i, s); }
  private int addResource(int slot, ItemStack s) {
    int n = s.m_41613_(); ItemStack cur = m_8020_(slot);
    if (cur.m_41619_()) { cur = s.m_41777_(); cur.m_41764_(0); m_6836_(slot, cur); }
    int put = Math.min(n, Math.min(cur.m_41741_(), m_6893_()) - cur.m_41613_()); if (put == 0) return n;
    cur.m_41769_(put); cur.m_41754_(5); return n - put;
  }
  public void m_36068_() { for (NonNullList<ItemStack> l : compartments) for (int i = 0; i < l.size(); i++) if (!l.get(i).m_41619_()) l.get(i).m_41666_(f_35978_.m_9236_(), f_35978_, i, f_35977_ == i); }
  public void m_150072_(DamageSource s, float dmg, int[] slots) {
    if (dmg <= 0) return; dmg /= 4.0F; if (dmg < 1.0F) dmg = 1.0F;
    for (int i : slots) { ItemStack a = f_35975_.get(i); if ((!s.m_269533_(DamageTypeTags.f_268745_) || !a.m_41720_().m_41475_()) && a.m_41720_() instanceof ArmorItem)
      a.m_41622_((int) dmg, f_35978_, p -> p.m_21166_(EquipmentSlot.m_20744_(EquipmentSlot.Type.ARMOR, i))); }
  }
  public void m_36071_() { for (NonNullList<ItemStack> l : compartments) for (int i = 0; i < l.size(); i++) { ItemStack s = l.get(i); if (!s.m_41619_()) { f_35978_.m_7197_(s, true, false); l.set(i, ItemStack.f_41583_); } } }
  public void m_36006_(Inventory o) { for (int i = 0; i < m_6643_(); i++) m_6836_(i, o.m_8020_(i)); f_35977_ = o.f_35977_; }
  public void m_36057_(ItemStack s) { for (NonNullList<ItemStack> l : compartments) for (int i = 0; i < l.size(); i++) if (l.get(i) == s) { l.set(i, ItemStack.f_41583_); return; } }
  public boolean m_36063_(ItemStack s) { for (NonNullList<ItemStack> l : compartments) for (ItemStack i : l) if (!i.m_41619_() && ItemStack.m_150942_(i, s)) return true; return false; }
  private NonNullList<ItemStack> part(int[] slot) { int s = slot[0]; for (NonNullList<ItemStack> l : compartments) { if (s < l.size()) { slot[0] = s; return l; } s -= l.size(); } return null; }
  public int m_6643_() { return f_35974_.size() + f_35975_.size() + f_35976_.size(); }
  public boolean m_7983_() { for (NonNullList<ItemStack> l : compartments) for (ItemStack s : l) if (!s.m_41619_()) return false; return true; }
  public ItemStack m_8020_(int slot) { int[] s = {slot}; NonNullList<ItemStack> l = part(s); return l == null ? ItemStack.f_41583_ : l.get(s[0]); }
  public ItemStack m_7407_(int slot, int n) { int[] s = {slot}; NonNullList<ItemStack> l = part(s); return l != null && !l.get(s[0]).m_41619_() ? l.get(s[0]).m_41620_(n) : ItemStack.f_41583_; }
  public ItemStack m_8016_(int slot) { int[] s = {slot}; NonNullList<ItemStack> l = part(s); if (l == null || l.get(s[0]).m_41619_()) return ItemStack.f_41583_; ItemStack r = l.get(s[0]); l.set(s[0], ItemStack.f_41583_); return r; }
  public void m_6836_(int slot, ItemStack st) { int[] s = {slot}; NonNullList<ItemStack> l = part(s); if (l != null) l.set(s[0], st); }
  public void m_6596_() { ++timesChanged; }
  public boolean m_6542_(Player p) { return !f_35978_.m_213877_() && p.m_20280_(f_35978_) <= 64.0; }
  public void m_6211_() { for (NonNullList<ItemStack> l : compartments) l.clear(); }
  public Component m_7755_() { return Component.m_237115_("container.inventory"); }
  public ListTag m_36026_(ListTag t) {
    for (int i = 0; i < f_35974_.size(); i++) if (!f_35974_.get(i).m_41619_()) { CompoundTag c = new CompoundTag(); c.m_128344_("Slot", (byte) i); f_35974_.get(i).m_41739_(c); t.add(c); }
    for (int i = 0; i < f_35975_.size(); i++) if (!f_35975_.get(i).m_41619_()) { CompoundTag c = new CompoundTag(); c.m_128344_("Slot", (byte) (i + 100)); f_35975_.get(i).m_41739_(c); t.add(c); }
    for (int i = 0; i < f_35976_.size(); i++) if (!f_35976_.get(i).m_41619_()) { CompoundTag c = new CompoundTag(); c.m_128344_("Slot", (byte) (i + 150)); f_35976_.get(i).m_41739_(c); t.add(c); }
    return t;
  }
  public void m_36035_(ListTag t) {
    m_6211_();
    for (int k = 0; k < t.size(); k++) { CompoundTag c = t.m_128728_(k); int j = c.m_128445_("Slot") & 255; ItemStack s = ItemStack.m_41712_(c); if (s.m_41619_()) continue;
      if (j < f_35974_.size()) f_35974_.set(j, s); else if (j >= 100 && j < f_35975_.size() + 100) f_35975_.set(j - 100, s); else if (j >= 150 && j < f_35976_.size() + 150) f_35976_.set(j - 150, s); }
  }
}
