/*
 * Defines a zombie variant with a synced "defused" flag that decides how much of its death burst
 * happens. The flag is registered in m_8097_ and set by defuse() on a living server-side bloater.
 * It is saved to and loaded from the compound tag, and the client shows it with periodic
 * particles. Death runs through m_6667_, which calls burst once on the server: gas cloud,
 * particles and sounds, then a configurable number of baby zombies aimed at the killer or the
 * current target. burst also sets a field that makes the next m_6153_ call remove the body instead
 * of running the inherited death handling.
 */
package com.zenrovel.entity;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.goal.BloaterShieldGoal;
import com.zenrovel.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.ZombieAttackGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A slow, heavily armoured zombie that bursts when it dies.
 *
 * <p>On death it releases a lingering {@link AreaEffectCloud} (toggle
 * {@code BLOATER_POISON_CLOUD}), a particle/sound blast, and a configurable
 * number of baby zombies. Defusing it first removes the gas; the babies still
 * spawn.</p>
 */
public class BloaterZombie extends SpecialZombieBase {

    /** Set once the body has burst; the corpse is then removed on its next death tick. */
    private boolean burst;

    /**
     * Boolean held in the entity data; m_8097_ must register it with default false before
     * isDefused or defuse can read or set it.
     */
    private static final EntityDataAccessor<Boolean> DATA_DEFUSED =
            SynchedEntityData.m_135353_(BloaterZombie.class, EntityDataSerializers.f_135035_);

    public BloaterZombie(EntityType<? extends BloaterZombie> type, Level level) {
        super(type, level);
        this.f_21364_ = 12;
    }

    /**
     * Starts from Zombie's builder and overrides seven attributes with bloater-specific values.
     */
    public static AttributeSupplier.Builder m_34328_() {
        return Zombie.m_34328_()
                .m_22268_(Attributes.f_22276_, 50.0D)
                .m_22268_(Attributes.f_22281_, 5.0D)
                .m_22268_(Attributes.f_22282_, 0.8D)
                .m_22268_(Attributes.f_22279_, 0.18D)
                .m_22268_(Attributes.f_22278_, 1.0D)
                .m_22268_(Attributes.f_22277_, 35.0D)
                .m_22268_(Attributes.f_22287_, 0.0D);
    }

    /**
     * Delegates to the shared SpecialZombie check, passing the configured BLOATER_MIN_DAY value as
     * the last argument.
     */
    public static boolean checkBloaterSpawnRules(EntityType<BloaterZombie> type, ServerLevelAccessor level, MobSpawnType reason,
                                             BlockPos pos, RandomSource random) {
        return SpecialZombie.checkSpawnRules(type, level, reason, pos, random, SZConfig.BLOATER_MIN_DAY.get());
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_DEFUSED, false);
    }

    public boolean isDefused() {
        return this.f_19804_.m_135370_(DATA_DEFUSED);
    }

    /** Marks the bloater as defused so its burst releases no gas. Returns false if already defused, client-side or not alive. */
    public boolean defuse() {
        // Each failing condition returns before the flag or sound is touched, so a second call on
        // a defused bloater changes nothing.
        if (isDefused() || this.m_9236_().f_46443_ || !this.m_6084_()) {
            return false;
        }
        this.f_19804_.m_135381_(DATA_DEFUSED, true);
        this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                SoundEvents.f_11937_, SoundSource.HOSTILE, 0.8F, 0.9F);
        return true;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Defused bodies periodically emit a particle so the defusal is visible.
        if (this.m_9236_().f_46443_ && isDefused() && (this.f_19797_ + this.m_19879_()) % 10 == 0) {
            // Each offset is (r - 0.5) * 0.8, so an r between 0 and 1 keeps the particle within
            // 0.4 blocks of the centre on x and z, 1.2 above the base.
            this.m_9236_().m_7106_(ParticleTypes.f_123803_,
                    this.m_20185_() + (this.f_19796_.m_188500_() - 0.5D) * 0.8D,
                    this.m_20186_() + 1.2D,
                    this.m_20189_() + (this.f_19796_.m_188500_() - 0.5D) * 0.8D, 0.0D, 0.0D, 0.0D);
        }
    }

    @Override
    public void m_7380_(CompoundTag compound) {
        super.m_7380_(compound);
        // A bloater that was never defused stores no key at all.
        if (isDefused()) compound.m_128379_("Defused", true);
    }

    @Override
    public void m_7378_(CompoundTag compound) {
        super.m_7378_(compound);
        // Always overwrites the flag with the loaded value, replacing the default registered in
        // m_8097_.
        this.f_19804_.m_135381_(DATA_DEFUSED, compound.m_128471_("Defused"));
    }

    @Override
    protected PathNavigation m_6037_(Level level) {
        // Brute navigation: keeps the whole footprint clear of lava and fire.
        return new BruteNavigation(this, level);
    }

    @Override
    protected void m_8099_() {
        // The shield goal at priority 2 ranks ahead of melee at 3; strolling and looking follow at
        // 7 and 8.
        this.f_21345_.m_25352_(2, new BloaterShieldGoal(this));
        this.f_21345_.m_25352_(3, new ZombieAttackGoal(this, 1.0D, false) {
            @Override protected void m_6739_(LivingEntity target, double distSqr) {
                // All three checks must pass before m_25563_, the swing and m_7327_ run; if any
                // fails, nothing changes and the check repeats on the next call.
                if (distSqr <= this.m_6639_(target) && this.m_25564_() && this.f_25540_.m_21574_().m_148306_(target)) {
                    this.m_25563_();
                    this.f_25540_.m_6674_(InteractionHand.MAIN_HAND);
                    this.f_25540_.m_7327_(target);
                }
            }
        });
        this.f_21345_.m_25352_(7, new WaterAvoidingRandomStrollGoal(this, 0.8D));
        this.f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 10.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));

        // Retaliation ranks first and players second, while villagers and iron golems share
        // priority 3; villagers are the only target goal built with false as the third argument.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, AbstractVillager.class, false));
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, IronGolem.class, true));
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Projectile damage is scaled by the configured multiplier.
        if (isShot(source)) {
            // Scaling happens before super, so all later handling sees the adjusted value; with a
            // multiplier of 0.5, a 10-point projectile hit arrives as 5.
            amount *= SZConfig.BLOATER_PROJECTILE_DAMAGE.get().floatValue();
        }
        return super.m_6469_(source, amount);
    }

    /** Projectile damage: tagged as projectile, or dealt directly by a projectile entity. */
    public static boolean isShot(DamageSource source) {
        // Either test suffices, so a source without the tag still counts when its m_7640_() entity
        // is a Projectile.
        return source.m_269533_(DamageTypeTags.f_268524_) || source.m_7640_() instanceof Projectile;
    }

    @Override
    public void m_6667_(DamageSource source) {
        // Burst only on the transition into death, and only server-side.
        boolean wasDead = this.f_20890_;
        super.m_6667_(source);
        if (this.f_20890_ && !wasDead && this.m_9236_() instanceof ServerLevel level) {
            burst(level, source);
        }
    }

    /** Detonate: cloud + blast + babies. Defusal removes the gas, never the babies. */
    private void burst(ServerLevel level, DamageSource source) {
        this.burst = true; // the corpse is removed on the next death tick
        double x = this.m_20185_(), y = this.m_20186_(), z = this.m_20189_();
        // Read once so the cloud, particle and sound choices below all agree.
        boolean defused = isDefused();

        // Gas needs both an undefused body and the BLOATER_POISON_CLOUD setting on.
        if (!defused && SZConfig.BLOATER_POISON_CLOUD.get()) {
            AreaEffectCloud cloud = new AreaEffectCloud(level, x, y, z);
            cloud.m_19712_(3.0F);
            cloud.m_19732_(0.0F);
            cloud.m_19738_(0.0F);
            cloud.m_19740_(0);
            cloud.m_19734_(160); // 8s of gas
            // The cloud carries two effects, lasting 100 and 160 ticks at amplifier 0.
            cloud.m_19716_(new MobEffectInstance(MobEffects.f_19614_, 100, 0));
            cloud.m_19716_(new MobEffectInstance(MobEffects.f_19604_, 160, 0));
            level.m_7967_(cloud);
        }

        // This 60-particle blast and the burst sound always play; the 40-particle plume and the
        // gas sound play only when not defused.
        level.m_8767_(ParticleTypes.f_123753_, x, y + 1.0, z, 60, 0.7, 0.6, 0.7, 0.25);
        if (!defused) {
            level.m_8767_(ParticleTypes.f_123763_, x, y + 1.0, z, 40, 0.8, 0.5, 0.8, 0.05);
        }
        level.m_6263_(null, x, y, z, ModSounds.BLOATER_BURST.get(), SoundSource.HOSTILE, 1.6F, 0.5F);
        if (!defused) {
            level.m_6263_(null, x, y, z, ModSounds.BLOATER_GAS.get(), SoundSource.HOSTILE, 1.6F, 0.6F);
        }

        // No babies for this damage type.
        if (source.m_276093_(DamageTypes.f_268724_)) return;
        int lo = SZConfig.BLOATER_MIN_BABIES.get();
        // The count is lo plus m_188503_ of (max(lo, configured max) - lo + 1). With min 2 and max
        // 5 the argument is 4; with the max set below the min, say min 3 and max 1, Math.max lifts
        // it to 3 and the argument becomes 1.
        int count = lo + this.f_19796_.m_188503_(Math.max(lo, SZConfig.BLOATER_MAX_BABIES.get()) - lo + 1);
        // Prefers the entity from m_7639_() when it is living and not the bloater itself;
        // otherwise falls back to m_5448_(), which may be null.
        LivingEntity prey = source.m_7639_() instanceof LivingEntity le && le != (Object) this
                ? le : this.m_5448_();
        // Babies of a spawner-born bloater keep the SPAWNER reason; all others are marked
        // MOB_SUMMONED.
        MobSpawnType reason = this.getSpawnType() == MobSpawnType.SPAWNER
                ? MobSpawnType.SPAWNER : MobSpawnType.MOB_SUMMONED;
        for (int i = 0; i < count; i++) {
            Zombie baby = EntityType.f_20501_.m_20615_(level);
            // A null result skips that baby, so fewer than count may appear.
            if (baby == null) continue;
            double angle = this.f_19796_.m_188500_() * Math.PI * 2;
            baby.m_7678_(x, y + 0.6, z, this.f_19796_.m_188501_() * 360.0F, 0.0F);
            baby.m_6518_(level, level.m_6436_(this.m_20183_()), reason,
                    new Zombie.ZombieGroupData(true, false), null);
            // cos and sin of one random angle give a horizontal push of length 0.3 in that
            // direction plus 0.35 upward, scattering babies around the body.
            baby.m_20334_(Math.cos(angle) * 0.3D, 0.35D, Math.sin(angle) * 0.3D);
            // Prey must pass m_6084_() and must not be a Player for whom m_7500_() or m_5833_() is
            // true; otherwise the baby spawns with no target set.
            if (prey != null && prey.m_6084_() && !(prey instanceof Player pl && (pl.m_7500_() || pl.m_5833_()))) {
                baby.m_6710_(prey);
            }
            level.m_47205_(baby);
        }
    }

    @Override
    protected void m_6153_() {
        // The burst already happened in m_6667_ — remove the body instead of playing its death timer.
        if (this.burst && !this.m_9236_().m_5776_() && !this.m_213877_()) {
            this.m_142687_(Entity.RemovalReason.KILLED);
            return;
        }
        super.m_6153_();
    }

    @Override protected float m_6431_(Pose pose, EntityDimensions dimensions) {
        // Returns 90% of f_20378_ from the given dimensions, whatever the pose.
        return dimensions.f_20378_ * 0.9F;
    }

    @Override protected void m_7355_(BlockPos pos, BlockState blockState) {
        // Ignores position and block state, playing the same sound at volume 0.2, pitch 0.6 on
        // every call.
        this.m_5496_(SoundEvents.f_12614_, 0.2F, 0.6F);
    }

    // Lower voice pitch than a regular zombie.
    @Override public float m_6100_() { return super.m_6100_() - 0.3F; }

    @Override protected float m_6121_() { return 1.3F; }
}
