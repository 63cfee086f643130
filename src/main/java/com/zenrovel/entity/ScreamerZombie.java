/*
 * Implements a zombie that keeps a State (IDLE, INHALE, SCREAM) as a byte in synced data and
 * counts ticks spent in it in stateTicks, which m_8119_ raises each call and m_7350_ resets
 * whenever that value changes. While it cannot scream, because the config disables it or
 * nextScream is still ahead, KeepAwayGoal paths it away from a target closer than 16, and the bite
 * goal runs only once the target is within 3. scream offers a call toward the prey to nearby mobs
 * that have a ZombieMind, gives the two effects to those within a smaller radius, and plays sound,
 * particles and an optional message. Damage with an entity behind it while in INHALE calls choke,
 * which returns it to IDLE and pushes nextScream 100 ticks ahead.
 */
package com.zenrovel.entity;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.goal.ScreamGoal;
import com.zenrovel.merc.Hype;
import com.zenrovel.nest.NestManager;
import com.zenrovel.registry.ModSounds;

import java.util.EnumSet;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.ZombieAttackGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * A zombie that keeps its distance from its target and screams to call nearby zombies to the prey and enrage them.
 * Getting hit while inhaling makes it choke and go quiet for a while.
 */
public class ScreamerZombie extends SpecialZombieBase {

    public static final int INHALE_TICKS = 20;

    public static final int SCREAM_TICKS = 30;

    /**
     * KeepAwayGoal starts only within this distance and also passes it as the horizontal range of
     * its away-spot search; compared squared, so 16 becomes 256.
     */
    private static final double KEEP_AWAY = 16;

    /**
     * mayBite allows a bite between screams only under this distance; squared before comparing, so
     * 3 becomes 9.
     */
    private static final double CORNERED = 3;

    /**
     * choke adds this many ticks to the current game time to set nextScream.
     */
    private static final int CHOKED_COOLDOWN = 100;

    /**
     * Stored in DATA_STATE as its ordinal, so reordering these constants changes what existing
     * stored values mean.
     */
    public enum State { IDLE, INHALE, SCREAM }

    /**
     * getState indexes State.values() with this byte, and any change to it resets stateTicks.
     */
    private static final EntityDataAccessor<Byte> DATA_STATE
            = SynchedEntityData.m_135353_(ScreamerZombie.class, EntityDataSerializers.f_135027_);

    /**
     * Counted up once per m_8119_ call and set back to 0 in m_7350_ whenever DATA_STATE changes.
     */
    public int stateTicks;

    /** Game time before which it will not scream again. */
    public long nextScream;

    public ScreamerZombie(EntityType<? extends ScreamerZombie> type, Level level) {
        super(type, level);
        this.f_21364_ = 10;
    }

    public static AttributeSupplier.Builder m_34328_() {
        // Starts from Zombie's attribute builder and overrides six of its values.
        return Zombie.m_34328_()
                .m_22268_(Attributes.f_22276_, 16.0D)
                .m_22268_(Attributes.f_22284_, 0.0D)
                .m_22268_(Attributes.f_22281_, 2.0D)
                .m_22268_(Attributes.f_22279_, 0.26D)
                .m_22268_(Attributes.f_22277_, 32.0D)
                .m_22268_(Attributes.f_22287_, 0.0D);
    }

    public static boolean checkScreamerSpawnRules(EntityType<ScreamerZombie> type, ServerLevelAccessor level,
                                                  MobSpawnType reason, BlockPos pos, RandomSource random) {
        // Delegates to the shared spawn check, using the configured day for the natural-spawn
        // gate.
        return SpecialZombie.checkSpawnRules(type, level, reason, pos, random,
                SZConfig.SCREAMER_MIN_DAY.get());
    }

    @Override
    protected void m_8099_() {
        // ScreamGoal comes first, ahead of KeepAwayGoal at 2; the bite goal at 3 is wrapped so
        // both of its overridden checks also require mayBite.
        this.f_21345_.m_25352_(1, new ScreamGoal(this));
        this.f_21345_.m_25352_(2, new KeepAwayGoal());
        this.f_21345_.m_25352_(3, new ZombieAttackGoal(this, 1, false) {
            @Override
            public boolean m_8036_() {
                return super.m_8036_() && mayBite();
            }

            @Override
            public boolean m_8045_() {
                return super.m_8045_() && mayBite();
            }
        });
        this.f_21345_.m_25352_(7, new WaterAvoidingRandomStrollGoal(this, 1));
        this.f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 12));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public boolean callsHorde() {
        // Overrides the interface default of true.
        return false;
    }

    /** True while screaming is disabled in the config or the scream cooldown is still running. */
    public boolean betweenScreams() {
        // With screaming disabled this stays true permanently, so KeepAwayGoal and the bite limit
        // then always apply.
        return !SZConfig.SCREAMER_SCREAMS.get() || this.m_9236_().m_46467_() < this.nextScream;
    }

    /** While it cannot scream, it only bites a target that has come close. */
    private boolean mayBite() {
        LivingEntity target = this.m_5448_();
        // When a scream is available it may bite with no distance limit; otherwise it needs a
        // target close by. For example, between screams a target at 2.5 gives 6.25 < 9 and it
        // bites, while one at 4 gives 16 ≥ 9 and it does not.
        return !betweenScreams() || target != null && this.m_20280_(target) < CORNERED * CORNERED;
    }

    /** Moves away from a nearby target while the screamer is idle between screams. */
    private class KeepAwayGoal extends Goal {

        KeepAwayGoal() {
            this.m_7021_(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            LivingEntity target = ScreamerZombie.this.m_5448_();
            // It only flees while IDLE, between screams, and from a target that passes m_6084_.
            if (ScreamerZombie.this.getState() != State.IDLE || !ScreamerZombie.this.betweenScreams() || target == null
                    || !target.m_6084_()) {
                return false;
            } else if (ScreamerZombie.this.m_20280_(target) >= KEEP_AWAY * KEEP_AWAY) {
                return false;
            } else {
                // Asks for a spot away from the target's position, with ranges of 16 and 7.
                Vec3 away = DefaultRandomPos.m_148407_(ScreamerZombie.this, (int) KEEP_AWAY, 7, target.m_20182_());
                // A spot closer to the target than the screamer already is gets rejected, so
                // fleeing never moves it toward the prey.
                if (away == null || target.m_20238_(away) < target.m_20280_(ScreamerZombie.this)) {
                    return false;
                } else {
                    Path path = ScreamerZombie.this.m_21573_().m_26524_(away.f_82479_, away.f_82480_, away.f_82481_, 0);
                    // The goal starts only if a path is built and m_26536_ accepts it at speed 1.
                    return path != null && ScreamerZombie.this.m_21573_().m_26536_(path, 1);
                }
            }
        }

        @Override
        public boolean m_8045_() {
            // Keeps running only while still IDLE and m_26571_ reports false, so moving into
            // INHALE or SCREAM stops the flight.
            return ScreamerZombie.this.getState() == State.IDLE
                    && !ScreamerZombie.this.m_21573_().m_26571_();
        }

        @Override
        public void m_8037_() {
            LivingEntity target = ScreamerZombie.this.m_5448_();
            // Speed rises to 1.25 while the target is within 7 (squared 49) and is 1.0 otherwise.
            ScreamerZombie.this.m_21573_().m_26517_(
                    target != null && ScreamerZombie.this.m_20280_(target) < 7 * 7 ? 1.25D : 1.0D);
        }
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // The state value starts as IDLE.
        this.f_19804_.m_135372_(DATA_STATE, (byte) State.IDLE.ordinal());
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // Only a change to DATA_STATE restarts the counter; other keys leave it alone.
        if (DATA_STATE.equals(key)) {
            this.stateTicks = 0;
        }
    }

    public State getState() {
        // A stored byte outside the enum's ordinals throws here.
        return State.values()[this.f_19804_.m_135370_(DATA_STATE)];
    }

    public void setState(State state) {
        this.f_19804_.m_135381_(DATA_STATE, (byte) state.ordinal());
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Counted after super's tick work has run.
        this.stateTicks++;
    }

    /** Being hit by something while inhaling makes it choke. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        boolean hurt = super.m_6469_(source, amount);
        // Choking needs the hit to have landed, the state to be INHALE, and the source to name at
        // least one entity, so damage with neither entity set never interrupts the inhale.
        if (hurt && !this.m_9236_().f_46443_ && getState() == State.INHALE
                && (source.m_7639_() != null || source.m_7640_() != null)) {
            choke();
        }
        return hurt;
    }

    public void choke() {
        setState(State.IDLE);
        // For example, at game time 5000 the next scream has to wait until 5100.
        this.nextScream = this.m_9236_().m_46467_() + CHOKED_COOLDOWN;
        this.m_5496_(SoundEvents.f_12324_, 1, 0.6F);
    }

    /**
     * Returns how many mobs accepted the call. It returns 0 when the level is not a ServerLevel,
     * and -1 when Hype.drowns holds, in which case it chokes instead of screaming.
     */
    public int scream(Player prey) {
        if (!(this.m_9236_() instanceof ServerLevel level)) {
            return 0;
        } else if (Hype.drowns(level, this, prey)) {
            choke();
            return -1;
        }
        long now = level.m_46467_();
        NestManager.onCall(level, this.m_20182_());
        double call = SZConfig.SCREAMER_CALL_RADIUS.get();
        // The rage radius is clamped to the call radius, so every mob given the effects also lies
        // within call range.
        double rage = Math.min(SZConfig.SCREAMER_RAGE_RADIUS.get(), call);
        // Seconds become ticks at 20 per second; 0 seconds skips the effects below.
        int rageTicks = SZConfig.SCREAMER_RAGE_SECONDS.get() * 20;
        Vec3 where = prey.m_20182_();
        int came = 0;
        // Searches a box grown by the call radius sideways and half of it vertically, keeping only
        // mobs other than itself that pass m_6084_ and have a ZombieMind.
        for (Mob mob : level.m_6443_(Mob.class,
                this.m_20191_().m_82377_(call, call * 0.5, call),
                candidate -> candidate != this && candidate.m_6084_() && ZombieMind.get(candidate) != null)) {
            double dist = mob.m_20270_(this);
            // The box corners reach past the radius, so mobs beyond the true distance are dropped
            // here.
            if (dist > call) {
                continue;
            }
            // Only mobs with no target and m_21525_ false get the offer, weighted at 64 plus the
            // distance they are short of the radius. With call 32, a mob 10 away gets 86, so
            // nearer mobs are pulled harder. Only accepted offers are counted.
            if (mob.m_5448_() == null && !mob.m_21525_()
                    && ZombieMind.get(mob).offerInterest(ZombieMind.Interest.HORDE_CALL, where,
                    64 + (float) (call - dist), true, now)) {
                came++;
            }
            // Other screamers can answer the call but never receive the effects.
            if (dist <= rage && rageTicks > 0 && !(mob instanceof ScreamerZombie)) {
                mob.m_147207_(new MobEffectInstance(MobEffects.f_19596_, rageTicks, 0), this);
                mob.m_147207_(new MobEffectInstance(MobEffects.f_19600_, rageTicks, 0), this);
            }
        }
        level.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                ModSounds.SCREAMER_ROAR.get(), SoundSource.HOSTILE, 4, 1.7F);
        level.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                SoundEvents.f_12644_, SoundSource.HOSTILE, 2, 0.5F);
        // Particles appear 0.4 ahead of the eye position along the view direction.
        Vec3 mouth = this.m_146892_().m_82549_(this.m_20252_(1).m_82490_(0.4));
        level.m_8767_(ParticleTypes.f_123796_, mouth.f_82479_, mouth.f_82480_, mouth.f_82481_,
                20, 0.2, 0.2, 0.2, 0.15);
        level.m_8767_(ParticleTypes.f_235902_, mouth.f_82479_, mouth.f_82480_, mouth.f_82481_,
                1, 0, 0, 0, 0);
        if (SZConfig.SCREAMER_MESSAGE.get()) {
            Component message = Component.m_237110_("message.zenrovel.scream", this.m_5446_())
                    .m_130940_(ChatFormatting.RED);
            // Every player closer than the call radius gets the red message.
            for (ServerPlayer player : level.m_8795_(near -> near.m_20280_(this) < call * call)) {
                player.m_5661_(message, true);
            }
        }
        return came;
    }

    @Override
    public float m_6100_() {
        // Adds 0.35 to the value super returns.
        return super.m_6100_() + 0.35F;
    }
}
