/*
 * Holds a nest's forge counters and day stamps and round-trips them through a CompoundTag. load
 * reads each known key, using NEVER for an absent day key and -1 for an absent Unit, and sets
 * every other key aside. save starts from those set-aside keys and then writes the known ones.
 * shift moves the four event days back by a day count while leaving unset days as they are.
 */
package com.zenrovel.nest.forge;

import com.zenrovel.nest.NestNbt;

import java.util.Set;

import net.minecraft.nbt.CompoundTag;

/**
 * Persistent forge state of a nest. Unknown keys are kept and written back.
 */
public final class ForgeState {

    /**
     * These are the keys that load and save handle themselves; NestNbt.unknown keeps any key not
     * listed here in unknown, so a newly persisted field belongs in this set.
     */
    private static final Set<String> KEYS = Set.of("Ready", "Stations", "StationsAt",
            "Furniture", "Skipped", "Taken", "BrokenDay", "SmithDied", "DiamondDay",
            "FetchDay", "Made", "Unit", "DiamondsHeld");

    /** Sentinel for an unset day cell. */
    public static final long NEVER = -1L;

    public boolean ready;
    public int stations;
    /** The day {@link #stations} was counted. */
    public long stationsAt = NEVER;

    public int furniture;

    public int skipped;
    public int taken;
    public long brokenDay = NEVER;
    public long smithDied = NEVER;
    public long diamondDay = NEVER;
    public long fetchDay = NEVER;

    public int made;
    /** -1 when unset. */
    public int unit = -1;

    /** Saved as a byte, so capped at 127 on save. */
    public int diamondsHeld;

    private CompoundTag unknown = new CompoundTag();

    public void load(CompoundTag tag) {
        ready = tag.m_128471_("Ready");
        stations = tag.m_128451_("Stations");
        stationsAt = day(tag, "StationsAt");
        furniture = tag.m_128451_("Furniture");
        skipped = tag.m_128451_("Skipped");
        taken = tag.m_128451_("Taken");
        brokenDay = day(tag, "BrokenDay");
        smithDied = day(tag, "SmithDied");
        diamondDay = day(tag, "DiamondDay");
        fetchDay = day(tag, "FetchDay");
        // Negative Made and DiamondsHeld values are raised to 0 on load. Unit checks whether the
        // key exists, so a missing key loads as -1 while a stored 0 stays 0.
        made = Math.max(0, tag.m_128451_("Made"));
        unit = tag.m_128441_("Unit") ? tag.m_128451_("Unit") : -1;
        diamondsHeld = Math.max(0, tag.m_128445_("DiamondsHeld"));
        unknown = NestNbt.unknown(tag, KEYS);
    }

    public CompoundTag save() {
        CompoundTag tag = NestNbt.withUnknown(unknown);
        tag.m_128379_("Ready", ready);
        tag.m_128405_("Stations", stations);
        tag.m_128356_("StationsAt", stationsAt);
        tag.m_128405_("Furniture", furniture);
        tag.m_128405_("Skipped", skipped);
        tag.m_128405_("Taken", taken);
        tag.m_128356_("BrokenDay", brokenDay);
        tag.m_128356_("SmithDied", smithDied);
        tag.m_128356_("DiamondDay", diamondDay);
        tag.m_128356_("FetchDay", fetchDay);
        tag.m_128405_("Made", made);
        tag.m_128405_("Unit", unit);
        // The count is capped at Byte.MAX_VALUE before the byte cast so that it cannot wrap to a
        // negative value; for example, 200 is written as 127. The key is written only when the
        // count is positive.
        if (diamondsHeld > 0) tag.m_128344_("DiamondsHeld", (byte) Math.min(Byte.MAX_VALUE, diamondsHeld));
        return tag;
    }

    /** Shifts set day cells back by the given number of days, keeping the sentinel. */
    public void shift(int days) {
        // Only these four days move; stationsAt is left untouched.
        brokenDay = shifted(brokenDay, days);
        smithDied = shifted(smithDied, days);
        diamondDay = shifted(diamondDay, days);
        fetchDay = shifted(fetchDay, days);
    }

    static long shifted(long day, int days) {
        // For example, day 40 shifted by 10 becomes 30, while NEVER stays NEVER.
        return day == NEVER ? NEVER : day - days;
    }

    static long day(CompoundTag tag, String key) {
        // LarderState calls this too, so both classes map a missing day key to NEVER in the same
        // way.
        return tag.m_128441_(key) ? tag.m_128454_(key) : NEVER;
    }
}
