// Stand-in for Minecraft's AnvilMenu: combines enchantments (book or same item), repairs and renames; Forge's repair event on take.
package net.minecraft.world.inventory;
import java.util.*;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AnvilRepairEvent;
public class AnvilMenu extends ItemCombinerMenu {
  public int f_39000_; private String f_39001_; private final DataSlot f_39002_ = DataSlot.m_39406_();
  public AnvilMenu(int id, Inventory inv) { this(id, inv, ContainerLevelAccess.f_39287_); }
  public AnvilMenu(int id, Inventory inv, ContainerLevelAccess access) { super(MenuType.f_39964_, id, inv, access, 2); m_38895_(f_39002_); }
  protected boolean m_8039_(BlockState s) { return s.m_60734_() instanceof AnvilBlock; }
  protected boolean m_6560_(Player p, boolean has) { return (p.m_150110_().f_35937_ || p.f_36078_ >= f_39002_.m_6501_()) && f_39002_.m_6501_() > 0; }
  /**
   * Taking the result never damages or breaks the anvil and plays no sound, and the Forge event's
   * break chance is never read; in Minecraft a survival take can wear the anvil down.
   */
  protected void m_142365_(Player p, ItemStack s) {
    if (!p.m_150110_().f_35937_) p.m_6749_(-f_39002_.m_6501_());
    MinecraftForge.EVENT_BUS.post(new AnvilRepairEvent(p, f_39769_.m_8020_(0), f_39769_.m_8020_(1), s));
    f_39769_.m_6836_(0, ItemStack.f_41583_);
    if (f_39000_ > 0) { ItemStack r = f_39769_.m_8020_(1); if (!r.m_41619_() && r.m_41613_() > f_39000_) { r.m_41774_(f_39000_); f_39769_.m_6836_(1, r); } else f_39769_.m_6836_(1, ItemStack.f_41583_); }
    else f_39769_.m_6836_(1, ItemStack.f_41583_);
    f_39002_.m_6422_(0);
  }
  /**
   * Never posts Forge's AnvilUpdateEvent, so no handler can set the output or cost here as it can
   * with Forge.
   */
  public void m_6640_() {
    ItemStack left = f_39769_.m_8020_(0); f_39002_.m_6422_(1); int cost = 0, base = 0, rename = 0;
    if (left.m_41619_()) { f_39768_.m_6836_(0, ItemStack.f_41583_); f_39002_.m_6422_(0); return; }
    ItemStack out = left.m_41777_(), right = f_39769_.m_8020_(1);
    Map<Enchantment, Integer> ench = EnchantmentHelper.m_44831_(out);
    base += left.m_41610_() + (right.m_41619_() ? 0 : right.m_41610_()); f_39000_ = 0;
    if (!right.m_41619_()) {
      boolean book = right.m_150930_(net.minecraft.world.item.Items.f_42690_) && !EnchantedBookItem.m_41163_(right).isEmpty();
      if (out.m_41763_() && out.m_41720_().m_6832_(left, right)) {
        int fix = Math.min(out.m_41773_(), out.m_41776_() / 4); if (fix <= 0) { fail(); return; }
        int n; for (n = 0; fix > 0 && n < right.m_41613_(); n++) { out.m_41721_(out.m_41773_() - fix); cost++; fix = Math.min(out.m_41773_(), out.m_41776_() / 4); }
        f_39000_ = n;
      } else {
        if (!book && (!out.m_150930_(right.m_41720_()) || !out.m_41763_())) { fail(); return; }
        if (out.m_41763_() && !book) {
          int keep = out.m_41776_() - out.m_41773_() + right.m_41776_() - right.m_41773_() + out.m_41776_() * 12 / 100, dmg = Math.max(0, out.m_41776_() - keep);
          if (dmg < out.m_41773_()) { out.m_41721_(dmg); cost += 2; }
        }
        boolean any = false, bad = false;
        for (Map.Entry<Enchantment, Integer> en : EnchantmentHelper.m_44831_(right).entrySet()) {
          Enchantment e = en.getKey(); if (e == null) continue;
          int have = ench.getOrDefault(e, 0), lv = en.getValue(); lv = have == lv ? lv + 1 : Math.max(lv, have);
          boolean ok = e.m_6081_(left) || p().m_150110_().f_35937_ || left.m_150930_(net.minecraft.world.item.Items.f_42690_);
          for (Enchantment o : ench.keySet()) if (o != e && !e.m_44695_(o)) { ok = false; cost++; }
          if (!ok) { bad = true; continue; }
          any = true; ench.put(e, Math.min(lv, e.m_6586_()));
          int w = switch (e.m_44699_()) { case COMMON -> 1; case UNCOMMON -> 2; case RARE -> 4; case VERY_RARE -> 8; };
          if (book) w = Math.max(1, w / 2);
          cost += w * lv;
          if (left.m_41613_() > 1) cost = 40;
        }
        if (bad && !any) { fail(); return; }
      }
    }
    if (f_39001_ == null || f_39001_.isBlank()) { if (left.m_41788_()) { rename = 1; cost += rename; out.m_41787_(); } }
    else if (!f_39001_.equals(left.m_41786_().getString())) { rename = 1; cost += rename; out.m_41714_(Component.m_237113_(f_39001_)); }
    f_39002_.m_6422_(base + cost);
    if (cost <= 0) out = ItemStack.f_41583_;
    if (rename == cost && rename > 0 && f_39002_.m_6501_() >= 40) f_39002_.m_6422_(39);
    if (f_39002_.m_6501_() >= 40 && !p().m_150110_().f_35937_) out = ItemStack.f_41583_;
    if (!out.m_41619_()) {
      int rc = out.m_41610_(); if (!right.m_41619_() && rc < right.m_41610_()) rc = right.m_41610_();
      if (rename != cost || rename == 0) rc = rc * 2 + 1;
      out.m_41742_(rc); EnchantmentHelper.m_44865_(ench, out);
    }
    f_39768_.m_6836_(0, out); m_38946_();
  }
  private Player p() { return f_39771_; }
  private void fail() { f_39768_.m_6836_(0, ItemStack.f_41583_); f_39002_.m_6422_(0); }
  /**
   * Stores the name as given, without the character filtering Minecraft applies before its
   * 50-character check.
   */
  public boolean m_39020_(String name) {
    if (name == null || name.length() > 50) return false;
    f_39001_ = name;
    if (m_38853_(2).m_6657_()) { ItemStack s = m_38853_(2).m_7993_(); if (name.isBlank()) s.m_41787_(); else s.m_41714_(Component.m_237113_(name)); }
    m_6640_(); return true;
  }
  public int m_39028_() { return f_39002_.m_6501_(); }
}
