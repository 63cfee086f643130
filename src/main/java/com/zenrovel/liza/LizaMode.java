package com.zenrovel.liza;

import java.util.Locale;

/**
 * How Liza spends her time:
 *
 * <ul>
 *   <li>{@link #FOLLOW} — she stays with the player;</li>
 *   <li>{@link #WANDER} — she strolls about on her own.</li>
 * </ul>
 */
public enum LizaMode {
    FOLLOW,
    WANDER;

    /** The lower-case spelling. */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Mode from its ordinal; out of range means wander. */
    public static LizaMode of(int ordinal) {
        // Any stored number outside the enum, negative or too large, reads as WANDER.
        return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : WANDER;
    }

    /** The other mode. */
    public LizaMode next() {
        return this == FOLLOW ? WANDER : FOLLOW;
    }
}
