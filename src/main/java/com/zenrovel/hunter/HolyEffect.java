/*
 * Routes the holy effect to HolyWater.touch, on the server only. Each application picks the cloud
 * or the full configured damage, and passes the source's position as the point to flee from, or
 * the target's own position when there is no source.
 */
package com.zenrovel.hunter;

import com.zenrovel.SZConfig;

import javax.annotation.Nullable;

import net.minecraft.world.effect.InstantenousMobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class HolyEffect extends InstantenousMobEffect {
    public HolyEffect() {
        super(MobEffectCategory.HARMFUL, 0xDDEEFF);
    }

    @Override
    public void m_19461_(@Nullable Entity source, @Nullable Entity indirect,
                                        LivingEntity target, int amplifier, double health) {
        // Client copies return at once, so damage, fire and fright happen only on the server.
        if (target.m_9236_().f_46443_) return;
        // a share below 1 is treated as a touch from the lingering cloud
        boolean cloud = health < 1.0;
        HolyWater.touch(target, source, indirect,
                cloud ? SZConfig.huntersHolyWaterCloudDamage() : SZConfig.huntersHolyWaterDamage(),
                source != null ? source.m_20182_() : target.m_20182_(), cloud);
    }

    /** Applied directly, it acts as a full-strength touch. */
    @Override
    public void m_6742_(LivingEntity target, int amplifier) {
        m_19461_(null, null, target, amplifier, 1.0);
    }
}
