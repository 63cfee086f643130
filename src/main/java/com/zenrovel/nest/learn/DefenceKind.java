package com.zenrovel.nest.learn;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * A defence a horde can learn. The {@link #id} selects the kind's two bits in
 * the compact knowledge word, and {@link #threshold} is how many encounters it
 * takes before its level rises.
 */
public enum DefenceKind {

    MOWER(0, 1),
    MORTAR(1, 2),
    DOOR_BAR(2, 1),
    STAKES(3, 3),
    PITCH(4, 2),
    WALL_SHIELD(5, 5),
    DUMMY(6, 2),
    BRAZIER(7, 3),
    COPPER_GOLEM(8, 3),
    ICE_GOLEM(9, 3),
    KEG(10, 2),
    /**
     * Twelve kinds at 2 bits each use 24 bits, so the knowledge word fits in an int. A new kind
     * must take the next id, and any kinds past 15 would not fit.
     */
    RESONATOR(11, 3);

    /** Levels run 0 (unknown) to 3. */
    public static final int MAX_LEVEL = 3;

    /**
     * byId indexes this array directly, so each constant's id must equal its position in
     * declaration order.
     */
    private static final DefenceKind[] BY_ID = values();

    public final int id;
    public final int threshold;

    DefenceKind(int id, int threshold) {
        this.id = id;
        this.threshold = threshold;
    }

    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String nameKey() {
        return "zenrovel.lesson." + key();
    }

    @Nullable
    public static DefenceKind byId(int id) {
        // An id outside the array, such as one from a save holding more kinds, gives null instead
        // of throwing.
        return id >= 0 && id < BY_ID.length ? BY_ID[id] : null;
    }

    @Nullable
    public static DefenceKind byKey(String key) {
        for (DefenceKind kind : BY_ID) {
            // Matching ignores case, so "Mower" and "MOWER" both find MOWER.
            if (kind.key().equals(key.toLowerCase(Locale.ROOT))) {
                return kind;
            }
        }
        return null;
    }
}
