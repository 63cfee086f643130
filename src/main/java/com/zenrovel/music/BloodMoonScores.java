package com.zenrovel.music;

/**
 * The note-block scores of the blood-moon tunes: parallel tables, one entry per tune. Each note
 * event is one packed int: the velocity (1..100) in the low 7 bits, then the note (0..24, a note
 * block's two octaves) in 5 bits, the instrument (an index into {@link #INSTRUMENTS}) in 4 bits,
 * and the tick within the loop above them, so a score sorted by value is sorted by tick.
 */
public final class BloodMoonScores {

    /** The tunes' ids. */
    public static final String[] IDS = {"march", "waltz", "assault", "night", "battle"};

    /** The tunable note-block instruments, by serialized name; an event's instrument indexes this. */
    public static final String[] INSTRUMENTS = {
            "harp", "basedrum", "snare", "hat", "bass", "flute", "bell", "guitar",
            "chime", "xylophone", "iron_xylophone", "cow_bell", "didgeridoo", "bit", "banjo", "pling"
    };

    /**
     * Each tune's note events, sorted by tick, the first on tick 0. The note data (393, 144, 500,
     * 251 and 436 events) is art that is not in this tree: the scores are blank placeholders.
     */
    public static final int[][] EVENTS = {{}, {}, {}, {}, {}};

    /** Each tune's loop length in game ticks; a whole number of bars. */
    public static final int[] LOOP_TICKS = {768, 432, 512, 1024, 512};

    /** Game ticks per sixteenth note: every event lies on this grid. */
    public static final int[] TICKS_PER_16TH = {6, 6, 4, 8, 4};

    /** Sixteenths in a bar: 16 for four-four, 12 for the waltz's three-four. */
    public static final int[] SIXTEENTHS_PER_BAR = {16, 12, 16, 16, 16};

    /** Each tune's level multiplier. */
    public static final float[] TUNE_GAIN = {0.7F, 1.0F, 0.3F, 0.95F, 0.34F};

    /** Loops played before the rest between sets. */
    public static final int[] LOOPS_PER_SET = {3, 5, 4, 2, 4};

    /** Arrays.hashCode of each tune's full score, recorded with it to show it is intact. */
    public static final int[] HASHES = {-1232233575, 20607897, -662430867, 1619054607, 303833849};

    /**
     * Bit layout: velocity 0..6, note 7..11, instrument 12..15, tick from 16 up.
     */
    private static final int NOTE_SHIFT = 7, INSTRUMENT_SHIFT = 12, TICK_SHIFT = 16;

    /**
     * Only tables and static helpers; never instantiated.
     */
    private BloodMoonScores() {}

    /**
     * Example: tick 96, instrument 3 (hat), note 12, velocity 80 pack to 96<<16 | 3<<12 | 12<<7 |
     * 80 = 6305360.
     */
    public static int tick(int event) {
        // The unsigned shift keeps a high tick from reading back negative.
        return event >>> TICK_SHIFT;
    }

    public static int instrument(int event) {
        return event >>> INSTRUMENT_SHIFT & 15;
    }

    public static int note(int event) {
        // Five bits allow 0..31, but a note block only plays 0..24.
        return event >>> NOTE_SHIFT & 31;
    }

    public static int velocity(int event) {
        return event & 127;
    }

    /** A note's pitch as a note block plays it: note 0 is 0.5, note 12 is 1.0, note 24 is 2.0. */
    public static float pitch(int note) {
        // Twelve notes double the pitch: note 18 gives 2^0.5, about 1.414.
        return (float) Math.pow(2.0D, (note - 12) / 12.0D);
    }
}
