package com.zenrovel.nest;

import net.minecraft.world.level.Level;

/**
 * Nests run on the overworld's time of day.
 */
public final class NestClock {
    /** Nightfall: the night phase starts here. */
    public static final long DUSK = 13000L;
    /**
     * Lies inside the night phase, between DUSK and RECALL.
     */
    public static final long GRAVES = 13500L;
    /** The recall phase starts here; night ends. */
    public static final long RECALL = 21800L;
    /** The dawn phase starts here. */
    public static final long DAWN = 23000L;
    /** From here until dusk a gate that should be sealed may be force-sealed. */
    public static final long FORCE_SEAL = 23400L;

    /** Day segments on the game clock. */
    public enum Phase {
        /** Before dusk. */
        DAY,
        /** From dusk until recall. */
        NIGHT,
        /** From recall until dawn. */
        RECALL,
        /** From dawn to the end of the day. */
        DAWN
    }

    private NestClock() {
    }

    /** The overworld's time of day, whichever level asks. */
    public static long tod(Level level) {
        // Other dimensions follow the overworld's clock. Without a server, the level's own time is
        // used.
        var overworld = level.m_7654_() != null ? level.m_7654_().m_129783_() : level;
        // floorMod keeps the result in 0..23999 even when the day time is negative; for example,
        // -1000 becomes 23000.
        return Math.floorMod(overworld.m_46468_(), 24000L);
    }

    /** The segment a time of day falls in. */
    public static Phase phase(long tod) {
        // The checks run from latest to earliest, so each one only needs a lower bound.
        if (tod >= DAWN) return Phase.DAWN;
        if (tod >= RECALL) return Phase.RECALL;
        if (tod >= DUSK) return Phase.NIGHT;
        return Phase.DAY;
    }

    public static Phase phase(Level level) {
        return phase(tod(level));
    }

    /**
     * True for the same range that phase() reports as NIGHT.
     */
    public static boolean night(long tod) {
        return tod >= DUSK && tod < RECALL;
    }
}
