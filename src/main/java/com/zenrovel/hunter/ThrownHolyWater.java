/*
 * Throwable holy-water bottle that bursts when it hits something. On a server level, a lingering
 * item leaves a HolyWater cloud at the projectile's own position, and any other item splashes at
 * the hit location. In both cases WatchFireBlock is then told about a splash at the hit location,
 * and the projectile is removed with m_146870_. While the level's f_46443_ flag is set, the bottle
 * emits trail particles every other tick.
 */
package com.zenrovel.hunter;

import com.zenrovel.fort.block.WatchFireBlock;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModItems;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

/** Bursts on whatever it hits, or leaves a lingering cloud if it is the lingering kind. */
public class ThrownHolyWater extends ThrowableItemProjectile {

    public ThrownHolyWater(EntityType<? extends ThrownHolyWater> type, Level level) {
        super(type, level);
    }

    public ThrownHolyWater(Level level, LivingEntity thrower) {
        super(ModEntities.HOLY_WATER_BOTTLE.get(), thrower, level);
    }

    public ThrownHolyWater(Level level, double x, double y, double z) {
        super(ModEntities.HOLY_WATER_BOTTLE.get(), x, y, z, level);
    }

    @Override
    protected Item m_7881_() {
        // Item used when none was set on the projectile; lingering() is true only if the carried
        // stack is the lingering holy water.
        return ModItems.SPLASH_HOLY_WATER.get();
    }

    @Override
    protected float m_7139_() {
        return 0.05f;
    }

    public boolean lingering() {
        return m_7846_().m_150930_(ModItems.LINGERING_HOLY_WATER.get());
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Only runs when the level's f_46443_ flag is set, on even tick counts, so the trail
        // appears every other tick.
        if (m_9236_().f_46443_ && m_6084_() && this.f_19797_ % 2 == 0) {
            m_9236_().m_7106_(ParticleTypes.f_123810_, m_20185_(), m_20186_() + 0.1, m_20189_(), 0.0, 0.0, 0.0);
        }
    }

    @Override
    protected void m_6532_(HitResult hit) {
        super.m_6532_(hit);
        // The superclass hit handling always runs first. The bursts below only happen on a
        // ServerLevel while the projectile still passes m_6084_.
        if (!(m_9236_() instanceof ServerLevel level) || !m_6084_()) return;

        if (lingering()) {
            HolyWater.cloud(level, m_20182_(), m_19749_());
        } else {
            HolyWater.splash(level, hit.m_82450_(), this, m_19749_());
        }
        WatchFireBlock.splashed(level, hit.m_82450_());
        m_146870_();
    }
}
