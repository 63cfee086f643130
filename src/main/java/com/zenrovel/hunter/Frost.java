package com.zenrovel.hunter;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.registry.ModSounds;

import java.util.function.Predicate;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Frost bursts: freezes foes around an impact point.
 */
public final class Frost {

    /**
     * Not read here; burst uses only the radius.
     */
    public static final float HIT_SHARE = 0.5F;
    public static final double RADIUS = 3.0;

    /** How long a freeze holds a mutant zombie, whatever the configured length. */
    public static final int MUTANT_TICKS = 20;

    private Frost() {}

    /**
     * Freezes every living foe within {@link #RADIUS} of the impact point and
     * plays the shatter effects there.
     *
     * @return how many livings the impact froze
     */
    public static int burst(ServerLevel level, Vec3 at, Predicate<Entity> foe) {
        // Read once so every mob in one burst gets the same length.
        int ticks = SZConfig.huntersFrostTicks();
        int frozen = 0;
        // The box is padded one block past the radius and the exact test is the distance to each
        // hitbox, so large mobs whose centre lies outside still count.
        for (LivingEntity e : level.m_6443_(LivingEntity.class,
                new AABB(at, at).m_82400_(RADIUS + 1.0), e -> e.m_6084_() && foe.test(e)
                        && e.m_20191_().m_272282_(at) <= RADIUS * RADIUS)) {
            // Immune mobs are skipped silently and are not counted or sparkled.
            if (!freeze(e, ticks)) continue;
            frozen++;
            level.m_8767_(ParticleTypes.f_175821_,
                    e.m_20185_(), e.m_20186_() + e.m_20206_() * 0.6, e.m_20189_(),
                    8, e.m_20205_() * 0.4, e.m_20206_() * 0.3, e.m_20205_() * 0.4, 0.02);
        }
        // Impact particles and sound play even when nothing was frozen.
        level.m_8767_(ParticleTypes.f_175821_,
                at.f_82479_, at.f_82480_, at.f_82481_, 40, 1.2, 0.6, 1.2, 0.05);
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50568_.m_49966_()),
                at.f_82479_, at.f_82480_, at.f_82481_, 24, 0.4, 0.3, 0.4, 0.15);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, ModSounds.FROST_SHATTER.get(), SoundSource.PLAYERS,
                1.2F, 0.9F + level.f_46441_.m_188501_() * 0.2F);
        return frozen;
    }

    /**
     * Freezes and slows one living, puts out its fire and removes soul burn.
     * Freeze-immune types are skipped; mutants get a short freeze.
     *
     * @return whether the freeze took
     */
    public static boolean freeze(LivingEntity e, int ticks) {
        // Types in the freeze-immune tag are never frozen or slowed.
        if (e.m_6095_().m_204039_(EntityTypeTags.f_144294_)) return false;
        int t = e instanceof MutantZombie ? MUTANT_TICKS : ticks;
        // Frozen time only grows: a longer existing freeze is kept, otherwise it is raised by
        // twice the length, e.g. 20 ticks for a 10-tick freeze.
        e.m_146917_(Math.max(e.m_146888_(), e.m_146891_() + 2 * t));
        // Amplifier 4 is level five of the effect, for the same ticks as the freeze.
        e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, t, 4, false, true, true));
        e.m_20095_();
        // Frost and soul burn don't coexist; freezing ends the burn.
        SoulBurn.remove(e);
        return true;
    }
}
