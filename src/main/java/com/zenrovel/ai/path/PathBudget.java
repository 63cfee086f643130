package com.zenrovel.ai.path;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

/**
 * Rations path searches per tick and per dimension. A turn that is refused queues up: each tick
 * lets in the oldest waiting quarter of the queue (at least the base share), so a crowd called
 * at once spreads over a few ticks and nobody waits long.
 */
public final class PathBudget {
    /** Zombies walking to what they heard. */
    public static final PathBudget INVESTIGATE = new PathBudget(12);
    /** Nest members on their errands. */
    public static final PathBudget NEST = new PathBudget(8);

    /** Overrides the base share per tick while not -1. */
    public int testPerTick = -1;

    private final int perTick;
    private final Map<ResourceKey<Level>, Line> lines = new HashMap<>();

    /** One dimension's queue: tickets issued, the front let in so far, and this tick's share. */
    private static final class Line {
        /**
         * Starts below any real tick so the first call for a dimension always rolls the line on to
         * the current tick.
         */
        long tick = Long.MIN_VALUE;
        long issued;
        long front;
        int limit;
        int granted;
    }

    public PathBudget(int perTick) {
        this.perTick = perTick;
    }

    /** The line of the dimension, moved on to this tick. */
    private Line line(ResourceKey<Level> dimension, long tick) {
        Line line = lines.computeIfAbsent(dimension, k -> new Line());
        if (line.tick != tick) {
            line.tick = tick;
            line.granted = 0;
            // A quarter of those waiting, rounded up, but never below the base share.
            long waiting = line.issued - line.front;
            // Worked example: with a base of 12 and 80 waiting, (80 + 3) / 4 = 20 are let in; with
            // 20 waiting, 23 / 4 = 5, so the base 12 applies.
            line.limit = (int) Math.max(testPerTick >= 0 ? testPerTick : perTick, (waiting + 3) / 4);
            // The front moves by the whole share at once but never past the last ticket issued.
            line.front = Math.min(line.issued, line.front + line.limit);
        }
        return line;
    }

    /** A search right now, if this tick's share is not used up; nothing is queued. */
    public boolean tryAcquire(Level level) {
        Line line = line(level.m_46472_(), level.m_46467_());
        // This ignores the queue, so a plain acquire can take share that queued turns were
        // counting on.
        if (line.granted >= line.limit) {
            return false;
        }
        line.granted++;
        return true;
    }

    /** One asker's place in a budget's line. */
    public static final class Turn {
        private long ticket = -1;
        private Object line;

        public int ask(PathBudget budget, Level level, RandomSource random) {
            return ask(budget, level.m_46472_(), level.m_46467_(), random);
        }

        /** 0 when the search may run now, else the ticks to wait before asking again. */
        public int ask(PathBudget budget, ResourceKey<Level> dimension, long tick, RandomSource random) {
            Line line = budget.line(dimension, tick);
            // Compared by identity; after a reset the stored line is null and so never matches.
            if (line != this.line) {
                // a ticket is only good in the line that issued it
                ticket = -1;
            }
            // Newcomers go straight through only while nobody is queued ahead of them.
            if (ticket < 0 ? line.issued == line.front && line.granted < line.limit : ticket < line.front) {
                // A ticket the front has passed goes through without checking the share, since the
                // front only moved by the share.
                line.granted++;
                ticket = -1;
                return 0;
            }
            if (ticket < 0) {
                ticket = line.issued++;
                this.line = line;
            }
            // Ask again somewhere before the front reaches the ticket; early is only a wasted ask.
            long ticks = (ticket - line.front) / Math.max(1, line.limit);
            return 1 + (ticks > 0 ? random.m_188503_((int) Math.min(8, ticks) + 1) : 0);
        }

        /** Whether this turn stands in a line. */
        public boolean waiting() {
            return ticket >= 0;
        }

        /** Leaves the line; the next ask starts afresh. */
        public void reset() {
            ticket = -1;
            line = null;
        }
    }
}
