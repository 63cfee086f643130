/*
 * Caps how many crows may hold a seat against one player, queuing the rest. take is the entry
 * point: it prunes the player's seats, then seats a crow only if free seats outnumber the closer
 * crows that asked lately, leaving it queued otherwise. Both maps are static and shared by all
 * players; release and forget drop one crow everywhere, and a server stop empties them.
 */
package com.zenrovel.nest.crow;

import com.zenrovel.entity.CrowEntity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The per-player cap on diving crows. Free seats go to the nearest waiting crows; a seat whose crow
 * stays out of range for too long is dropped.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class CrowSlots {
    private CrowSlots() {}

    /**
     * Checked on the x and z offsets only: a crow within 24 blocks horizontally, a squared offset
     * of at most 576, counts as close whatever its height.
     */
    public static final double FAR = 24d;
    public static final int FAR_TICKS = 100;
    public static final int ASK_EVERY = 20;
    public static final int ASKED = 40;

    /**
     * In WAITING, since is the tick of the crow's latest ask; in HELD it is -1 while close, or the
     * tick the crow first left range.
     */
    private static final class Seat {
        final CrowEntity crow;
        long since; // -1 while close enough

        Seat(CrowEntity crow, long since) {
            this.crow = crow;
            this.since = since;
        }
    }

    private static final Map<UUID, Map<UUID, Seat>> HELD = new HashMap<>();
    private static final Map<UUID, Map<UUID, Seat>> WAITING = new HashMap<>();

    public static boolean take(ServerPlayer player, CrowEntity crow, int cap, long now) {
        // A cap of zero or less means no limit, so nothing is tracked.
        if (cap <= 0) return true;
        UUID uuid = player.m_20148_();
        prune(player, now);
        Map<UUID, Seat> held = HELD.computeIfAbsent(uuid, k -> new LinkedHashMap<>());
        if (held.containsKey(crow.m_20148_())) return true;
        Map<UUID, Seat> queue = WAITING.computeIfAbsent(uuid, k -> new LinkedHashMap<>());
        Seat asking = queue.get(crow.m_20148_());
        if (asking == null) queue.put(crow.m_20148_(), new Seat(crow, now));
        else asking.since = now;
        int free = cap - held.size();
        // A refused crow stays queued, so its later asks keep it in the contest.
        if (free <= 0) return false;
        double range = crow.m_20280_(player);
        int ahead = 0;
        for (Seat rival : queue.values()) {
            // Only rivals that asked within the last 40 ticks and have a strictly smaller m_20280_
            // value than this crow count as ahead.
            if (rival.crow != crow && now - rival.since <= ASKED
                    && rival.crow.m_20280_(player) < range) ahead++;
        }
        // Example: cap 3 with one seat held leaves free 2; two fresh, closer rivals make ahead 2
        // and this crow waits, while one such rival lets it in.
        if (ahead >= free) return false;
        queue.remove(crow.m_20148_());
        held.put(crow.m_20148_(), new Seat(crow, -1));
        return true;
    }

    /**
     * Reads without pruning, so a seat lost to range or death stays reported until the next take
     * or count for that player.
     */
    public static boolean holds(UUID player, UUID crow) {
        Map<UUID, Seat> held = HELD.get(player);
        return held != null && held.containsKey(crow);
    }

    public static int count(ServerPlayer player, long now) {
        prune(player, now);
        Map<UUID, Seat> held = HELD.get(player.m_20148_());
        return held == null ? 0 : held.size();
    }

    public static void release(UUID crow) {
        Iterator<Map<UUID, Seat>> helds = HELD.values().iterator();
        while (helds.hasNext()) {
            Map<UUID, Seat> held = helds.next();
            held.remove(crow);
            if (held.isEmpty()) helds.remove();
        }
        Iterator<Map<UUID, Seat>> queues = WAITING.values().iterator();
        while (queues.hasNext()) {
            Map<UUID, Seat> queue = queues.next();
            queue.remove(crow);
            if (queue.isEmpty()) queues.remove();
        }
    }

    public static void forget(UUID crow) { release(crow); }

    public static void clear() { HELD.clear(); WAITING.clear(); }

    private static void prune(ServerPlayer player, long now) {
        UUID uuid = player.m_20148_();
        Map<UUID, Seat> held = HELD.get(uuid);
        if (held != null) {
            Iterator<Seat> seats = held.values().iterator();
            while (seats.hasNext()) {
                Seat seat = seats.next();
                if (!good(seat.crow, player)) { seats.remove(); continue; }
                double dx = seat.crow.m_20185_() - player.m_20185_(), dz = seat.crow.m_20189_() - player.m_20189_();
                // Example: a crow first seen far at tick 500 gets since 500 and is unseated at
                // tick 600 unless it comes back within range first.
                if (dx * dx + dz * dz <= FAR * FAR) seat.since = -1;
                else if (seat.since < 0) seat.since = now;
                else if (now - seat.since >= FAR_TICKS) seats.remove();
            }
        }
        Map<UUID, Seat> queue = WAITING.get(uuid);
        // A queued crow that has not asked for more than 80 ticks is dropped.
        if (queue != null) queue.values().removeIf(s -> !good(s.crow, player) || now - s.since > ASKED * 2);
    }

    private static boolean good(CrowEntity crow, ServerPlayer player) {
        return crow.m_6084_() && !crow.m_213877_() && crow.job().dives()
                && (crow.job() == CrowJob.WILD || CrowBodies.isLive(crow))
                && crow.m_9236_() == player.m_9236_()
                && player.m_20148_().equals(crow.target());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) { clear(); }
}
