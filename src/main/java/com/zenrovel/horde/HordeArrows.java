package com.zenrovel.horde;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.AcidGlob;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The horde's own projectiles.
 *
 * <ul>
 *   <li>Volley and archer projectiles pass through members of the horde.</li>
 *   <li>Volley arrows deal the configured damage, halved by a shield facing the shot.</li>
 *   <li>Archer arrows deal the configured damage, scaled by the share a shield let through.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class HordeArrows {

    private HordeArrows() {}

    /** Test counters: projectiles that passed through the horde, archer arrows fully blocked. */
    public static int skips, testArcherBlocked;

    /** The last archer arrow a shield met, recorded for {@link #onHurt} to read once in the same tick. */
    private static int blockedArrow = -1, blockedVictim = -1;
    private static long blockedTick = Long.MIN_VALUE;
    /** The share of the hit that came through, 0 when it was met whole. */
    private static float blockedLeft = 1f;

    /**
     * Whether this projectile was shot by the horde's volley or by an archer.
     * @param arrow The projectile.
     */
    private static boolean ours(Entity arrow) {
        return arrow.m_19880_().contains("SzVolley") || arrow.m_19880_().contains("SzArcher");
    }
	
	/**
	 * You fired it, so spare your own.
	 */
    @SubscribeEvent
    public static void onImpact(ProjectileImpactEvent event) {
        Projectile p = event.getProjectile();
        if (p.m_9236_().m_5776_() || !ours(p)) return;

        HitResult hit = event.getRayTraceResult();
        if (hit instanceof EntityHitResult ehr && HordeRules.horde(ehr.m_82443_())) {
            // Skipping keeps the projectile flying through the horde member, so it can still hit
            // what lies behind.
            event.setImpactResult(ProjectileImpactEvent.ImpactResult.SKIP_ENTITY);
            skips++;
			return;
        }
        if (p.m_19880_().contains("SzVolley") && (hit.m_6662_() == HitResult.Type.BLOCK || p instanceof AcidGlob)) {
            // Capped at 256 entries so the test list cannot grow without bound.
            if (Volley.testLandings.size() < 256) {
                Volley.testLandings.add(new Volley.Landing(hit.m_82450_(),
                        p.m_19749_() == null ? null : p.m_19749_().m_20148_()));
            }
        }
    }

	/**
	 * A shield blocks none of a volley arrow's damage.
	 * @param event The shield block event.
	 */
    @SubscribeEvent
    public static void onShieldBlock(ShieldBlockEvent event) {
        if (!(event.getDamageSource().m_7640_() instanceof AbstractArrow arrow)
                || !arrow.m_19880_().contains("SzVolley")
                || arrow.m_9236_().m_5776_()) return;
        // Setting the blocked amount to zero makes the shield stop none of the damage; onHurt
        // decides the final amount.
        event.setBlockedDamage(0);
    }

    /**
     * Records how much of an archer arrow's damage a shield let through, so {@link #onHurt} can scale
     * the arrow's damage by it.
     * @param event The shield block event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onArcherBlocked(ShieldBlockEvent event) {
        if (!(event.getDamageSource().m_7640_() instanceof AbstractArrow arrow)
                || !arrow.m_19880_().contains("SzArcher")
                || arrow.m_9236_().m_5776_()) return;
        float whole = event.getOriginalBlockedDamage();
        blockedArrow = arrow.m_19879_();
        blockedVictim = event.getEntity().m_19879_();
        blockedTick = arrow.m_9236_().m_46467_();
        // For example, 6 whole and 4.5 blocked leaves 0.25; no whole damage counts as fully met,
        // 0.
        blockedLeft = whole <= 0f ? 0f : Math.max(0f, 1f - event.getBlockedDamage() / whole);
        if (blockedLeft <= 0f) testArcherBlocked++;
    }

	/**
	 * Sets the damage of volley and archer arrows.
	 * @param event The hurt event.
	 */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onHurt(LivingHurtEvent event) {
        if (!(event.getSource().m_7640_() instanceof AbstractArrow arrow)
                || arrow.m_9236_().m_5776_()) return;
        if (arrow.m_19880_().contains("SzVolley")) {
            float amount = SZConfig.warriorVolleyDamage();
            // A shield facing the shot halves it.
			amount *= shieldFaces(event.getEntity(), arrow.m_20184_()) ? 0.5f : 1f;
			event.setAmount(amount);
            if (Volley.testHits.size() < 256) Volley.testHits.add(event.getAmount());

        } else if (arrow.m_19880_().contains("SzArcher")) {
	        // Scale by the share a shield let through, if one met this arrow this tick.
	        float scale = 1f;
	        // All three must match: the same arrow, the same victim and the same game tick, or the
	        // record is stale and ignored.
	        if (blockedArrow == arrow.m_19879_()
		            && blockedVictim == event.getEntity().m_19879_()
		            && blockedTick == arrow.m_9236_().m_46467_()) {
		           scale = blockedLeft;
		           // Consume the record so a later arrow does not inherit it.
		           blockedArrow = -1;
				}
		    // A hit already cancelled to zero, or a fully blocked arrow, keeps its amount rather
		    // than taking the configured damage.
		    if (event.getAmount() <= 0f || scale <= 0f) return;
		        event.setAmount(SZConfig.archerArrowDamage() * scale);
		}
    }

    /** Whether the victim is blocking and facing the shot. */
    public static boolean shieldFaces(LivingEntity victim, Vec3 motion) {
        if (!victim.m_21254_()) return false;
        Vec3 look = victim.m_20252_(1f);
        // The dot product of the horizontal look with the reversed motion is positive when the
        // victim looks toward where the shot came from; height is ignored.
        return look.f_82479_ * -motion.f_82479_ + look.f_82481_ * -motion.f_82481_ > 0;  // facing the shot, horizontally only
    }

}
