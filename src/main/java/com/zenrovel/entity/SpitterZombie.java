/*
 * A zombie variant that winds up and fires acid globs, and uses melee only while cornered. Each
 * m_8119_ call moves `charge` toward `WINDUP_TICKS` or zero, depending on the synced
 * `DATA_CHARGING` flag, and keeps the previous value in `oldCharge` so `getSpitCharge` can
 * interpolate between them. `spitAt` and `spitAtPoint` follow the same sequence: clear charging,
 * broadcast `SPIT_EVENT` (whose handler stamps `spitTick`), push `nextSpit` forward by the
 * configured cooldown, then place, aim and add an `AcidGlob`. `isCornered` combines
 * `holdGroundUntil` with target distance and gates the melee goal.
 */
package com.zenrovel.entity;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.goal.SpitGoal;
import com.zenrovel.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.ZombieAttackGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;

/**
 * The Spitter. Charges up and spits acid globs at its target from range, and only fights in
 * melee while it is cornered (see {@link #isCornered()}).
 */
public class SpitterZombie extends SpecialZombieBase {

    /**
     * Upper bound for `charge`. At +1 per m_8119_ call a full windup takes 15 calls, and
     * `getSpitCharge` divides by it to get a 0..1 value.
     */
    public static final int WINDUP_TICKS = 15;

    // Three blocks.
    public static final double CORNERED = 3.0;

    /** Cap on our guess at where the target is going. */
    private static final double MAX_LEAD = 3.0;

    /**
     * Sent by `markSpat` and matched in m_7822_; every other id goes to super, so this value has
     * to differ from any id the superclass handles.
     */
    private static final byte SPIT_EVENT = 71;
    /**
     * Synced boolean, registered as false in m_8097_ and read by `isCharging` on each m_8119_ call
     * to decide whether `charge` fills or drains.
     */
    private static final EntityDataAccessor<Boolean> DATA_CHARGING =
            SynchedEntityData.m_135353_(SpitterZombie.class, EntityDataSerializers.f_135035_);

    /** 0..{@link #WINDUP_TICKS}, lerped for smoothness. */
    public int charge;
    /**
     * Value of `charge` before the latest m_8119_ call, kept only so `getSpitCharge` can
     * interpolate.
     */
    public int oldCharge;

    /** Tick of the last spit, for the animation. */
    public int spitTick = -1000;

    /** Game time before which it won't spit again. */
    public long nextSpit;
    /**
     * Game time limit for `isCornered`; with the default 0 it stays false while game time is
     * non-negative.
     */
    public long holdGroundUntil;

    public SpitterZombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
        this.f_21364_ = 8;
    }

    public static AttributeSupplier.Builder m_34328_() {
        return Zombie.m_34328_()
                .m_22268_(Attributes.f_22276_, 18.0)
                .m_22268_(Attributes.f_22281_, 2.0)
                .m_22268_(Attributes.f_22279_, 0.23)
                .m_22268_(Attributes.f_22277_, 32.0)
                .m_22268_(Attributes.f_22287_, 0.0);
    }

    public static boolean checkSpitterSpawnRules(EntityType<SpitterZombie> type, ServerLevelAccessor level,
                                                 MobSpawnType reason, BlockPos pos, RandomSource random) {
        return SpecialZombie.checkSpawnRules(type, level, reason, pos, random, SZConfig.SPITTER_MIN_DAY.get());
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(2, new SpitGoal(this));
        // Melee only while cornered.
        this.f_21345_.m_25352_(3, new ZombieAttackGoal(this, 1.0D, false) {
            // Both the start and continue checks require `isCornered`, so melee stops as soon as
            // the target is 3 or more blocks away or `holdGroundUntil` passes.
            @Override public boolean m_8036_() { return SpitterZombie.this.isCornered() && super.m_8036_(); }
            @Override public boolean m_8045_() { return SpitterZombie.this.isCornered() && super.m_8045_(); }
        });
        this.f_21345_.m_25352_(7, new WaterAvoidingRandomStrollGoal(this, 1.0D));
        this.f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));

        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this, Enemy.class));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<AbstractVillager>(this, AbstractVillager.class, false) {
            // Villager targeting is skipped entirely while `siegeOnlyPlayers()` is true.
            @Override public boolean m_8036_() { return !SZConfig.siegeOnlyPlayers() && super.m_8036_(); }
        });
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Default false, so a new spitter starts with no windup until something calls
        // `setCharging(true)`.
        this.f_19804_.m_135372_(DATA_CHARGING, false);
    }

    public boolean isCharging() { return this.f_19804_.m_135370_(DATA_CHARGING); }
    public void setCharging(boolean charging) { this.f_19804_.m_135381_(DATA_CHARGING, charging); }

    @Override
    public void m_8119_() {
        // Saved before `charge` changes, so interpolation spans exactly this step. Example:
        // draining from 15 goes 15, 12, 9, 6, 3, 0, which is empty after five calls versus fifteen
        // to fill.
        this.oldCharge = this.charge;
        // Drains faster than it fills.
        this.charge = this.isCharging()
                ? Math.min(this.charge + 1, WINDUP_TICKS)
                : Math.max(this.charge - 3, 0);
        super.m_8119_();
    }

    /** 0..1 for the model. */
    public float getSpitCharge(float partialTick) {
        // Example: with oldCharge 6, charge 7 and partialTick 0.5, the interpolation gives 6.5,
        // and 6.5 / 15 ≈ 0.433.
        return Mth.m_14179_(partialTick, this.oldCharge, this.charge) / WINDUP_TICKS;
    }

    public void markSpat() {
        this.m_9236_().m_7605_(this, SPIT_EVENT);
    }

    @Override
    public void m_7822_(byte id) {
        // Records the current `f_19797_` value wherever the event arrives, giving the animation a
        // reference point.
        if (id == SPIT_EVENT) this.spitTick = this.f_19797_;
        else super.m_7822_(id);
    }

    /**
     * True while it is holding ground ({@code holdGroundUntil} not yet reached) and its target is
     * within {@link #CORNERED} blocks.
     */
    public boolean isCornered() {
        LivingEntity target = this.m_5448_();
        // A null target is never cornered. Distance is compared squared against 3 × 3 = 9 to avoid
        // a square root.
        return target != null
                && this.m_9236_().m_46467_() < this.holdGroundUntil
                && this.m_20280_(target) < CORNERED * CORNERED;
    }

    public void spitAt(LivingEntity target) {
        this.setCharging(false);
        this.markSpat();
        // The config value is multiplied by 20 and rounded; for example, 2.5 adds 50 to the
        // current game time.
        this.nextSpit = this.m_9236_().m_46467_() + Math.round(SZConfig.SPITTER_COOLDOWN.get() * 20);

        AcidGlob glob = new AcidGlob(this.m_9236_(), this);
        // Nudge the glob 0.3 blocks out toward the target.
        Vec3 toward = new Vec3(target.m_20185_() - this.m_20185_(), 0, target.m_20189_() - this.m_20189_());
        // If the target is almost directly above or below (squared horizontal offset ≤ 1e-4, i.e.
        // within 0.01 blocks), the nudge is skipped rather than normalizing a near-zero vector.
        if (toward.m_82556_() > 1.0e-4) {
            Vec3 mouth = glob.m_20182_().m_82549_(toward.m_82541_().m_82490_(0.3));
            glob.m_6034_(mouth.f_82479_, mouth.f_82480_, mouth.f_82481_);
        }

        // Aims at the target's x and z, with the height taken from m_20227_(0.4).
        Vec3 at = new Vec3(target.m_20185_(), target.m_20227_(0.4), target.m_20189_());
        // Passes the target's horizontal velocity and caps the lead at `MAX_LEAD`, so the glob
        // lands no more than that far ahead of a moving target.
        Vec3 velocity = AcidGlob.aim(this.m_9236_(), glob.m_20182_(), at, targetVelocity(target), MAX_LEAD, this);
        // Launch speed is the length of the aimed vector; spread comes from `inaccuracy` for the
        // current difficulty.
        glob.m_6686_(velocity.f_82479_, velocity.f_82480_, velocity.f_82481_,
                (float) velocity.m_82553_(), inaccuracy(this.m_9236_().m_46791_()));
        // Pitch is 0.7 plus 0.3 times a random float, so it varies between shots.
        this.m_5496_(ModSounds.SPITTER_SPIT.get(), 1.2f, 0.7f + this.f_19796_.m_188501_() * 0.3f);
        this.m_9236_().m_7967_(glob);
    }

    public static float inaccuracy(Difficulty difficulty) {
        // Less spread on harder difficulties.
        return switch (difficulty) {
            // HARD gives spread 2, NORMAL gives 4, and every other difficulty falls to the default
            // of 6.
            case HARD -> 2f;
            case NORMAL -> 4f;
            default -> 6f;
        };
    }

    /** Spits at a point instead of an entity. Returns the glob it fires. */
    public AcidGlob spitAtPoint(Vec3 at) {
        this.setCharging(false);
        this.markSpat();
        this.nextSpit = this.m_9236_().m_46467_() + Math.round(SZConfig.SPITTER_COOLDOWN.get() * 20);

        AcidGlob glob = new AcidGlob(this.m_9236_(), this);
        // Nudge the glob 0.3 blocks out toward the point.
        Vec3 toward = new Vec3(at.f_82479_ - this.m_20185_(), 0, at.f_82481_ - this.m_20189_());
        if (toward.m_82556_() > 1.0e-4) {
            Vec3 mouth = glob.m_20182_().m_82549_(toward.m_82541_().m_82490_(0.3));
            glob.m_6034_(mouth.f_82479_, mouth.f_82480_, mouth.f_82481_);
        }

        // A fixed point has no motion, so the target velocity is the zero vector and the lead cap
        // is 0.
        Vec3 velocity = AcidGlob.aim(this.m_9236_(), glob.m_20182_(), at, Vec3.f_82478_, 0, this);
        glob.m_6686_(velocity.f_82479_, velocity.f_82480_, velocity.f_82481_,
                (float) velocity.m_82553_(), inaccuracy(this.m_9236_().m_46791_()));
        this.m_5496_(ModSounds.SPITTER_SPIT.get(), 1.2f, 0.7f + this.f_19796_.m_188501_() * 0.3f);
        this.m_9236_().m_7967_(glob);
        // Returns the glob it just added so the caller can keep a reference to it.
        return glob;
    }

    /**
     * The target's horizontal velocity: the remembered one if it was seen within the last 10
     * ticks, otherwise the entity's own.
     */
    private Vec3 targetVelocity(LivingEntity target) {
        ZombieMind mind = ZombieMind.get(this);
        // The remembered velocity is used only if a mind exists, has a `lastSeenPos`, and saw the
        // target at most 10 game ticks ago. For example, lastSeenTime 100 at time 110 uses memory,
        // but at 111 falls back to live velocity.
        Vec3 v = mind != null && mind.lastSeenPos != null
                && this.m_9236_().m_46467_() - mind.lastSeenTime <= 10
                ? mind.lastSeenVelocity : target.m_20184_();
        // Drops the vertical part so aiming only leads the target horizontally.
        return new Vec3(v.f_82479_, 0, v.f_82481_);
    }
}
