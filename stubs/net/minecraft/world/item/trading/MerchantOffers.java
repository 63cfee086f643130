// Stand-in for Minecraft's MerchantOffers: a merchant's list of trades, saved as NBT.
package net.minecraft.world.item.trading;
import java.util.ArrayList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
public class MerchantOffers extends ArrayList<MerchantOffer> {
  public MerchantOffers() {}
  public MerchantOffers(CompoundTag t) { for (Tag x : t.m_128437_("Recipes", 10)) add(new MerchantOffer((CompoundTag) x)); }
  public MerchantOffer m_45389_(ItemStack a, ItemStack b, int i) {
    if (i > 0 && i < size()) { MerchantOffer o = get(i); return o.m_45355_(a, b) ? o : null; }
    for (MerchantOffer o : this) if (o.m_45355_(a, b)) return o;
    return null;
  }
  public CompoundTag m_45388_() { CompoundTag t = new CompoundTag(); ListTag l = new ListTag(); for (MerchantOffer o : this) l.add(o.m_45351_()); t.m_128365_("Recipes", l); return t; }
}
