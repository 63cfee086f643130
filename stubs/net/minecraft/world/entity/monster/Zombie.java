// Stand-in for Minecraft's Zombie: baby flag, door breaking, vanilla targets and melee, burning in daylight, villager conversion; no reinforcements or drowning conversion.
package net.minecraft.world.entity.monster;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.*;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.*;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.util.GoalUtils;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
public class Zombie extends Monster {
    private static final EntityDataAccessor<Boolean> f_34260_ = SynchedEntityData.m_135353_(Zombie.class, EntityDataSerializers.f_135035_);
    private final BreakDoorGoal f_34266_ = new BreakDoorGoal(this, d -> d == Difficulty.HARD);
    private boolean f_34267_;
    public Zombie(EntityType<? extends Zombie> type, Level level) { super(type, level); }
    public Zombie(Level level) { this(EntityType.f_20501_, level); }
    @Override public MobType m_6336_() { return MobType.f_21641_; }
    @Override protected void m_8099_() {
        // Unlike Minecraft, no turtle-egg attack goal is added, and the behaviour goals lack
        // moving through villages and targeting baby turtles.
        f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
        m_7878_();
    }
    protected void m_7878_() {
        f_21345_.m_25352_(2, new ZombieAttackGoal(this, 1.0, false));
        f_21345_.m_25352_(7, new WaterAvoidingRandomStrollGoal(this, 1.0));
        f_21346_.m_25352_(1, new HurtByTargetGoal(this).m_26044_(ZombifiedPiglin.class));
        f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, AbstractVillager.class, false));
        f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, IronGolem.class, true));
    }
    public static AttributeSupplier.Builder m_34328_() {
        return Monster.m_33035_().m_22268_(Attributes.f_22277_, 35.0).m_22268_(Attributes.f_22279_, 0.23F).m_22268_(Attributes.f_22281_, 3.0).m_22268_(Attributes.f_22284_, 2.0).m_22266_(Attributes.f_22287_);
    }
    @Override protected void m_8097_() { super.m_8097_(); f_19804_.m_135372_(f_34260_, false); }
    public boolean m_34330_() { return f_34267_; }
    public void m_34336_(boolean can) {
        if (m_5884_() && GoalUtils.m_26894_(this)) {
            if (f_34267_ != can) { f_34267_ = can; ((net.minecraft.world.entity.ai.navigation.GroundPathNavigation) m_21573_()).m_26477_(can); if (can) f_21345_.m_25352_(1, f_34266_); else f_21345_.m_25363_(f_34266_); }
        } else if (f_34267_) { f_21345_.m_25363_(f_34266_); f_34267_ = false; }
    }
    protected boolean m_5884_() { return true; }
    @Override public boolean m_6162_() { return f_19804_.m_135370_(f_34260_); }
    /**
     * Unlike Minecraft, becoming a baby adds no movement speed bonus here.
     */
    @Override public void m_6863_(boolean baby) { f_19804_.m_135381_(f_34260_, baby); }
    @Override public int m_213860_() { return m_6162_() ? (int) (super.m_213860_() * 2.5F) : super.m_213860_(); }
    @Override protected boolean m_6149_() { return true; }
    protected boolean m_7586_() { return true; }
    protected boolean m_7593_() { return true; }
    /**
     * Empty here; Minecraft rolls random knockback resistance, follow range and
     * reinforcement-chance bonuses in it.
     */
    protected void m_34339_(float difficulty) {}
    @Override public void m_8107_() {
        if (m_6084_() && m_7586_() && m_21527_()) {
            ItemStack head = m_6844_(EquipmentSlot.HEAD);
            if (head.m_41619_()) m_20254_(8);
            else if (head.m_41763_()) { head.m_41721_(head.m_41773_() + f_19796_.m_188503_(2)); if (head.m_41773_() >= head.m_41776_()) m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_); }
        }
        super.m_8107_();
    }
    /**
     * Null here, where Minecraft returns the zombie step sound.
     */
    protected SoundEvent m_7660_() { return null; }
    public boolean m_214076_(ServerLevel level, LivingEntity killed) {
        boolean ok = super.m_214076_(level, killed);
        if ((level.m_46791_() == Difficulty.NORMAL || level.m_46791_() == Difficulty.HARD) && killed instanceof Villager v && net.minecraftforge.event.ForgeEventFactory.canLivingConvert(killed, EntityType.f_20530_, t -> {})) {
            if (level.m_46791_() != Difficulty.HARD && f_19796_.m_188499_()) return ok;
            ZombieVillager zv = v.m_21406_(EntityType.f_20530_, false);
            // Unlike Minecraft, only the villager data passes to the zombie villager; gossip,
            // trade offers and XP are not copied.
            if (zv != null) { zv.m_34375_(v.m_7141_()); zv.m_6518_(level, level.m_6436_(zv.m_20183_()), MobSpawnType.CONVERSION, new ZombieGroupData(false, true), null); net.minecraftforge.event.ForgeEventFactory.onLivingConvert(killed, zv); ok = false; }
        }
        return ok;
    }
    @Override public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance diff, MobSpawnType reason, @Nullable SpawnGroupData data, @Nullable CompoundTag tag) {
        RandomSource r = level.m_213780_();
        data = super.m_6518_(level, diff, reason, data, tag);
        float f = diff.m_19057_();
        m_21553_(r.m_188501_() < 0.55F * f);
        if (data == null) data = new ZombieGroupData(r.m_188501_() < 0.05F, true);
        if (data instanceof ZombieGroupData g) {
            // The jockey flag is ignored here, so no chicken jockey is set up as in Minecraft.
            if (g.f_34354_) m_6863_(true);
            m_34336_(m_5884_() && r.m_188501_() < f * 0.1F);
            m_213945_(r, diff);
        }
        m_34339_(f);
        return data;
    }
    @Override protected void m_213945_(RandomSource r, DifficultyInstance diff) {
        super.m_213945_(r, diff);
        if (r.m_188501_() < (m_9236_().m_46791_() == Difficulty.HARD ? 0.05F : 0.01F))
            m_8061_(EquipmentSlot.MAINHAND, new ItemStack(r.m_188503_(3) == 0 ? Items.f_42383_ : Items.f_42384_));
    }
    @Override public void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128379_("IsBaby", m_6162_()); tag.m_128379_("CanBreakDoors", m_34330_()); }
    @Override public void m_7378_(CompoundTag tag) { super.m_7378_(tag); m_6863_(tag.m_128471_("IsBaby")); m_34336_(tag.m_128471_("CanBreakDoors")); }
    public static class ZombieGroupData implements SpawnGroupData {
        public final boolean f_34354_, f_34355_;
        public ZombieGroupData(boolean baby, boolean jockey) { f_34354_ = baby; f_34355_ = jockey; }
    }
}
