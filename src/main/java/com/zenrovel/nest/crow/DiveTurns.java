/*
 * Grants one diving turn per player at a time and makes each crow rest between dives. claim hands
 * out the turn, which lapses after 60 ticks unless release ends it sooner; either way a 40-tick
 * gap follows before the next diver. A successful claim and started both restart a crow's rest.
 */
package com.zenrovel.nest.crow;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Who may dive at a player right now. One crow per player at a time, and a crow must rest before its
 * next dive.
 */
public final class DiveTurns {
    private DiveTurns() {}

    public static final int DIVE_GAP = 40;
    public static final int CROW_EVERY = 100;
    public static final int TIMEOUT = 60;

    private static final class Turn {
        @Nullable UUID diver;
        long claimedAt;
        /**
         * Starts at the minimum so a player's first claim is never held back by the gap.
         */
        long nextAt = Long.MIN_VALUE;
    }

    private static final Map<UUID, Turn> TURNS = new HashMap<>();
    private static final Map<UUID, Long> LAST = new HashMap<>();

    public static boolean claim(UUID player, UUID crow, long now) {
        Turn turn = TURNS.computeIfAbsent(player, k -> new Turn());
        if (turn.diver != null && now - turn.claimedAt < TIMEOUT) {
            return turn.diver.equals(crow);
        }
        if (turn.diver != null) {
            // Example: a turn claimed at tick 1000 and never released lapses at 1060, and nobody
            // may claim before 1100.
            turn.nextAt = Math.max(turn.nextAt, turn.claimedAt + TIMEOUT + DIVE_GAP);
            turn.diver = null;
        }
        Long last = LAST.get(crow);
        // A crow whose last claim or start was at tick 1000 may claim again from 1100 on.
        if (now < turn.nextAt || (last != null && now - last < CROW_EVERY)) return false;
        turn.diver = crow;
        turn.claimedAt = now;
        LAST.put(crow, now);
        return true;
    }

    public static void started(UUID crow, long now) {
        LAST.put(crow, now);
    }

    public static void release(UUID crow, long now) {
        for (Turn turn : TURNS.values()) {
            if (crow.equals(turn.diver)) {
                turn.diver = null;
                turn.nextAt = now + DIVE_GAP;
            }
        }
    }

    @Nullable
    public static UUID holder(UUID player, long now) {
        Turn turn = TURNS.get(player);
        return turn != null && turn.diver != null && now - turn.claimedAt < TIMEOUT
                ? turn.diver : null;
    }

    public static void forget(UUID crow, long now) {
        release(crow, now);
        LAST.remove(crow);
    }

    public static void clear() {
        TURNS.clear();
        LAST.clear();
    }
}
