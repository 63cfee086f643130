package com.zenrovel.nest.raid;

import java.util.Locale;

/**
 * A lesson a raid can teach. Lessons are kept together as one {@code int} bitmask on the raid
 * ({@link Raid#lessons}), one bit per value.
 */
public enum Lesson {
    /**
     * Each bit is a distinct power of two, so a new lesson needs the next unused power (128) or it
     * will overlap an existing one on saved masks.
     */
    WALLS(1),
    RANGED(2),
    GOLEMS(4),
    CART(8),
    LIGHT(16),
    LAVA(32),
    TOWER(64);

    public final int bit;

    Lesson(int bit) {
        this.bit = bit;
    }

    /**
     * True when this lesson's bit is set; a mask of 0 holds no lessons.
     */
    public boolean in(int mask) {
        return (mask & this.bit) != 0;
    }

    /** The lowercase name, used as a key. */
    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Every lesson on one mask. */
    public static int all() {
        int mask = 0;
        for (Lesson l : values()) mask |= l.bit;
        return mask;
    }
}
