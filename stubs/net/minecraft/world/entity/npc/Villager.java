// Stand-in for Minecraft's Villager: data, xp and trades; its brain is plain: memory expiry, hurt-by and nearest-hostile senses, claiming a bell as meeting point, a day schedule (rest/work/meet), panic flight and walking to the WALK_TARGET memory.
package net.minecraft.world.entity.npc;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.*;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.gossip.GossipContainer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.entity.schedule.Activity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
public class Villager extends AbstractVillager {
    public static final Map<Item, Integer> f_35369_ = Map.of(Items.f_42406_, 4, Items.f_42620_, 1, Items.f_42619_, 1, Items.f_42732_, 1);
    private static final int[] XP = {0, 10, 70, 150, 250};
    private VillagerData data;
    private int f_35359_;
    @Nullable private BlockPos walkingTo;
    private long lastPath;
    public Villager(EntityType<? extends Villager> type, Level level) { this(type, level, VillagerType.f_35821_); }
    public Villager(EntityType<? extends Villager> type, Level level, VillagerType vt) { super(type, level); data = new VillagerData(vt, VillagerProfession.f_35585_, 1); }
    @Override protected void m_8099_() { f_21345_.m_25352_(0, new FloatGoal(this)); }
    public static AttributeSupplier.Builder m_35503_() { return Mob.m_21552_().m_22268_(Attributes.f_22279_, 0.5).m_22268_(Attributes.f_22277_, 48.0); }
    @SuppressWarnings("unchecked") @Override public Brain<Villager> m_6274_() { return (Brain<Villager>) super.m_6274_(); }
    private final GossipContainer f_35365_ = new GossipContainer();
    public GossipContainer m_35517_() { return f_35365_; }
    public void m_35428_(MemoryModuleType<GlobalPos> type) {
        if (m_9236_() instanceof ServerLevel level) m_6274_().m_21952_(type).ifPresent(g -> { ServerLevel there = level.m_7654_().m_129880_(g.m_122640_()); if (there != null) there.m_8904_().m_27154_(g.m_122646_()); });
        m_6274_().m_21936_(type);
    }
    public void m_35483_(ServerLevel level) { m_6274_().m_21889_(Activity.f_37979_); walkingTo = null; m_21573_().m_26573_(); }
    public VillagerData m_7141_() { return data; }
    public void m_34375_(VillagerData d) { if (data != null && d.m_35571_() != data.m_35571_()) f_35261_ = null; data = d; }
    public void m_35476_(MerchantOffers o) { f_35261_ = o; }
    @Override public int m_7809_() { return f_35359_; }
    public void m_35546_(int xp) { f_35359_ = xp; }
    @Override protected void m_7604_() {
        var table = VillagerTrades.f_35627_.get(data.m_35571_());
        if (table != null && table.get(data.m_35576_()) != null) m_35277_(m_6616_(), table.get(data.m_35576_()), 2);
    }
    @Override protected void m_8058_(MerchantOffer o) {
        f_35359_ += o.m_45379_();
        int l = data.m_35576_();
        // Levels up at once, one level per trade (a level 1 villager with 10 xp becomes level 2);
        // Minecraft delays the rise and may drop xp orbs.
        if (l < 5 && f_35359_ >= XP[l]) { data = data.m_35561_(l + 1); m_7604_(); }
    }
    /**
     * The child always takes this parent's type; Minecraft picks the local biome's type or either
     * parent's at random.
     */
    @Override public Villager m_142606_(ServerLevel level, AgeableMob other) { return new Villager(EntityType.f_20492_, level, data.m_35560_()); }
    @Override protected void m_8024_() {
        if (m_9236_() instanceof ServerLevel level) think(level, m_6274_());
        super.m_8024_();
    }
    private void think(ServerLevel level, Brain<Villager> b) {
        b.m_21865_(level, this);
        if (f_19797_ % 20 == 0) sense(b);
        // As vanilla's AcquirePoi: an adult without a meeting point claims the nearest bell within 48 blocks.
        if (!m_6162_() && f_19797_ % 40 == 0 && !b.m_21874_(MemoryModuleType.f_26362_))
            level.m_8904_().m_217946_(h -> h.m_203565_(PoiTypes.MEETING), (h, p) -> true, m_20183_(), 48).ifPresent(p -> b.m_21879_(MemoryModuleType.f_26362_, GlobalPos.m_122643_(level.m_46472_(), p)));
        boolean panic = b.m_21874_(MemoryModuleType.f_26381_) || b.m_21874_(MemoryModuleType.f_26323_);
        long t = level.m_46468_() % 24000L;
        // Babies get this schedule too; Minecraft gives them their own.
        Activity a = panic ? Activity.f_37984_ : t < 2000 ? Activity.f_37979_ : t < 9000 ? Activity.f_37980_ : t < 11000 ? Activity.f_37983_ : t < 12000 ? Activity.f_37979_ : Activity.f_37982_;
        if (!b.m_21954_(a)) b.m_21889_(a);
        if (panic) {
            LivingEntity foe = b.m_21952_(MemoryModuleType.f_26323_).or(() -> b.m_21952_(MemoryModuleType.f_26382_)).orElse(null);
            if (foe != null && !b.m_21874_(MemoryModuleType.f_26370_)) {
                Vec3 away = DefaultRandomPos.m_148407_(this, 16, 7, foe.m_20182_());
                if (away != null) b.m_21879_(MemoryModuleType.f_26370_, new WalkTarget(away, 0.75F, 0));
            }
        } else if (!b.m_21874_(MemoryModuleType.f_26370_)) {
            MemoryModuleType<GlobalPos> place = a == Activity.f_37982_ ? MemoryModuleType.f_26359_ : a == Activity.f_37980_ ? MemoryModuleType.f_26360_ : a == Activity.f_37983_ ? MemoryModuleType.f_26362_ : null;
            int close = a == Activity.f_37983_ ? 6 : 1;
            GlobalPos g = place == null ? null : b.m_21952_(place).orElse(null);
            if (g != null && g.m_122640_() == level.m_46472_() && g.m_122646_().m_123333_(m_20183_()) > close) b.m_21879_(MemoryModuleType.f_26370_, new WalkTarget(g.m_122646_(), 0.5F, close));
            else if (a != Activity.f_37982_ && f_19796_.m_188503_(400) == 0) { Vec3 v = LandRandomPos.m_148488_(this, 10, 7); if (v != null) b.m_21879_(MemoryModuleType.f_26370_, new WalkTarget(v, 0.5F, 0)); }
        }
        walk(level, b);
    }
    private void sense(Brain<Villager> b) {
        DamageSource last = m_21225_();
        if (last != null) { b.m_21879_(MemoryModuleType.f_26381_, last); if (last.m_7639_() instanceof LivingEntity l) b.m_21879_(MemoryModuleType.f_26382_, l); }
        else { b.m_21936_(MemoryModuleType.f_26381_); b.m_21936_(MemoryModuleType.f_26382_); }
        LivingEntity best = null; double bd = 64.0;
        for (LivingEntity e : m_9236_().m_6443_(LivingEntity.class, m_20191_().m_82400_(8.0), e -> e.m_6084_() && e != this)) {
            EntityType<?> t = e.m_6095_();
            // Only four types count as hostile, all within the 8-block box; Minecraft's sensor
            // knows more, some farther away.
            if (t != EntityType.f_20501_ && t != EntityType.f_20530_ && t != EntityType.f_20458_ && t != EntityType.f_20562_) continue;
            double d = m_20280_(e);
            if (d < bd && m_142582_(e)) { bd = d; best = e; }
        }
        b.m_21886_(MemoryModuleType.f_26323_, java.util.Optional.ofNullable(best));
    }
    private void walk(ServerLevel level, Brain<Villager> b) {
        WalkTarget wt = b.m_21952_(MemoryModuleType.f_26370_).orElse(null);
        if (wt == null) { walkingTo = null; return; }
        BlockPos to = wt.m_26420_().m_6675_();
        if (to.m_123333_(m_20183_()) <= wt.m_26422_()) {
            b.m_21936_(MemoryModuleType.f_26370_); b.m_21936_(MemoryModuleType.f_26377_); b.m_21936_(MemoryModuleType.f_26326_);
            m_21573_().m_26573_(); walkingTo = null;
            return;
        }
        long now = level.m_46467_();
        if (to.equals(walkingTo) && !m_21573_().m_26571_() && now - lastPath < 40) return;
        lastPath = now; walkingTo = to;
        Path p = m_21573_().m_7864_(to, 0);
        if (p != null && m_21573_().m_26536_(p, wt.m_26421_())) { b.m_21879_(MemoryModuleType.f_26377_, p); b.m_21936_(MemoryModuleType.f_26326_); }
        else {
            long since = b.m_21952_(MemoryModuleType.f_26326_).orElse(now);
            b.m_21879_(MemoryModuleType.f_26326_, since);
            if (now - since > 1200L) { b.m_21936_(MemoryModuleType.f_26370_); b.m_21936_(MemoryModuleType.f_26377_); }
        }
    }
    /**
     * Gossips are not saved here, unlike Minecraft.
     */
    @Override public void m_7380_(CompoundTag t) { super.m_7380_(t); t.m_128365_("VillagerData", data.save()); t.m_128405_("Xp", f_35359_); }
    @Override public void m_7378_(CompoundTag t) { if (t.m_128441_("VillagerData")) m_34375_(VillagerData.load(t.m_128469_("VillagerData"))); super.m_7378_(t); if (t.m_128441_("Xp")) f_35359_ = t.m_128451_("Xp"); }
}
