package com.zenrovel.warrior;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.raid.RaidView;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Shield-carrying warriors bash players back, shove them off broken blocks or
 * ledges, and lose their shield for a while to an axe.
 */
public final class ShieldBash {
    /** Ticks the shield stays down after an axe disables it. */
    public static final int AXE_DOWN = 100;

    /**
     * Bash reach in blocks; compared squared, so 9.
     */
    public static final double REACH = 3;
    public static final double STRENGTH = 1;
    public static final int DROP = 3;

    public static int bashes;

    private ShieldBash() {}

    /**
     * Only real players not in creative count for parries and bashes.
     */
    public static boolean counted(@Nullable Entity entity) {
        return entity instanceof Player p && NestManager.isRealPlayer(p) && !p.m_7500_();
    }

    public static boolean shieldDown(Mob mob, long now) {
        ZombieMind mind = ZombieMind.get(mob);
        // False for a mob without a mind or warrior state, so such mobs always have a usable
        // shield.
        return mind != null && mind.warrior != null && now < mind.warrior.shieldDownUntil;
    }

    public static boolean ready(WarriorState state, long now) {
        return now - state.lastBash >= SZConfig.warriorBashCooldownTicks();
    }

    /** The mob's shield blocked a player's direct hit: an axe takes the shield down, anything else may be bashed back. */
    public static void onBlock(Mob mob, DamageSource source) {
        if (!(mob.m_9236_() instanceof ServerLevel level)) return;
        if (!(source.m_7639_() instanceof Player player)) return;
        // Direct hits only: a projectile's owner is the attacker but not the direct entity, so
        // arrows are never bashed back.
        if (source.m_7640_() != player) return;
        ZombieMind mind = ZombieMind.get(mob);
        if (mind == null) return;
        WarriorState state = WarriorState.of(mind);
        long now = level.m_46467_();
        // Axe check runs before the bash, so an axe hit never triggers a bash even when one is
        // ready.
        if (player.m_21205_().canDisableShield(mob.m_21211_(), mob, player)) {
            // The axe puts the shield down for a while.
            state.shieldDownUntil = now + AXE_DOWN;
            // Interrupts the raised shield so the mob stops blocking straight away.
            mob.m_5810_();
            level.m_6263_(null, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(),
                SoundEvents.f_12347_, mob.m_5720_(), 0.8F, 0.8F + level.f_46441_.m_188501_() * 0.4F);
            return;
        }
        // Only bash back within reach and off cooldown.
        if (mob.m_20280_(player) <= REACH * REACH && ready(state, now)) {
            bash(level, mob, state, player, now);
        }
    }

    /** Bashes the nearest player in reach and in sight when they stand on a broken block or near a ledge. */
    public static boolean shove(ServerLevel level, Mob mob, WarriorState state,
                                @Nullable RaidView view, long now) {
        if (!ready(state, now)) return false;
        Player nearest = level.m_5788_(mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), REACH,
            ShieldBash::counted);
        // Requires line of sight, so players behind walls within reach are ignored.
        if (nearest == null || !mob.m_21574_().m_148306_(nearest)) return false;
        BlockPos at = nearest.m_20183_();
        // Standing on or in a broken block counts as well as a ledge behind the player.
        if (view != null && (view.brokenAt(at) || view.brokenAt(at.m_7494_())) || ledge(level, mob, nearest)) {
            bash(level, mob, state, nearest, now);
            return true;
        }
        return false;
    }

    public static void bash(ServerLevel level, Mob mob, WarriorState state, Player player, long now) {
        state.lastBash = now;
        bashes++;
        // Knockback direction is given from the player toward the mob, which the call turns into a
        // push away from it.
        player.m_147240_(STRENGTH, mob.m_20185_() - player.m_20185_(), mob.m_20189_() - player.m_20189_());
        // Make sure the knockback reaches the client.
        player.f_19864_ = true;
        // Clears the player's accumulated fall distance before the knockback.
        player.m_36334_();
        mob.m_6674_(InteractionHand.OFF_HAND);
        level.m_6263_(null, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), SoundEvents.f_12346_,
            mob.m_5720_(), 1, 0.8F + level.f_46441_.m_188501_() * 0.4F);
        level.m_6263_(null, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), SoundEvents.f_12599_,
            mob.m_5720_(), 0.5F, 1.3F);
    }

    /** True when a column just behind the player, away from the mob, has DROP empty blocks below it. */
    static boolean ledge(ServerLevel level, Mob mob, Player player) {
        double dx = player.m_20185_() - mob.m_20185_();
        double dz = player.m_20189_() - mob.m_20189_();
        double len = Math.sqrt(dx * dx + dz * dz);
        // Player on the mob's own column has no "behind", so no ledge.
        if (len < 1.0E-3) return false;
        BlockPos last = null;
        for (double step : new double[]{1.0, 1.5}) {
            // Sample one and one and a half blocks behind the player.
            BlockPos centre = BlockPos.m_274561_(
                player.m_20185_() + dx / len * step, player.m_20186_() + 0.01,
                player.m_20189_() + dz / len * step);
            // Both samples can round into the same block; it is checked once.
            if (centre.equals(last)) continue;
            last = centre;
            if (drop(level, centre)) return true;
        }
        return false;
    }

    private static boolean drop(ServerLevel level, BlockPos centre) {
        for (int down = 1; down <= DROP; down++) {
            BlockPos at = centre.m_6625_(down);
            BlockState state = NestAccess.state(level, at);
            // A missing state counts as solid ground, so unloaded or unknown blocks never make a
            // ledge.
            if (state == null || !state.m_60812_(level, at).m_83281_()) return false;
        }
        return true;
    }
}
