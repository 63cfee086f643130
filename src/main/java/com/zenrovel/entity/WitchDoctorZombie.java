/*
 * A zombie variant that keeps a potion bottle in its main hand, throws potions at entities, plays
 * a raise-the-dead performance and counts raises towards a timed rest. The goals registered in
 * m_8099_ use the public members: canRaise, charges, spend, throwPotion, raiseArms, nextThrow and
 * holdGroundUntil. Melee is gated by isCornered. The raise count and the rest deadline are written
 * to the entity tag and read back from it. raiseArms broadcasts RAISE_EVENT; m_7822_ turns that
 * event into raiseTick and a particle ring, and raising() turns raiseTick into an arm curve.
 */
package com.zenrovel.entity;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.goal.WitchDoctorGoal;
import com.zenrovel.registry.ModSounds;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.ZombieAttackGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;

/**
 * The Witch Doctor: a support zombie that throws potions, raises the dead and rests after a number of
 * raises. He only fights in melee when cornered.
 */
public class WitchDoctorZombie extends SpecialZombieBase {

    /**
     * Length of the arm curve in raising(), in ticks.
     */
    public static final int RAISE_TICKS     = 20;
    /**
     * Sent by raiseArms and matched in m_7822_. Any other byte falls through to super, so a value
     * the base class also uses would lose its base handling.
     */
    public static final byte RAISE_EVENT    = 74;
    public static final double REACH        = 10.0;
    public static final double KEEP_MIN     = 6.0;
    public static final double KEEP_MAX     = 10.0;
    public static final float HURT_SHARE    = 0.7F;
    /** Throw cooldown at a player, ticks. */
    public static final int PLAYER_EVERY    = 80;
    /** Distance to the target within which he counts as cornered. */
    public static final double CORNERED     = 3.0;

    private int raisedSince;   // raises spent since his last rest
    private long restUntil;    // game time his rest ends
    /**
     * After a heal throw this is set to the game time plus the configured potion ticks; after any
     * other throw it is set to the game time plus PLAYER_EVERY.
     */
    public long nextThrow;     // shared heal/hurt throw cooldown
    public long holdGroundUntil; // game time until which he stands his ground
    /**
     * Starts far in the past so raising() stays at 0 until the first event: at tick count 0, t is
     * 1000, which is above RAISE_TICKS.
     */
    public int raiseTick = -1000;

    /** Eye height, lower than a regular zombie's. */
    public static final float EYE_HEIGHT = 1.55F;

    /** Counters of heal throws and throws at a player, for tests. */
    public static int testHeals;
    /**
     * These are static, so every witch doctor in the JVM adds to the same counters, and nothing
     * here resets them.
     */
    public static int testPlayerThrows;

    public WitchDoctorZombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
        this.f_21364_ = 8;
    }

    public static AttributeSupplier.Builder m_34328_() {
        return Zombie.m_34328_()
                .m_22268_(Attributes.f_22276_, 24.0)
                .m_22268_(Attributes.f_22281_, 2.0)
                .m_22268_(Attributes.f_22279_, 0.23)
                .m_22268_(Attributes.f_22277_, 24.0)
                .m_22268_(Attributes.f_22287_, 0.0);
    }

    @Override
    @Nullable
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
                                  MobSpawnType reason, @Nullable SpawnGroupData data,
                                  @Nullable CompoundTag tag) {
        // The result of super is returned unchanged. The base value set below runs after super, so
        // it overrides whatever super gave that attribute.
        SpawnGroupData result = super.m_6518_(level, difficulty, reason, data, tag);
        AttributeInstance hp = m_21051_(Attributes.f_22276_);
        if (hp != null) {
            hp.m_22100_(SZConfig.witchDoctorHealth());
        }
        m_21153_(m_21233_());
        m_21559_(false);
        bottleInHand();
        return result;
    }

    @Override
    protected float m_6431_(Pose pose, EntityDimensions dimensions) {
        return EYE_HEIGHT;
    }

    /** Puts a potion in his empty main hand; it is never dropped. */
    private void bottleInHand() {
        // Fills only an empty hand, so an item already held is never replaced.
        if (m_21205_().m_41619_()) {
            m_8061_(EquipmentSlot.MAINHAND,
                    PotionUtils.m_43549_(new ItemStack(Items.f_42736_), Potions.f_43582_));
            m_21409_(EquipmentSlot.MAINHAND, 0.0F);
        }
    }

    @Override
    protected void m_8099_() {
        // Lower numbers run first. Raise shares priority 0 with FloatGoal, and the two
        // WitchDoctorGoal variants share priority 2.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(0, new WitchDoctorGoal.Raise(this));
        this.f_21345_.m_25352_(2, new WitchDoctorGoal(this));
        this.f_21345_.m_25352_(2, new WitchDoctorGoal.KeepRange(this));
        /* Melee only while cornered. */
        this.f_21345_.m_25352_(3, new ZombieAttackGoal(this, 1.0, false) {
            @Override
            public boolean m_8036_() {
                return WitchDoctorZombie.this.isCornered() && super.m_8036_();
            }

            @Override
            public boolean m_8045_() {
                return WitchDoctorZombie.this.isCornered() && super.m_8045_();
            }
        });
        this.f_21345_.m_25352_(7, new WaterAvoidingRandomStrollGoal(this, 1.0));
        this.f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this, Enemy.class));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<AbstractVillager>(
                this, AbstractVillager.class, false) {
            // The config is checked only when the goal tries to start. A villager target that was
            // already chosen is kept if the setting changes.
            @Override
            public boolean m_8036_() {
                return !SZConfig.siegeOnlyPlayers() && super.m_8036_();
            }
        });
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(
                this, IronGolem.class, true));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Runs once every 100 ticks, at tick counts 7, 107, 207 and so on, putting a new bottle in
        // the hand if it is empty.
        if (!this.m_9236_().m_5776_() && this.f_19797_ % 100 == 7) {
            bottleInHand(); // refill the hand now and then
        }
    }

    /* ---------- decisions ---------- */

    /** True while he holds his ground and the target is within melee reach. */
    public boolean isCornered() {
        LivingEntity target = this.m_5448_();
        // Compares squared distances against 3 × 3 = 9. A target 2.9 blocks away (8.41) counts as
        // cornering him; one at exactly 3.0 does not.
        return target != null && this.m_9236_().m_46467_() < holdGroundUntil
                && this.m_20280_(target) < CORNERED * CORNERED;
    }

    /** True when he would answer a raise -- alive and not resting. */
    public boolean canRaise(long now) {
        // Takes the game time from the caller, while resting() reads the level time itself.
        return this.m_6084_() && now >= restUntil;
    }

    /** Raises left before he must rest. */
    public int charges() {
        // With a maximum of 5 and raisedSince at 3, this returns 2. It clamps to 0 if the
        // configured maximum is lowered below the count already spent.
        return Math.max(0, SZConfig.witchDoctorRaiseMax() - raisedSince);
    }

    public boolean resting() {
        return this.m_9236_().m_46467_() < restUntil;
    }

    /** Charges spent raising; at the configured maximum he starts resting. */
    public void spend(int n) {
        // n may exceed the charges left. With a maximum of 5, raisedSince at 4 and spend(3), the
        // count reaches 7, so it resets to 0 and the rest starts; the excess over the maximum is
        // not carried into the next cycle.
        raisedSince += n;
        if (raisedSince >= SZConfig.witchDoctorRaiseMax()) {
            raisedSince = 0;
            restUntil = this.m_9236_().m_46467_() + SZConfig.witchDoctorRestTicks();
        }
    }

    /* ---------- throwing ---------- */

    /**
     * Throws a potion at the given entity, leading its motion. Heal throws aim at the body and spread less;
     * other throws aim below the eyes and use the player cooldown.
     */
    public void throwPotion(LivingEntity at, boolean heal) {
        // Leads the target by adding one tick of its motion to its position. For a heal, dy aims
        // at half the target's height; otherwise it aims 1.1 below m_20188_.
        Vec3 motion = at.m_20184_();
        double dx = at.m_20185_() + motion.f_82479_ - this.m_20185_();
        double dz = at.m_20189_() + motion.f_82481_ - this.m_20189_();
        double dy = (heal ? at.m_20186_() + at.m_20206_() * 0.5 : at.m_20188_() - 1.1) - this.m_20186_();
        double flat = Math.sqrt(dx * dx + dz * dz);

        ThrownPotion potion = new ThrownPotion(this.m_9236_(), this);
        // The same potion is thrown whether or not heal is set. The flag changes only the aim
        // height, the spread and the cooldown.
        potion.m_37446_(PotionUtils.m_43549_(new ItemStack(Items.f_42736_), Potions.f_43582_));
        potion.m_146926_(potion.m_146909_() + 20.0F);
        // Adds 0.2 per block of horizontal distance to the aim height; at a flat distance of 10,
        // the aim is 2 blocks higher. The last argument is 2 for heals and 6 otherwise.
        potion.m_6686_(dx, dy + flat * 0.2, dz, 0.75F, heal ? 2.0F : 6.0F);
        this.m_5496_(ModSounds.WITCH_DOCTOR_THROW.get(), 1.0F, 0.8F + this.f_19796_.m_188501_() * 0.4F);
        this.m_9236_().m_7967_(potion);
        this.m_6674_(InteractionHand.MAIN_HAND);
        nextThrow = this.m_9236_().m_46467_() + (heal ? SZConfig.witchDoctorPotionTicks() : PLAYER_EVERY);
        if (heal) {
            testHeals++;
        } else {
            testPlayerThrows++;
        }
    }

    /** Raises both arms: the performance of raising the dead. */
    public void raiseArms() {
        // The byte is handled by m_7822_, which stamps raiseTick and draws the particle ring.
        this.m_9236_().m_7605_(this, RAISE_EVENT);
        this.m_5496_(ModSounds.WITCH_DOCTOR_RAISE.get(), 1.2F, 0.9F + this.f_19796_.m_188501_() * 0.2F);
    }

    @Override
    public void m_7822_(byte event) {
        if (event == RAISE_EVENT) {
            raiseTick = this.f_19797_;
            // Twelve points spaced π/6 (30°) apart at radius 0.7 make one closed ring, between 2
            // and 2.4 blocks above his feet.
            for (int i = 0; i < 12; i++) {
                double a = i * Math.PI / 6.0; // one full ring of particles
                this.m_9236_().m_7106_(ParticleTypes.f_123771_,
                        this.m_20185_() + Math.cos(a) * 0.7,
                        this.m_20186_() + 2.0 + this.f_19796_.m_188500_() * 0.4,
                        this.m_20189_() + Math.sin(a) * 0.7, 0.0, 0.05, 0.0);
            }
        } else {
            super.m_7822_(event);
        }
    }

    /** 0..1 arm raise over the performance, 0 otherwise. */
    public float raising(float partialTick) {
        // Ticks since the last raise event, plus the partial tick for smooth rendering.
        float t = this.f_19797_ - raiseTick + partialTick;
        if (t < 0.0F || t > RAISE_TICKS) {
            return 0.0F;
        }
        // Ramps up over the first 4 ticks, holds at 1, then falls over the last 4. At t = 2 the
        // value is 0.5, at t = 10 it is min(2.5, 2.5) clamped to 1, at t = 18 it is 0.5 and at t =
        // 20 it is 0.
        return Mth.m_14036_(Math.min(t / 4.0F, (RAISE_TICKS - t) / 4.0F), 0.0F, 1.0F);
    }

    /* ---------- sounds ---------- */

    @Override protected SoundEvent m_7515_() { return ModSounds.WITCH_DOCTOR_AMBIENT.get(); }
    @Override protected SoundEvent m_7975_(DamageSource source) { return ModSounds.WITCH_DOCTOR_HURT.get(); }
    @Override protected SoundEvent m_5592_() { return ModSounds.WITCH_DOCTOR_DEATH.get(); }

    @Override public boolean m_21526_() { return false; }

    /* ---------- saving ---------- */

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // restUntil is an absolute game time, so a rest in progress resumes correctly after
        // reload. The keys must match those read in m_7378_.
        tag.m_128405_("SzRaisedSince", raisedSince);
        tag.m_128356_("SzRestUntil", restUntil);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // CompoundTag getters return 0 for absent keys, so an older tag loads with no raises spent
        // and no rest pending.
        raisedSince = tag.m_128451_("SzRaisedSince");
        restUntil = tag.m_128454_("SzRestUntil");
    }
}
