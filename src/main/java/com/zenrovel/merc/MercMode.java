package com.zenrovel.merc;

import java.util.Locale;

/**
 * Orders a mercenary will take from his owner.
 */
public enum MercMode {
    /** Hold the spot you were set upon. */
    STAND,
    /** Stay with his owner. */
    FOLLOW,
    /** Walk a patrol. */
    PATROL;

    public String id() { return name().toLowerCase(Locale.ROOT); }

    public static MercMode of(int ordinal) {
        // An out-of-range ordinal falls back to PATROL.
        return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : PATROL;
    }

    /**
     * The modes cycle STAND, FOLLOW, PATROL, then back to STAND.
     */
    public MercMode next() { return values()[(ordinal() + 1) % values().length]; }
}
