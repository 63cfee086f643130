package com.zenrovel.nest.village;

import com.zenrovel.nest.NestNbt;

import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

/**
 * The saved record of one captive a nest holds: its entity data, where it is
 * held and its state while held.
 */
public final class Captive {

    /** The cap on captives one nest may hold. */
    public static final int MAX = 24;
    /** Where it is held: the pen or the zoo. */
    public Where where = Where.PEN;
    public boolean born;

    public enum Where { PEN, ZOO }

    public UUID uuid;
    /** The captive's saved entity data. */
    public CompoundTag nbt;
    public long home;
    /** The time it was taken. */
    public long at;
    /** The zoo cell, or -1 if unassigned. */
    public int cell = -1;
    /** Whether the captive is out in the world as a live mob. */
    public boolean out;
    public boolean far;
    private static final java.util.Set<String> NBT_KNOWN = java.util.Set.of(
        "U", "Nbt", "Home", "At", "Where", "Born", "Cell", "Out", "Far", "Due");
    /** Unknown NBT keys preserved for round-trip. */
    private CompoundTag nbtUnknown = new CompoundTag();

    public Captive(UUID uuid, CompoundTag nbt, long home, long at) {
        this.uuid = uuid;
        this.nbt = nbt;
        this.home = home;
        this.at = at;
    }

    /** Load. Returns null if {@code U} or {@code Nbt} is missing. */
    public static @Nullable Captive load(CompoundTag t) {
        // Both the uuid and the entity data are needed to rebuild a captive; a record lacking
        // either is dropped rather than loaded half-formed.
        if (!t.m_128403_("U") || !t.m_128425_("Nbt", 10)) return null;
        // The entity data is copied so later edits to the loaded record do not reach back into the
        // source tag.
        Captive c = new Captive(t.m_128342_("U"), t.m_128469_("Nbt").m_6426_(),
            t.m_128454_("Home"), t.m_128454_("At"));
        c.where = NestNbt.getEnum(t, "Where", Where.class, Where.PEN);
        c.born = t.m_128471_("Born");
        // An absent Cell reads as -1, unassigned, so that cell 0 stays a real cell.
        c.cell = t.m_128441_("Cell") ? t.m_128451_("Cell") : -1;
        c.out = t.m_128471_("Out");
        c.far = t.m_128471_("Far");
        // An absent Due reads as -1, matching the unset value that save leaves out.
        c.due = t.m_128441_("Due") ? t.m_128454_("Due") : -1;
        // Keys outside NBT_KNOWN are kept so that saving writes them back unchanged.
        c.nbtUnknown = NestNbt.unknown(t, NBT_KNOWN);
        return c;
    }

    /** A time value, or -1 when unset. */
    public long due = -1;

    public CompoundTag save() {
        // Starts from the preserved unknown keys, so known keys written below replace any stale
        // copies.
        CompoundTag t = NestNbt.withUnknown(nbtUnknown);
        t.m_128362_("U", uuid);
        t.m_128365_("Nbt", nbt.m_6426_());
        t.m_128356_("Home", home);
        t.m_128356_("At", at);
        t.m_128359_("Where", NestNbt.key(where));
        // False flags and unset cell or due are left out; load reads their absence back as the
        // same defaults.
        if (born) t.m_128379_("Born", true);
        if (cell >= 0) t.m_128405_("Cell", cell);
        if (out) t.m_128379_("Out", true);
        if (far) t.m_128379_("Far", true);
        if (due != -1) t.m_128356_("Due", due);
        return t;
    }
}
