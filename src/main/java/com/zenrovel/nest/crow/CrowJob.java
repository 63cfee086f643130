package com.zenrovel.nest.crow;

import com.zenrovel.nest.NestNbt;

/**
 * What an outing of the flock is doing. Saved in NBT by {@link #key()}.
 */
public enum CrowJob {
    ROOST,
    SORTIE,
    RAID,
    MOON,
    SCOUT,
    SNATCH,
    GLEAN,
    HOME,
    LEAVE,
    WILD;

    /** The key this job is saved under. */
    public String key() { return NestNbt.key(this); }

    /**
     * Unknown keys load as HOME.
     */
    public static CrowJob byKey(String key) {
        return NestNbt.byKey(CrowJob.class, key, HOME);
    }

    /** Whether this job dives. */
    public boolean dives() {
        return this == SORTIE || this == RAID || this == MOON || this == WILD;
    }

    /** A day errand: scout, snatch or glean. */
    public boolean dayErrand() {
        return this == SCOUT || this == SNATCH || this == GLEAN;
    }
}
