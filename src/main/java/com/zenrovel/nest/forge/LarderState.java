package com.zenrovel.nest.forge;

import com.zenrovel.nest.NestNbt;

import java.util.Arrays;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;

/** Persistent larder state of a nest. Unknown keys are kept and written back. */
public final class LarderState {

    /**
     * Keys this class reads itself; any other key is kept in unknown and written back.
     */
    private static final Set<String> KEYS = Set.of("ButcherDied", "HuntDay",
            "Hunted", "PaperDay", "PaperMeat", "Meals", "Herd",
            "Hides", "Moved", "Old");

    /** Maximum number of entries kept in {@link #old}. */
    public static final int MAX_OLD = 5;

    /** Upper bound for {@link #herd} on load. */
    public static final int MAX_HERD = 16;

    public long butcherDied = ForgeState.NEVER;
    public long huntDay = ForgeState.NEVER;
    public int hunted;
    public long paperDay = ForgeState.NEVER;
    public int paperMeat;
    public int meals;
    /** -1 when there is no herd yet. */
    public int herd = -1;
    /** Clamped to 0..3 on load. */
    public int hides;
    /** Stored as 0 or 1. */
    public byte moved;
    public long[] old = new long[0];

    public void load(CompoundTag tag) {
        butcherDied = ForgeState.day(tag, "ButcherDied");
        huntDay = ForgeState.day(tag, "HuntDay");
        hunted = Math.max(0, tag.m_128451_("Hunted"));
        paperDay = ForgeState.day(tag, "PaperDay");
        paperMeat = Math.max(0, tag.m_128451_("PaperMeat"));
        meals = Math.max(0, tag.m_128451_("Meals"));
        // A present Herd is clamped to -1 up to MAX_HERD; a missing one loads as -1.
        herd = tag.m_128441_("Herd") ? Math.max(-1, Math.min(MAX_HERD, tag.m_128451_("Herd"))) : -1;
        hides = Math.max(0, Math.min(3,
                tag.m_128451_("Hides")));
        // Any stored value other than 1 loads as 0.
        moved = (byte) (tag.m_128445_("Moved") == 1 ? 1 : 0);
        long[] olds = tag.m_128467_("Old");
        // Keeps only the first MAX_OLD entries; a shorter array is cloned, so the tag's array is
        // never shared.
        old = olds.length > MAX_OLD ? Arrays.copyOf(olds, MAX_OLD) : olds.clone();
        unknown = NestNbt.unknown(tag, KEYS);
    }

    public CompoundTag save() {
        // Unknown keys are written first, so a known key of the same name is overwritten by the
        // field value.
        CompoundTag tag = NestNbt.withUnknown(unknown);
        tag.m_128356_("ButcherDied", butcherDied);
        tag.m_128356_("HuntDay", huntDay);
        tag.m_128405_("Hunted", hunted);
        tag.m_128356_("PaperDay", paperDay);
        tag.m_128405_("PaperMeat", paperMeat);
        tag.m_128405_("Meals", meals);
        tag.m_128405_("Herd", herd);
        // Keys at their default are left out and load back as the same default.
        if (hides > 0) tag.m_128405_("Hides", hides);
        if (moved != 0) tag.m_128344_("Moved", moved);
        // Saves a clone, so later changes to old do not reach the saved tag.
        if (old.length > 0) tag.m_128388_("Old", old.clone());
        return tag;
    }

    /** Shifts set day cells back by the given number of days, keeping the sentinel. */
    public void shift(int days) {
        // Only these three day cells move, and NEVER stays NEVER.
        butcherDied = ForgeState.shifted(butcherDied, days);
        huntDay = ForgeState.shifted(huntDay, days);
        paperDay = ForgeState.shifted(paperDay, days);
    }

    private CompoundTag unknown = new CompoundTag();
}
