/*
 * Listens for projectile impacts at low priority and, on the server only, lets a NetheriteBallista
 * shield its rider. The arrow must not be a BallistaBolt and must hit an entity whose vehicle is a
 * living NetheriteBallista. When that ballista's shields check accepts the arrow's velocity, the
 * entity hit is skipped and the arrow is bounced back with a sound and particles.
 */
package com.zenrovel.hunter;

import com.zenrovel.registry.ModSounds;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Deflects arrows that hit an entity riding a netherite ballista, when the ballista shields
 * the arrow's direction. Ballista bolts pass through.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class BallistaShield {
    private BallistaShield() {}

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onImpact(ProjectileImpactEvent event) {
        if (!(event.getProjectile() instanceof AbstractArrow arrow)
                || arrow instanceof BallistaBolt
                || !(arrow.m_9236_() instanceof ServerLevel level)) return;
        if (!(event.getRayTraceResult() instanceof EntityHitResult hit)
                || !(hit.m_82443_().m_20202_() instanceof NetheriteBallista ballista)) return;
        if (!ballista.m_6084_() || !ballista.shields(arrow.m_20184_())) return;

        // Deflect: turn the arrow around, losing most of its speed, and let it continue.
        event.setImpactResult(ProjectileImpactEvent.ImpactResult.SKIP_ENTITY);
        // Reverses velocity at a tenth of its size, so (2, 0, 0) becomes (-0.2, 0, 0).
        arrow.m_20256_(arrow.m_20184_().m_82490_(-0.1));
        arrow.m_146922_(arrow.m_146908_() + 180.0f);
        // Turning the previous yaw by the same amount stops the arrow being drawn sweeping through
        // a half turn on the next frame.
        arrow.f_19859_ += 180.0f;

        Vec3 at = arrow.m_20182_();
        // Pitch varies randomly between 0.9 and 1.1.
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                ModSounds.BALLISTA_DEFLECT.get(), SoundSource.PLAYERS, 1.0f,
                0.9f + level.f_46441_.m_188501_() * 0.2f);
        level.m_8767_(ParticleTypes.f_123797_, at.f_82479_, at.f_82480_, at.f_82481_,
                8, 0.1, 0.1, 0.1, 0.3);
        // Counts each deflection in a static field on NetheriteBallista.
        NetheriteBallista.testDeflected++;
    }
}
