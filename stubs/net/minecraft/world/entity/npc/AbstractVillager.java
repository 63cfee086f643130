// Stand-in for Minecraft's AbstractVillager: a trading mob with offers, a trading player and an 8-slot inventory; using it opens the merchant menu (its offers printed, as the trade screen would list them).
package net.minecraft.world.entity.npc;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.*;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
public abstract class AbstractVillager extends AgeableMob implements InventoryCarrier, Merchant {
    @Nullable private Player f_35262_;
    @Nullable protected MerchantOffers f_35261_;
    private final SimpleContainer f_35263_ = new SimpleContainer(8);
    public AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) { super(type, level); }
    @Override protected InteractionResult m_6071_(Player p, InteractionHand h) {
        if (!m_6084_() || m_35306_() || p.m_36341_() || p.m_21120_(h).m_150930_(net.minecraft.world.item.Items.f_42656_)) return super.m_6071_(p, h);
        if (m_6162_() || m_6616_().isEmpty() || m_9236_().f_46443_) return InteractionResult.m_19078_(m_9236_().f_46443_);
        m_7189_(p);
        if (p.m_5893_(new SimpleMenuProvider((id, inv, pl) -> new MerchantMenu(id, inv, this), m_5446_())).isPresent())
            System.out.println("Offers: " + m_6616_().stream().map(o -> o.m_45358_() + (o.m_45364_().m_41619_() ? "" : " + " + o.m_45364_()) + " for " + o.m_45368_() + (o.m_45380_() ? " (out of stock)" : "")).toList());
        else m_7189_(null);
        return InteractionResult.CONSUME;
    }
    @Override public void m_7189_(@Nullable Player p) { f_35262_ = p; }
    @Nullable @Override public Player m_7962_() { return f_35262_; }
    public boolean m_35306_() { return f_35262_ != null; }
    @Override public MerchantOffers m_6616_() { if (f_35261_ == null) { f_35261_ = new MerchantOffers(); m_7604_(); } return f_35261_; }
    @Override public void m_6255_(@Nullable MerchantOffers o) {}
    @Override public void m_6621_(int xp) {}
    /**
     * Unlike Minecraft, no trade advancement trigger fires here.
     */
    @Override public void m_6996_(MerchantOffer o) { o.m_45374_(); m_8058_(o); }
    protected abstract void m_8058_(MerchantOffer o);
    /**
     * Empty here, and the trade sound below is null; Minecraft plays villager yes and no sounds.
     */
    @Override public void m_7713_(ItemStack s) {}
    @Override public SoundEvent m_7596_() { return null; }
    @Override public boolean m_183595_() { return m_9236_().f_46443_; }
    @Override public int m_7809_() { return 0; }
    @Override public boolean m_7826_() { return true; }
    protected abstract void m_7604_();
    protected void m_35277_(MerchantOffers offers, VillagerTrades.ItemListing[] listings, int n) {
        java.util.List<VillagerTrades.ItemListing> pool = new java.util.ArrayList<>(java.util.List.of(listings));
        for (int i = 0; i < n && !pool.isEmpty(); i++) { MerchantOffer o = pool.remove(f_19796_.m_188503_(pool.size())).m_213663_(this, f_19796_); if (o != null) offers.add(o); }
    }
    @Override public SimpleContainer m_35311_() { return f_35263_; }
    @Override public boolean m_6785_(double d) { return false; }
    @Override public void m_7380_(CompoundTag t) { super.m_7380_(t); MerchantOffers o = m_6616_(); if (!o.isEmpty()) t.m_128365_("Offers", o.m_45388_()); m_252802_(t); }
    @Override public void m_7378_(CompoundTag t) { super.m_7378_(t); if (t.m_128425_("Offers", 10)) f_35261_ = new MerchantOffers(t.m_128469_("Offers")); m_253224_(t); }
}
