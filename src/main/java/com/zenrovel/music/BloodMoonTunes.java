package com.zenrovel.music;

/**
 * The blood-moon tune library and its rotation: every score tune first, then the streamed tracks.
 */
public final class BloodMoonTunes {

    /** The order tunes play in across successive blood moons. */
    public static final int[] ROTATION = {0, 5, 1, 6, 2, 7, 3, 8, 4, 9};

    /**
     * Static helpers only. Raw tune numbers 0..COUNT-1 cover the score tunes first, then the
     * tracks.
     */
    private BloodMoonTunes() {}

    /** The whole library: every score tune followed by every track. */
    public static final int COUNT = BloodMoonScores.IDS.length + BloodMoonTracks.IDS.length;

    /** The setting value that follows the rotation (anything else names a tune by its resource id). */
    public static final String AUTO = "auto";

    /** The tune the rotation plays for the blood moon on {@code moonDay}. */
    public static int forMoon(long moonDay, int firstDay, int everyNights) {
        return ROTATION[turn(moonDay, firstDay, everyNights)];
    }

    /** The rotation index for the blood moon on {@code moonDay}, counting a moon every {@code everyNights} days
     * from {@code firstDay} (floored for days before it). */
    public static int turn(long moonDay, int firstDay, int everyNights) {
        // Math.max stops a zero or negative spacing from dividing by zero. Example: moonDay 17,
        // firstDay 7, every 5 nights gives n = 2.
        long n = Math.floorDiv(moonDay - firstDay, Math.max(1, everyNights));
        // floorMod keeps the index in range for days before firstDay, where n is negative.
        return (int) Math.floorMod(n, (long) ROTATION.length);
    }

    /** The tune at a rotation index, wrapped into range. */
    public static int byTurn(int turn) {
        return ROTATION[Math.floorMod(turn, ROTATION.length)];
    }

    /** Whether a raw tune is a streamed track rather than a score tune. */
    public static boolean isTrack(int raw) {
        // Expects a raw tune already wrapped into 0..COUNT-1; a negative value counts as a score
        // tune.
        return raw >= BloodMoonScores.IDS.length;
    }

    /** A raw tune's track index (valid only when isTrack). */
    public static int track(int raw) {
        return raw - BloodMoonScores.IDS.length;
    }

    /** The resource id of a raw tune, wrapped into range. */
    public static String id(int raw) {
        int t = Math.floorMod(raw, COUNT);
        return isTrack(t) ? BloodMoonTracks.IDS[track(t)] : BloodMoonScores.IDS[t];
    }

    /** The raw tune an id names, or -1 when no tune has that id. */
    public static int byId(String id) {
        for (int raw = 0; raw < COUNT; raw++) {
            // Linear scan over the whole library. If two tunes shared an id, the lowest raw number
            // would win.
            if (id(raw).equals(id)) {
                return raw;
            }
        }
        return -1;
    }

    /** Whether a value is an accepted tune setting: the auto marker or a tune's id. */
    public static boolean validSetting(Object name) {
        // Accepts only Strings, so null or any other type is rejected without a
        // NullPointerException.
        return name instanceof String id && (AUTO.equals(id) || byId(id) >= 0);
    }

    /** The pinned tune when the setting holds a tune's id, the rotation's tune otherwise. */
    public static int resolve(String setting, int rotated) {
        // AUTO or any unknown id finds nothing (-1), so the rotation's tune is used.
        int pinned = byId(setting);
        return pinned >= 0 ? pinned : rotated;
    }

    /** The translation key of a tune's name. */
    public static String nameKey(int raw) {
        return "zenrovel.music." + id(raw);
    }
}
