/*
 * Sends crows at players during blood moon waves and recalls them. wave and the periodic tick try
 * to serve each player once per moon and wave, keyed in the static SERVED map. tick also sends
 * away MOON crows whose target has not been seen lately. dawn and server start or stop clear the
 * map.
 */
package com.zenrovel.event;

import com.zenrovel.entity.CrowEntity;
import com.zenrovel.nest.crow.CrowBodies;
import com.zenrovel.nest.crow.CrowDirector;
import com.zenrovel.nest.crow.CrowJob;
import com.zenrovel.nest.crow.CrowScare;
import com.zenrovel.nest.crow.CrowSettings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "zenrovel")
public final class CrowWatch {

    public static final int FROM_WAVE = 2;

    /**
     * Tick interval between retries and crow checks.
     */
    public static final int EVERY = 100;

    /**
     * A MOON crow leaves once this many ticks pass since its target was last seen or since the
     * crow took the job, whichever is later.
     */
    public static final int CIRCLE_TICKS = 600;

    /**
     * Maps a player to the moonDay × 1000 + wave key last served, so each wave sends crows once.
     */
    private static final Map<UUID, Long> SERVED = new HashMap<>();

    private CrowWatch() {
    }

    public static void clear() {
        SERVED.clear();
    }

    public static void wave(ServerLevel level, BloodMoonData data,
                            List<ServerPlayer> players, int wave) {
        CrowSettings s = CrowSettings.get();
        if (!on(level, s) || wave < FROM_WAVE) {
            return;
        }
        for (ServerPlayer player : players) {
            call(level, data, player, wave, s);
        }
    }

    public static void tick(ServerLevel level, BloodMoonData data,
                            List<ServerPlayer> players, long now) {
        CrowSettings s = CrowSettings.get();
        // The enabled check comes before on, so release sweeps still run with the blood moon or
        // dive settings off.
        if (!s.enabled() || now % EVERY != 0) {
            return;
        }
        if (on(level, s) && data.wave >= FROM_WAVE) {
            for (ServerPlayer player : players) {
                call(level, data, player, data.wave, s);
            }
        }
        for (CrowEntity crow : CrowBodies.bodiesOf(0, -1)) {
            if (crow.job() != CrowJob.MOON) {
                continue;
            }

            UUID target = crow.target();
            ServerPlayer player = target != null
                    && crow.m_9236_().m_46003_(target) instanceof ServerPlayer p ? p : null;
            // A crow stays only while its target resolves in its level, passes the three
            // player-state checks, and was seen within CIRCLE_TICKS.
            if (player != null && player.m_6084_() && !player.m_5833_() && !player.m_7500_()
                    && now - Math.max(seen(player, s), crow.jobSince()) < CIRCLE_TICKS) {
                continue;
            }
            crow.setJob(CrowJob.LEAVE);
        }
    }

    public static void dawn(ServerLevel level) {
        SERVED.clear();
        for (CrowEntity crow : CrowBodies.bodiesOf(0, -1)) {
            if (crow.job() == CrowJob.MOON) {
                crow.setJob(CrowJob.LEAVE);
            }
        }
    }

    private static void call(ServerLevel level, BloodMoonData data, ServerPlayer player, int wave,
                             CrowSettings s) {
        // Day 4, wave 3 gives 4003; this assumes fewer than 1000 waves per moon.
        long key = data.moonDay * 1000L + wave;
        Long had = SERVED.get(player.m_20148_());
        // Skips players already served this wave and players whose level is not this one.
        if ((had != null && had == key) || player.m_9236_() != level) {
            return;
        }
        boolean tower = TowerWatch.outOfReach(player);
        if (!tower && !(s.hunt() && TowerWatch.inTheOpen(level, player))) {
            return;
        }
        if (CrowScare.scaredAt(level, player.m_20182_()) != null) {
            return;
        }

        // Moon 3 with moonMax 6 wants 4 crows; a player who is only in the open, not out of reach,
        // gets half, but never fewer than 1 unless want is 0.
        int want = Math.min(1 + data.moonNumber(), s.moonMax());
        if (!tower) {
            want = want > 0 ? Math.max(1, want / 2) : 0;
        }
        int made = 0;
        Vec3 at = want > 0
                ? CrowDirector.moonArrival(level, player.m_20182_(), level.f_46441_, s) : null;
        // Each crow spawns at the arrival point offset by its index, and spawning stops at the
        // first failure.
        for (int i = 0; at != null && i < want
                && CrowBodies.spawn(level, at.m_82520_(0.0, i, 0.0),
                        CrowJob.MOON, 0, 0, player.m_20148_()) != null; i++) {
            made++;
        }
        // Recorded only when a crow spawned, so a failed attempt is retried on a later tick.
        if (made > 0) {
            SERVED.put(player.m_20148_(), key);
        }
    }

    private static long seen(ServerPlayer player, CrowSettings s) {
        // With hunt on, being exposed counts as being seen as well as the tower hold.
        return s.hunt()
                ? Math.max(TowerWatch.lastHeld(player), TowerWatch.lastExposed(player))
                : TowerWatch.lastHeld(player);
    }

    private static boolean on(ServerLevel level, CrowSettings s) {
        return s.enabled() && s.bloodMoon() && s.dive()
                && level.m_46791_() != Difficulty.PEACEFUL;
    }

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        clear();
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        clear();
    }
}
