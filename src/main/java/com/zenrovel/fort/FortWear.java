package com.zenrovel.fort;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * The exact hit counts of worn fort blocks (stakes and wall shields). The block state shows only
 * the wear stage, 0 to 3; the count behind it lives here while the server runs. A block without
 * a count (after a restart, say) is taken to have the least hits that give its stage.
 */
public final class FortWear {

    /** Per level, held weakly: packed position to hits. */
    private static final Map<Level, Long2IntOpenHashMap> HITS = new WeakHashMap<>();

    private FortWear() {}

    /**
     * The stage shown for {@code hits} out of {@code max}, by quarters: with 8 allowed hits, 0-1
     * is stage 0, 2-3 stage 1, 4-5 stage 2 and 6 or more stage 3. A max below 1 counts as 1.
     */
    public static int stage(int hits, int max) {
        // Worked example: 5 hits of 8 is 20 / 8 = 2. With a max of 0 or less, any hit at all shows
        // stage 3.
        return Math.min(3, hits * 4 / Math.max(1, max));
    }

    /** The stored count at {@code pos}, or the least count that shows {@code shownStage}. */
    public static int hits(Level level, BlockPos pos, int shownStage, int max) {
        Long2IntOpenHashMap hits = HITS.get(level);
        if (hits != null && hits.containsKey(pos.m_121878_())) return hits.get(pos.m_121878_());
        // The smallest h with h*4/max >= stage, e.g. stage 1 of 8 gives 2.
        return (shownStage * Math.max(1, max) + 3) / 4;
    }

    /** Adds {@code n} hits to the count, seeded from the stage if none is stored; returns the new count. */
    public static int add(Level level, BlockPos pos, int shownStage, int max, int n) {
        // A negative n takes hits away, and the count never drops below 0.
        int count = Math.max(0, hits(level, pos, shownStage, max) + n);
        set(level, pos, count);
        return count;
    }

    /** Stores the count; negative counts become 0. */
    public static void set(Level level, BlockPos pos, int hits) {
        // The level's map is made on first store.
        HITS.computeIfAbsent(level, l -> new Long2IntOpenHashMap()).put(pos.m_121878_(), Math.max(0, hits));
    }

    /** The block at {@code pos} is gone, and its count with it. */
    public static void forget(Level level, BlockPos pos) {
        Long2IntOpenHashMap hits = HITS.get(level);
        if (hits != null) hits.remove(pos.m_121878_());
    }

    /** For the tests: forgets every count. */
    public static void clear() {
        // Drops every level's counts at once, not just one level's.
        HITS.clear();
    }
}
