// Stand-in for Minecraft's WanderingTrader: a trader with the wandering trades, strolling about; it leaves after its despawn delay.
package net.minecraft.world.entity.npc;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.*;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
public class WanderingTrader extends AbstractVillager {
    private int f_35840_;
    public WanderingTrader(EntityType<? extends WanderingTrader> type, Level level) { super(type, level); }
    @Override protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
        f_21345_.m_25352_(8, new WaterAvoidingRandomStrollGoal(this, 0.35));
        f_21345_.m_25352_(9, new LookAtPlayerGoal(this, Player.class, 3.0F, 1.0F));
    }
    @Override protected void m_7604_() {
        MerchantOffers o = m_6616_();
        m_35277_(o, VillagerTrades.f_35628_.get(1), 5);
        m_35277_(o, VillagerTrades.f_35628_.get(2), 1);
    }
    /**
     * Does nothing here; Minecraft drops xp orbs for trades that reward xp.
     */
    @Override protected void m_8058_(MerchantOffer o) {}
    @Override public AgeableMob m_142606_(ServerLevel level, AgeableMob other) { return null; }
    public void m_35891_(int d) { f_35840_ = d; }
    public int m_35876_() { return f_35840_; }
    @Override public void m_8107_() { super.m_8107_(); if (!m_9236_().f_46443_ && f_35840_ > 0 && !m_35306_() && --f_35840_ == 0) m_146870_(); }
    @Override public void m_7380_(CompoundTag t) { super.m_7380_(t); t.m_128405_("DespawnDelay", f_35840_); }
    @Override public void m_7378_(CompoundTag t) { super.m_7378_(t); f_35840_ = t.m_128451_("DespawnDelay"); }
}
