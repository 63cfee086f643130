// Stand-in for Minecraft's MerchantOffer: costs, result, uses and price adjustments of one trade, saved as NBT.
package net.minecraft.world.item.trading;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
public class MerchantOffer {
  private final ItemStack baseCostA, costB, result; private int uses, maxUses, specialPriceDiff, demand, xp; private boolean rewardExp = true; private float priceMultiplier;
  public MerchantOffer(CompoundTag t) {
    baseCostA = ItemStack.m_41712_(t.m_128469_("buy")); costB = ItemStack.m_41712_(t.m_128469_("buyB")); result = ItemStack.m_41712_(t.m_128469_("sell"));
    uses = t.m_128451_("uses"); maxUses = t.m_128425_("maxUses", 99) ? t.m_128451_("maxUses") : 4; rewardExp = !t.m_128425_("rewardExp", 1) || t.m_128471_("rewardExp");
    xp = t.m_128425_("xp", 3) ? t.m_128451_("xp") : 1; priceMultiplier = t.m_128457_("priceMultiplier"); specialPriceDiff = t.m_128451_("specialPrice"); demand = t.m_128451_("demand");
  }
  public MerchantOffer(ItemStack a, ItemStack r, int max, int xp, float mult) { this(a, ItemStack.f_41583_, r, max, xp, mult); }
  public MerchantOffer(ItemStack a, ItemStack b, ItemStack r, int max, int xp, float mult) { this(a, b, r, 0, max, xp, mult); }
  public MerchantOffer(ItemStack a, ItemStack b, ItemStack r, int uses, int max, int xp, float mult) { this(a, b, r, uses, max, xp, mult, 0); }
  public MerchantOffer(ItemStack a, ItemStack b, ItemStack r, int uses, int max, int xp, float mult, int demand) { baseCostA = a; costB = b; result = r; this.uses = uses; maxUses = max; this.xp = xp; priceMultiplier = mult; this.demand = demand; }
  public ItemStack m_45352_() { return baseCostA; }
  public ItemStack m_45358_() {
    int n = baseCostA.m_41613_(); ItemStack s = baseCostA.m_41777_();
    int extra = Math.max(0, Mth.m_14143_(n * demand * priceMultiplier));
    s.m_41764_(Mth.m_14045_(n + extra + specialPriceDiff, 1, baseCostA.m_41741_())); return s;
  }
  public ItemStack m_45364_() { return costB; }
  public ItemStack m_45368_() { return result; }
  public void m_45369_() { demand = demand + uses - (maxUses - uses); }
  public ItemStack m_45370_() { return result.m_41777_(); }
  public int m_45371_() { return uses; }
  public void m_45372_() { uses = 0; }
  public int m_45373_() { return maxUses; }
  public void m_45374_() { uses++; }
  public int m_45375_() { return demand; }
  public void m_45353_(int d) { specialPriceDiff += d; }
  public void m_45376_() { specialPriceDiff = 0; }
  public int m_45377_() { return specialPriceDiff; }
  public void m_45359_(int d) { specialPriceDiff = d; }
  public float m_45378_() { return priceMultiplier; }
  public int m_45379_() { return xp; }
  public boolean m_45380_() { return uses >= maxUses; }
  public void m_45381_() { uses = maxUses; }
  public boolean m_45382_() { return uses > 0; }
  public boolean m_45383_() { return rewardExp; }
  public CompoundTag m_45351_() {
    CompoundTag t = new CompoundTag();
    t.m_128365_("buy", baseCostA.m_41739_(new CompoundTag())); t.m_128365_("sell", result.m_41739_(new CompoundTag())); t.m_128365_("buyB", costB.m_41739_(new CompoundTag()));
    t.m_128405_("uses", uses); t.m_128405_("maxUses", maxUses); t.m_128379_("rewardExp", rewardExp); t.m_128405_("xp", xp);
    t.m_128350_("priceMultiplier", priceMultiplier); t.m_128405_("specialPrice", specialPriceDiff); t.m_128405_("demand", demand);
    return t;
  }
  public boolean m_45355_(ItemStack a, ItemStack b) { return isRequired(a, m_45358_()) && a.m_41613_() >= m_45358_().m_41613_() && isRequired(b, costB) && b.m_41613_() >= costB.m_41613_(); }
  private boolean isRequired(ItemStack offered, ItemStack cost) {
    if (cost.m_41619_() && offered.m_41619_()) return true;
    ItemStack o = offered.m_41777_(); if (o.m_41720_().m_41465_()) o.m_41721_(o.m_41773_());
    return ItemStack.m_41656_(o, cost) && (!cost.m_41782_() || o.m_41782_() && net.minecraft.nbt.NbtUtils.m_129235_(cost.m_41783_(), o.m_41783_(), false));
  }
  public boolean m_45361_(ItemStack a, ItemStack b) {
    if (!m_45355_(a, b)) return false;
    a.m_41774_(m_45358_().m_41613_()); if (!costB.m_41619_()) b.m_41774_(costB.m_41613_());
    return true;
  }
}
