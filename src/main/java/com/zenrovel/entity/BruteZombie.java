/*
 * Defines a heavy zombie whose behaviour turns on one synced State value and a count of remaining
 * throws. The goals added in m_8099_ read and change that state. stun() and the tick handler count
 * a stun down and return it to IDLE. useThrow and setHasImp keep the throw count and the synced
 * hands flag in step. The count starts at -1 and is filled lazily from SZConfig.BRUTE_THROWS by
 * resolveThrows, while m_6518_ and m_7378_ set it directly; a water carrier can book the brute
 * through askCarrierThrow and is found again through carrierRequest().
 */
package com.zenrovel.entity;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.DebugLabels;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.goal.BruteCarrierThrowGoal;
import com.zenrovel.entity.goal.BruteRamGoal;
import com.zenrovel.entity.goal.BruteReloadGoal;
import com.zenrovel.entity.goal.BruteSmashGoal;
import com.zenrovel.entity.goal.BruteThrowGoal;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Brute: a slow, heavily armoured zombie that rams, smashes and throws.
 * It carries a limited number of throws, taken from the config.
 */
public class BruteZombie extends SpecialZombieBase {

    public static final String THROWN_KEY = "zenrovel_thrown";

    /**
     * Stored in DATA_STATE as its ordinal byte, so reordering or inserting constants changes which
     * state each synced byte value means.
     */
    public enum State {
        IDLE, WINDUP, CHARGING, STUNNED, THROWING
    }

    /**
     * Synced byte holding State.ordinal(); m_7350_ resets stateTicks whenever this entry changes.
     */
    private static final EntityDataAccessor<Byte> DATA_STATE =
            SynchedEntityData.m_135353_(BruteZombie.class, EntityDataSerializers.f_135027_);
    /**
     * Synced flag for whether the hands hold something to throw; when resolved from the config it
     * is true only if throws remain.
     */
    private static final EntityDataAccessor<Boolean> DATA_HAS_IMP =
            SynchedEntityData.m_135353_(BruteZombie.class, EntityDataSerializers.f_135035_);

    /**
     * Box returned by m_6972_ for Pose.SLEEPING in place of the inherited size.
     */
    private static final EntityDimensions SLEEPING_BRUTE = EntityDimensions.m_20395_(2.4F, 0.9F);

    /**
     * Server-side stun countdown, decremented each tick until it reaches zero and the state
     * returns to IDLE. While it is zero the tick handler also turns any STUNNED state back to
     * IDLE.
     */
    private int stunTicks;
    /** Remaining throws; -1 until resolved from the config on the server. */
    private int throwsLeft = -1;
    /** Tick before which no throw arc is tried. */
    public long noArcUntil;
    /** Ticks since the synced state last changed. */
    public int stateTicks;

    /** Game time of the last successful hurt. */
    public long lastHurtAt = -(1L << 61);

    /// ===== Water carrier requests ============================================

    /** The water carrier that asked this brute to throw. */
    @Nullable private UUID carrierRequest;
    /**
     * Exclusive end tick of the request: askedByCarrier and carrierRequest both compare the
     * current time with a strict less-than.
     */
    private long carrierRequestUntil;
    /** Earliest tick at which a carrier may use this brute again. */
    public long carrierReadyAt;

    public BruteZombie(EntityType<? extends BruteZombie> type, Level level) {
        super(type, level);
        this.m_274367_(1.0f);
        this.f_21364_ = 20;
    }

    /**
     * Starts from the Zombie attribute set and overrides eight attributes with the brute's values.
     */
    public static AttributeSupplier.Builder m_34328_() {
        return Zombie.m_34328_()
                .m_22268_(Attributes.f_22276_, 80.0D)
                .m_22268_(Attributes.f_22284_, 6.0D)
                .m_22268_(Attributes.f_22281_, 9.0D)
                .m_22268_(Attributes.f_22282_, 1.5D)
                .m_22268_(Attributes.f_22279_, 0.21D)
                .m_22268_(Attributes.f_22278_, 0.9D)
                .m_22268_(Attributes.f_22277_, 40.0D)
                .m_22268_(Attributes.f_22287_, 0.0D);
    }

    /**
     * Uses the shared spawn check, passing the configured BRUTE_MIN_DAY as its day argument.
     */
    public static boolean checkBruteSpawnRules(EntityType<BruteZombie> type, ServerLevelAccessor level,
                                               MobSpawnType reason, BlockPos pos, RandomSource random) {
        return SpecialZombie.checkSpawnRules(type, level, reason, pos, random, SZConfig.BRUTE_MIN_DAY.get());
    }

    @Override
    protected PathNavigation m_6037_(Level level) {
        return new BruteNavigation(this, level);
    }

    @Override
    protected void m_8099_() {
        // Lower numbers pre-empt higher ones in the selector, so ramming (1) can displace both
        // throw goals (2). Those two share a priority and cannot displace each other, and they
        // rank above smashing and reloading; strolling and looking around come last.
        this.f_21345_.m_25352_(1, new BruteRamGoal(this));
        this.f_21345_.m_25352_(2, new BruteThrowGoal(this));
        this.f_21345_.m_25352_(2, new BruteCarrierThrowGoal(this));
        this.f_21345_.m_25352_(3, new BruteSmashGoal(this));
        this.f_21345_.m_25352_(4, new BruteReloadGoal(this));
        this.f_21345_.m_25352_(7, new WaterAvoidingRandomStrollGoal(this, 0.8D));
        this.f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 12.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));

        // Retaliation comes first, then players, then villagers and iron golems at equal priority;
        // the boolean passed to each target goal sets whether the target must be seen.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, AbstractVillager.class, false));
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, IronGolem.class, true));
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Adds both synced entries after those registered by super, with defaults IDLE and empty
        // hands.
        this.f_19804_.m_135372_(DATA_STATE, (byte) State.IDLE.ordinal());
        this.f_19804_.m_135372_(DATA_HAS_IMP, false);
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // stateTicks counts ticks since the last state change, and the tick handler increments it
        // before its server-only part.
        if (DATA_STATE.equals(key)) {
            this.stateTicks = 0;
        }
    }

    public State getState() {
        // Indexes State.values() with the synced byte; for example, STUNNED is stored as 3.
        return State.values()[this.f_19804_.m_135370_(DATA_STATE)];
    }

    public void setState(State state) {
        this.f_19804_.m_135381_(DATA_STATE, (byte) state.ordinal());
    }

    public boolean isStunned() {
        return this.getState() == State.STUNNED;
    }

    public void stun(int ticks) {
        // Non-positive durations are ignored and leave any current stun as it is. A positive
        // duration replaces the remaining count rather than adding to it.
        if (ticks <= 0) return;
        this.stunTicks = ticks;
        this.setState(State.STUNNED);
        this.m_21573_().m_26573_();
        this.refreshDebugLabel();
    }

    public boolean hasImp() {
        return this.f_19804_.m_135370_(DATA_HAS_IMP);
    }

    public void setHasImp(boolean has) {
        // Resolves first, so that a later lazy resolve cannot overwrite the flag set here.
        this.resolveThrows();
        this.f_19804_.m_135381_(DATA_HAS_IMP, has);
    }

    public int throwsLeft() {
        this.resolveThrows();
        // Hides the -1 marker: where f_46443_ is true, resolving does nothing and an unresolved
        // count reads as 0.
        return Math.max(0, this.throwsLeft);
    }

    /** Spends one throw and empties the hands. */
    public void useThrow() {
        this.resolveThrows();
        // Clamped, so that calls at zero stay at zero. For example, 2 becomes 1 and the hands are
        // emptied even though a throw remains.
        this.throwsLeft = Math.max(0, this.throwsLeft - 1);
        this.setHasImp(false);
    }

    private void resolveThrows() {
        // Fills the count only while it is still -1 and f_46443_ is false, so later config changes
        // do not reach this brute. A BRUTE_THROWS of 3 gives throwsLeft 3 and hasImp true, while 0
        // gives hasImp false.
        if (this.throwsLeft < 0 && !this.m_9236_().f_46443_) {
            this.throwsLeft = SZConfig.BRUTE_THROWS.get();
            this.f_19804_.m_135381_(DATA_HAS_IMP, this.throwsLeft > 0);
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        ++this.stateTicks;
        // Everything after this return runs only where f_46443_ is false.
        if (this.m_9236_().f_46443_) return;
        this.resolveThrows();
        if (this.stunTicks > 0) {
            // Uses a pre-decrement, so a stun of 40 ticks ends on the 40th tick. Between, every
            // remaining count divisible by 5 emits four particles above the head.
            if (--this.stunTicks == 0) {
                this.setState(State.IDLE);
                this.refreshDebugLabel();
            } else if (this.stunTicks % 5 == 0 && this.m_9236_() instanceof ServerLevel level) {
                level.m_8767_(ParticleTypes.f_123797_, this.m_20185_(), this.m_20188_() + 0.5D, this.m_20189_(), 4, 0.5D, 0.1D, 0.5D, 0.05D);
            }
        } else if (this.isStunned()) {
            this.setState(State.IDLE);
        }
    }

    private void refreshDebugLabel() {
        ZombieMind mind = ZombieMind.get(this);
        // Refreshes the label only when a mind is attached and labels are either enabled globally
        // or enabled for this brute.
        if (mind != null && (DebugLabels.enabled || mind.debugNamed)) {
            DebugLabels.update(this, mind);
        }
    }

    @Override
    protected boolean m_6107_() {
        // Being stunned satisfies this check in addition to the inherited conditions.
        return super.m_6107_() || this.isStunned();
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Stunned brutes take bonus damage.
        boolean hurt = super.m_6469_(source, this.isStunned() ? amount * 1.5F : amount);
        // The time is recorded only when the parent accepts the damage. For a stunned brute, 10
        // incoming damage is passed on as 15.
        if (hurt && !this.m_9236_().f_46443_) {
            this.lastHurtAt = this.m_9236_().m_46467_();
        }
        return hurt;
    }

    /** Whether a water carrier may use this brute right now. */
    public boolean freeForCarrier(long now) {
        // Every condition must hold: m_6084_ is true, neither m_20159_ nor m_20160_ is true, the
        // state is IDLE, the hands are empty and now has reached carrierReadyAt.
        return this.m_6084_() && !this.m_20159_() && !this.m_20160_()
                && this.getState() == State.IDLE && !this.hasImp()
                && now >= this.carrierReadyAt;
    }

    public boolean askedByCarrier(long now) {
        // Checks only the stored id and its expiry, unlike carrierRequest(), which also looks the
        // carrier up.
        return this.carrierRequest != null && now < this.carrierRequestUntil;
    }

    /** Records a throw request from a water carrier, valid until the given tick. */
    public void askCarrierThrow(WaterCarrierZombie carrier, long until) {
        // Overwrites any earlier request and keeps only the carrier's id, so the carrier must be
        // looked up again later.
        this.carrierRequest = carrier.m_20148_();
        this.carrierRequestUntil = until;
    }

    @Nullable
    public WaterCarrierZombie carrierRequest() {
        // Returns null unless the request is unexpired and the id resolves in this server level to
        // a WaterCarrierZombie that passes m_6084_ and whose pendingBrute() is this brute. A
        // carrier that has moved on to another brute therefore voids the request.
        if (this.carrierRequest != null && this.m_9236_() instanceof ServerLevel level
                && level.m_46467_() < this.carrierRequestUntil
                && level.m_8791_(this.carrierRequest) instanceof WaterCarrierZombie carrier
                && carrier.m_6084_() && this.m_20148_().equals(carrier.pendingBrute())) {
            return carrier;
        }
        return null;
    }

    public void clearCarrierRequest() {
        // Clears only the id; carrierRequestUntil is left as it was, and both checks need a
        // non-null id.
        this.carrierRequest = null;
    }

    // A water carrier riding on top does not steer the brute.
    @Override
    @Nullable
    public LivingEntity m_6688_() {
        return this.m_146895_() instanceof WaterCarrierZombie ? null : super.m_6688_();
    }

    @Override
    protected void m_19956_(Entity passenger, Entity.MoveFunction callback) {
        // A water carrier accepted by m_20363_ is placed 0.05 above the brute's current Y plus
        // m_20206_; other passengers keep the inherited placement.
        if (passenger instanceof WaterCarrierZombie && this.m_20363_(passenger)) {
            callback.m_20372_(passenger, this.m_20185_(), this.m_20186_() + this.m_20206_() + 0.05D, this.m_20189_());
        } else {
            super.m_19956_(passenger, callback);
        }
    }

    @Override
    @Nullable
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
                                  MobSpawnType reason, @Nullable SpawnGroupData data, @Nullable CompoundTag tag) {
        // On spawn the count is read from the config regardless of the -1 marker, and the hands
        // flag is set to match it.
        SpawnGroupData result = super.m_6518_(level, difficulty, reason, data, tag);
        this.throwsLeft = SZConfig.BRUTE_THROWS.get();
        this.setHasImp(this.throwsLeft > 0);
        return result;
    }

    @Override
    protected float m_6431_(Pose pose, EntityDimensions dimensions) {
        // Returns 93% of f_20378_ of the given dimensions; for example, 2.0 gives 1.86.
        return dimensions.f_20378_ * 0.93F;
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        return pose == Pose.SLEEPING ? SLEEPING_BRUTE : super.m_6972_(pose);
    }

    @Override
    protected SoundEvent m_7660_() {
        return SoundEvents.f_12010_;
    }

    @Override
    protected void m_7355_(BlockPos pos, BlockState block) {
        // Ignores the block and plays the m_7660_ sound at volume 0.6 and pitch 0.7.
        this.m_5496_(this.m_7660_(), 0.6F, 0.7F);
    }

    @Override
    public float m_6100_() {
        // Varies between 0.5 and just under 0.6, because the random float is scaled by 0.1.
        return 0.5F + this.f_19796_.m_188501_() * 0.1F;
    }

    @Override
    protected float m_6121_() {
        return 1.6F;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Resolves first, so a brute saved before its first tick still writes the configured
        // count; the clamp writes 0 in place of -1.
        this.resolveThrows();
        tag.m_128379_("HasImp", this.hasImp());
        tag.m_128405_("ThrowsLeft", Math.max(0, this.throwsLeft));
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A tag without ThrowsLeft leaves the count at -1, so the config value is applied on the
        // next resolve; a saved negative count is read as 0.
        if (tag.m_128441_("ThrowsLeft")) {
            this.throwsLeft = Math.max(0, tag.m_128451_("ThrowsLeft"));
            this.f_19804_.m_135381_(DATA_HAS_IMP, tag.m_128471_("HasImp"));
        }
    }
}
