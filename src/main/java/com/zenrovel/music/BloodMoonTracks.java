package com.zenrovel.music;

/** The streamed blood-moon tracks. */
public final class BloodMoonTracks {

    /** The tracks' resource ids. */
    public static final String[] IDS = {"song_night", "song_more", "song_another", "song_moon", "song_fight"};

    /** Each track's length in game ticks. */
    public static final int[] LENGTH_TICKS = {2356, 3190, 2542, 6000, 3286};

    /** Each track's level multiplier. */
    public static final float[] GAIN = {1f, 1f, 1f, 1f, 1f};

    /**
     * Static tables only. IDS, LENGTH_TICKS and GAIN are parallel and must have the same length.
     */
    private BloodMoonTracks() {
    }
}
