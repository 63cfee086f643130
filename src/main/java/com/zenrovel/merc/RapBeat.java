package com.zenrovel.merc;

import com.zenrovel.music.RapBeatScore;

/**
 * The beat a Blimey mercenary plays: the notes of {@link RapBeatScore} indexed by the step they sound on, over a
 * loop of 384 steps.
 */
public final class RapBeat {
    /** How far the beat carries. */
    public static final double HEAR = 16.0D;
    /** Volume of the beat. */
    public static final float VOLUME = 0.8F;

    /** Note indices of the score, bucketed by the step they sound on. */
    private static final int[][] AT = index();

    private RapBeat() {
    }

    /** Buckets the score by the step it sounds on, so a step reads off directly. */
    private static int[][] index() {
        // Assumes every TICK value lies in 0 to 383; anything outside throws while the class
        // initialises.
        int[] count = new int[384];
        for (int t : RapBeatScore.TICK) {
            count[t]++;
        }
        int[][] at = new int[count.length][];
        for (int s = 0; s < at.length; s++) {
            at[s] = new int[count[s]];
            // The counts are reset to zero and reused as fill cursors for the pass below.
            count[s] = 0;
        }
        for (int i = 0; i < RapBeatScore.TICK.length; i++) {
            int t = RapBeatScore.TICK[i];
            // Notes keep their score order within each step.
            at[t][count[t]++] = i;
        }
        return at;
    }

    /** Whether {@code merc} is playing: an awake, living Blimey able to act, with the banner flag set. */
    public static boolean on(Mercenary merc) {
        return merc.kind() == MercKind.BLIMEY && merc.m_6084_() && merc.canAct() && !merc.m_5803_()
            && merc.flag(Mercenary.FLAG_BANNER);
    }

    /** Which of the 384 steps {@code tick} lands on, counted from {@code start}. */
    public static int step(long tick, long start) {
        // floorMod keeps the step in 0 to 383 even when tick is before start.
        return (int) Math.floorMod(tick - start, 384L);
    }

    /** The note indices sounding on {@code step}; empty when the step is out of range. */
    public static int[] notesAt(int step) {
        // AT[step] returns the shared array, which callers must not modify.
        return step < 0 || step >= AT.length ? new int[0] : AT[step];
    }

}
