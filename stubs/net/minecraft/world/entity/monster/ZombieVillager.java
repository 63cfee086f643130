// Stand-in for Minecraft's ZombieVillager: a zombie that keeps its villager data and can be cured (golden apple while weak) over time.
package net.minecraft.world.entity.monster;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerType;
import net.minecraft.world.level.Level;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.ForgeEventFactory;
public class ZombieVillager extends Zombie {
    private static final EntityDataAccessor<Boolean> f_34359_ = SynchedEntityData.m_135353_(ZombieVillager.class, EntityDataSerializers.f_135035_);
    private VillagerData data = new VillagerData(VillagerType.f_35821_, VillagerProfession.f_35585_, 1);
    private int f_34365_, f_34364_;
    @Nullable private UUID f_34366_;
    @Nullable private CompoundTag f_34368_;
    public ZombieVillager(EntityType<? extends ZombieVillager> type, Level level) { super(type, level); }
    @Override protected void m_8097_() { super.m_8097_(); f_19804_.m_135372_(f_34359_, false); }
    public VillagerData m_7141_() { return data; }
    public void m_34375_(VillagerData d) { data = d; }
    public void m_34411_(CompoundTag offers) { f_34368_ = offers; }
    /**
     * Gossip is dropped here; Minecraft keeps it and hands it to the cured villager.
     */
    public void m_34391_(net.minecraft.nbt.Tag gossips) {}
    public void m_34373_(int xp) { f_34364_ = xp; }
    public boolean m_34408_() { return f_19804_.m_135370_(f_34359_); }
    /**
     * Unlike Minecraft, starting a cure here neither removes weakness nor grants strength, and
     * sends no event to clients.
     */
    public void m_34383_(@Nullable UUID by, int time) { f_34366_ = by; f_34365_ = time; f_19804_.m_135381_(f_34359_, true); }
    @Override public void m_8119_() {
        // Counts down one per tick; Minecraft can speed this up with nearby iron bars or beds.
        if (!m_9236_().f_46443_ && m_6084_() && m_34408_() && --f_34365_ <= 0 && ForgeEventFactory.canLivingConvert(this, EntityType.f_20492_, t -> f_34365_ = t) && m_9236_() instanceof ServerLevel level) {
            Villager v = m_21406_(EntityType.f_20492_, false);
            if (v != null) {
                // The curing player gets no reputation bonus and the villager no nausea, unlike
                // Minecraft.
                v.m_34375_(data); v.m_35546_(f_34364_);
                if (f_34368_ != null) v.m_35476_(new net.minecraft.world.item.trading.MerchantOffers(f_34368_));
                v.m_6518_(level, level.m_6436_(v.m_20183_()), MobSpawnType.CONVERSION, null, null);
                ForgeEventFactory.onLivingConvert(this, v);
            }
            return;
        }
        super.m_8119_();
    }
    @Override protected InteractionResult m_6071_(Player p, InteractionHand h) {
        ItemStack st = p.m_21120_(h);
        if (!st.m_150930_(Items.f_42436_)) return super.m_6071_(p, h);
        if (!m_21023_(MobEffects.f_19613_)) return InteractionResult.CONSUME;
        if (!p.m_150110_().f_35937_) st.m_41774_(1);
        if (!m_9236_().f_46443_) m_34383_(p.m_20148_(), f_19796_.m_188503_(2401) + 3600);
        return InteractionResult.SUCCESS;
    }
    @Override public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128365_("VillagerData", data.save());
        if (f_34368_ != null) tag.m_128365_("Offers", f_34368_);
        tag.m_128405_("ConversionTime", m_34408_() ? f_34365_ : -1);
        if (f_34366_ != null) tag.m_128362_("ConversionPlayer", f_34366_);
    }
    @Override public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("VillagerData")) data = VillagerData.load(tag.m_128469_("VillagerData"));
        if (tag.m_128441_("Offers")) f_34368_ = tag.m_128469_("Offers");
        if (tag.m_128441_("ConversionTime") && tag.m_128451_("ConversionTime") > -1) m_34383_(tag.m_128403_("ConversionPlayer") ? tag.m_128342_("ConversionPlayer") : null, tag.m_128451_("ConversionTime"));
    }
}
