package com.zenrovel.entity.goal;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.GrieferZombie;
import com.zenrovel.horde.Emerge;
import com.zenrovel.nest.raid.RaidRules;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/** The griefer's tricks: a smoke bomb when a player comes close while it carries loot, and
 * fire bottles thrown at a visible player at medium range. Not while AI-less or emerging. */
public class GrieferTricksGoal extends Goal {
    /**
     * Minimum ticks between fire bottles.
     */
    private static final int BOTTLE_TICKS = 200;
    /**
     * Closer than 4 blocks no bottle is thrown, so the flames do not land at the griefer's own
     * feet.
     */
    private static final double BOTTLE_MIN = 4.0;
    private static final double BOTTLE_MAX = 12.0;
    private static final double SMOKE_RANGE = 6.0;

    private final GrieferZombie griefer;
    private long nextBottle;

    public GrieferTricksGoal(GrieferZombie griefer) {
        this.griefer = griefer;
    }

    @Override
    public boolean m_8036_() {
        // Runs the whole time unless the mob has no AI or is emerging; tick checks timers and
        // targets.
        return !griefer.m_21525_() && !Emerge.emerging(griefer);
    }

    @Override
    public boolean m_8045_() {
        return m_8036_();
    }

    @Override
    public void m_8037_() {
        long now = griefer.m_9236_().m_46467_();
        // smoke bomb first: a player close by while we carry loot
        if (SZConfig.GRIEFER_SMOKE_BOMBS.get() && griefer.hasLoot() && now >= griefer.nextSmoke) {
            Player chaser = griefer.m_9236_().m_45946_(TargetingConditions.m_148352_().m_26883_(SMOKE_RANGE), griefer);
            if (chaser != null) {
                griefer.throwSmokeBomb();
                // Smoke bombs are spaced at least 400 ticks apart; the timer is held on the
                // griefer.
                griefer.nextSmoke = now + 400L;
                // no fire bottle right after the smoke bomb
                nextBottle = Math.max(nextBottle, now + 40L);
                return;
            }
        }
        // fire bottles: not in water and not by raiders
        if (SZConfig.GRIEFER_FIRE_BOTTLES.get() && now >= nextBottle && !griefer.m_20069_() && !RaidRules.raider(griefer)) {
            LivingEntity victim = bottleTarget();
            if (victim != null) {
                griefer.throwFireBottle(victim);
                nextBottle = now + BOTTLE_TICKS;
            }
        }
    }

    /** The current player target, or else the nearest player; only if within bottle range and visible. */
    @Nullable
    private LivingEntity bottleTarget() {
        LivingEntity target = griefer.m_5448_();
        // A target that is not a living survival player is replaced with the nearest targetable
        // player within bottle range.
        if (!(target instanceof Player player) || !player.m_6084_() || player.m_7500_() || player.m_5833_()) {
            target = griefer.m_9236_().m_45946_(TargetingConditions.m_148352_().m_26883_(BOTTLE_MAX), griefer);
        }
        if (target == null) return null;
        double dist = griefer.m_20270_(target);
        // The throw also needs a line of sight, using the sensing cache for this tick.
        return dist >= BOTTLE_MIN && dist <= BOTTLE_MAX && griefer.m_21574_().m_148306_(target) ? target : null;
    }
}
