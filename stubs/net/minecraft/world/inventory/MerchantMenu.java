// Stand-in for Minecraft's MerchantMenu: two payment slots and the result over the player's inventory; the result is the first offer the payment covers, and taking it pays and counts the trade.
package net.minecraft.world.inventory;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.*;
public class MerchantMenu extends AbstractContainerMenu {
  private final Merchant trader; private final ResultContainer result = new ResultContainer(); private MerchantOffer offer;
  private final SimpleContainer pay = new SimpleContainer(2) { public void m_6596_() { super.m_6596_(); m_6199_(this); } };
  public MerchantMenu(int id, Inventory inv, Merchant m) {
    // Passes a null menu type, unlike Minecraft, which passes the merchant type.
    super(null, id); trader = m;
    m_38897_(new Slot(pay, 0, 136, 37)); m_38897_(new Slot(pay, 1, 162, 37));
    m_38897_(new Slot(result, 0, 220, 37) { public boolean m_5857_(ItemStack s) { return false; } public void m_142406_(Player p, ItemStack s) { trade(); } });
    for (int r = 0; r < 3; r++) for (int c = 0; c < 9; c++) m_38897_(new Slot(inv, c + r * 9 + 9, 108 + c * 18, 84 + r * 18));
    for (int c = 0; c < 9; c++) m_38897_(new Slot(inv, c, 108 + c * 18, 142));
  }
  public void m_6199_(Container c) {
    ItemStack a = pay.m_8020_(0), b = pay.m_8020_(1); MerchantOffers all = trader.m_6616_();
    // Always searches with selection hint 0, so the trade picked in the screen never steers the
    // match as it does in Minecraft.
    MerchantOffer o = all.m_45389_(a, b, 0); if (o == null || o.m_45380_()) o = all.m_45389_(b, a, 0);
    offer = o == null || o.m_45380_() ? null : o; result.m_6836_(0, offer == null ? ItemStack.f_41583_ : offer.m_45370_());
  }
  private void trade() {
    ItemStack a = pay.m_8020_(0), b = pay.m_8020_(1);
    if (offer != null && (offer.m_45361_(a, b) || offer.m_45361_(b, a))) { trader.m_6996_(offer); pay.m_6836_(0, a); pay.m_6836_(1, b); }
  }
  public boolean m_6875_(Player p) { return trader.m_7962_() == p; }
  public void m_6877_(Player p) { super.m_6877_(p); trader.m_7189_(null); m_150411_(p, pay); }
  public boolean m_5882_(ItemStack s, Slot slot) { return slot.f_40218_ != result; }
  public ItemStack m_7648_(Player p, int i) {
    Slot slot = f_38839_.get(i); if (!slot.m_6657_()) return ItemStack.f_41583_;
    ItemStack s = slot.m_7993_(), copy = s.m_41777_();
    if (i < 3 ? !m_38903_(s, 3, 39, i == 2) : i < 30 ? !m_38903_(s, 30, 39, false) : !m_38903_(s, 3, 30, false)) return ItemStack.f_41583_;
    if (s.m_41619_()) slot.m_5852_(ItemStack.f_41583_); else slot.m_6654_();
    if (s.m_41613_() == copy.m_41613_()) return ItemStack.f_41583_;
    slot.m_142406_(p, s); return copy;
  }
}
