package com.zenrovel.hunter;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.CrowEntity;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.horde.Fallen;
import com.zenrovel.registry.ModEffects;
import com.zenrovel.registry.ModSounds;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * What holy water does: the splash that hurts, burns and frightens undead foes
 * in reach, and the lingering cloud that carries the holy effect.
 */
public final class HolyWater {

    public static final int COLOR = 0xDDEEFF;

    /** Seconds a hurt mob is set on fire, unless it is fire immune. */
    public static final int FIRE_SECONDS = 6;

    /** How long a touched mob stays frightened. */
    public static final int FRIGHT_TICKS = 40;

    /** Shorter fright for mutant zombies. */
    public static final int MUTANT_FRIGHT_TICKS = 20;

    /** Knock-down time for a crow when the configured stun time is not positive. */
    public static final int CROW_DOWN_TICKS = 60;

    public static final float CLOUD_RADIUS = 3.0F;
    public static final int CLOUD_WAIT = 10;

    /** Successful holy water hurts, for tests. */
    public static int testHurts;

    private HolyWater() {}

    public static boolean hurts(@Nullable Entity e) {
        // Foe test first, so the cast only runs on entities that rule accepts.
        return HunterRules.foe(e)
                && ((LivingEntity) e).m_6336_() == MobType.f_21641_
                // crows are undead, but holy water does not hurt them
                && !(e instanceof CrowEntity);
    }

    /**
     * The share of a hit's force at a given distance: full at the centre,
     * falling to half at the reach and staying half beyond it.
     */
    public static double share(double distance, double reach) {
        // Example: reach 4, distance 2 gives 0.75; distance 6 is clamped to 0.5.
        return 1.0 - 0.5 * Mth.m_14008_(distance / reach, 0, 1);
    }

    public static float splashDamage(LivingEntity e, Vec3 at) {
        // Distance is measured to the hitbox, so a mob the bottle lands inside takes full damage.
        return (float) (SZConfig.huntersHolyWaterDamage()
                * share(Math.sqrt(near(e.m_20191_(), at)), SZConfig.huntersHolyWaterRadius()));
    }

    /**
     * The splash: touches every living mob within the configured radius of
     * where the bottle broke.
     *
     * @return how many mobs it affected
     */
    public static int splash(ServerLevel level, Vec3 at, @Nullable Entity bottle,
                             @Nullable Entity owner) {
        double reach = SZConfig.huntersHolyWaterRadius();
        int hit = 0;
        for (LivingEntity e : level.m_6443_(LivingEntity.class,
                new AABB(at, at).m_82400_(reach),
                x -> x.m_6084_() && near(x.m_20191_(), at) <= reach * reach)) {
            if (touch(e, bottle, owner, splashDamage(e, at), at)) hit++;
        }
        // Plays the splash-potion break event with the holy colour.
        level.m_46796_(2007, BlockPos.m_274446_(at), COLOR);
        level.m_8767_(ParticleTypes.f_123769_, at.f_82479_, at.f_82480_ + 0.2, at.f_82481_,
                40, reach * 0.35, 0.3, reach * 0.35, 0.1);
        level.m_8767_(ParticleTypes.f_123810_, at.f_82479_, at.f_82480_ + 0.4, at.f_82481_,
                12, reach * 0.3, 0.4, reach * 0.3, 0.03);
        level.m_8767_(ParticleTypes.f_175830_, at.f_82479_, at.f_82480_ + 0.3, at.f_82481_,
                16, reach * 0.3, 0.3, reach * 0.3, 0.1);
        // The sizzle plays only if some mob was affected.
        if (hit > 0) {
            level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, ModSounds.HOLY_SIZZLE.get(),
                    SoundSource.PLAYERS, 1.0F, 0.9F + level.f_46441_.m_188501_() * 0.3F);
        }
        return hit;
    }

    /**
     * Spawns the lingering cloud that applies the holy effect, lasting the
     * configured number of seconds.
     */
    public static AreaEffectCloud cloud(ServerLevel level, Vec3 at, @Nullable Entity owner) {
        AreaEffectCloud cloud = new AreaEffectCloud(level, at.f_82479_, at.f_82480_, at.f_82481_);
        if (owner instanceof LivingEntity living) cloud.m_19718_(living);
        // Seconds become ticks; zero seconds gives a zero duration, and the radius step below then
        // divides by zero.
        int duration = SZConfig.huntersHolyWaterCloudSeconds() * 20;
        cloud.m_19712_(CLOUD_RADIUS);
        // No wait before it starts to apply, and CLOUD_WAIT ticks between applications.
        cloud.m_19732_(0);
        cloud.m_19740_(CLOUD_WAIT);
        cloud.m_19734_(duration);
        // shrinks by 2.5 blocks over its lifetime
        cloud.m_19738_(-2.5F / duration * 0.99F);
        cloud.m_19714_(COLOR);
        cloud.m_19716_(new MobEffectInstance(ModEffects.HOLY.get(), 1));
        level.m_7967_(cloud);
        level.m_46796_(2007, BlockPos.m_274446_(at), COLOR);
        level.m_8767_(ParticleTypes.f_123810_, at.f_82479_, at.f_82480_ + 0.4, at.f_82481_,
                10, 1.0, 0.3, 1.0, 0.02);
        return cloud;
    }

    /**
     * Applies holy water to one mob: crows are knocked down, fallen mobs
     * purified, and undead foes hurt, set on fire and frightened.
     * {@code cloud} only adds a quieter sizzle.
     *
     * @return whether holy water had an effect
     */
    public static boolean touch(LivingEntity target, @Nullable Entity direct,
                                @Nullable Entity owner, double damage, Vec3 from) {
        return touch(target, direct, owner, damage, from, false);
    }

    public static boolean touch(LivingEntity target, @Nullable Entity direct,
                                @Nullable Entity owner, double damage, Vec3 from, boolean cloud) {
        // Only live targets on the server; other calls report no effect.
        if (!(target.m_9236_() instanceof ServerLevel level) || !target.m_6084_()) return false;
        if (target instanceof CrowEntity crow) {
            // A non-positive configured stun falls back to CROW_DOWN_TICKS.
            int ticks = SZConfig.crowsShieldStunTicks();
            crow.knockDown(ticks > 0 ? ticks : CROW_DOWN_TICKS);
            level.m_8767_(ParticleTypes.f_123810_, crow.m_20185_(), crow.m_20186_() + 0.3, crow.m_20189_(),
                    3, 0.2, 0.2, 0.2, 0.02);
            return true;
        }
        // fallen mobs are purified instead of hurt
        if (Fallen.purify(target)) return true;
        if (!hurts(target)) return false;
        DamageSource source = direct != null
                ? level.m_269111_().m_269104_(direct, owner)
                : level.m_269111_().m_269425_();
        // lets Fallen tell this damage apart as holy
        Fallen.holy(true);
        // The flag is cleared in finally so a throwing hurt cannot leave later damage marked holy.
        try {
            if (target.m_6469_(source, (float) damage)) testHurts++;
        } finally {
            Fallen.holy(false);
        }
        // Fire and fright apply even when the hurt was blocked.
        if (!target.m_5825_()) target.m_20254_(FIRE_SECONDS);
        if (target instanceof Mob mob && mob.m_6084_()) {
            Fright.scare(mob, from, mob instanceof MutantZombie
                    ? MUTANT_FRIGHT_TICKS : FRIGHT_TICKS);
        }
        level.m_8767_(ParticleTypes.f_175830_,
                target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.6, target.m_20189_(),
                5, target.m_20205_() * 0.4, target.m_20206_() * 0.3, target.m_20205_() * 0.4, 0.05);
        if (cloud) {
            level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                    ModSounds.HOLY_SIZZLE.get(), SoundSource.PLAYERS, 0.5F, 1.1F);
        }
        return true;
    }

    /** Squared distance from a point to a box — zero inside it. */
    static double near(net.minecraft.world.phys.AABB box, Vec3 at) {
        // Clamping the point into the box gives the nearest box point per axis, so each delta is
        // zero inside.
        double dx = at.f_82479_ - Mth.m_14008_(at.f_82479_, box.f_82288_, box.f_82291_);
        double dy = at.f_82480_ - Mth.m_14008_(at.f_82480_, box.f_82289_, box.f_82292_);
        double dz = at.f_82481_ - Mth.m_14008_(at.f_82481_, box.f_82290_, box.f_82293_);
        return dx * dx + dy * dy + dz * dz;
    }
}
