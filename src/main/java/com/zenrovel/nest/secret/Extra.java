/*
 * Extra holds one placed secret of a nest: a kind string and slot, the block cells it occupies,
 * the block states planned for some of them, and runtime fields such as anchors, cover and trap
 * state. Both size caps depend on the kind: the constructor trims cells to the cell cap, and load
 * drops fill entries past the fill cap. Load also clamps counters, drops unusable values and trims
 * the position arrays. Save writes the fields back, omitting unset optional keys. The nested Trap
 * follows the same load/save pattern for pit and gravel kinds.
 */
package com.zenrovel.nest.secret;

import com.zenrovel.nest.NestNbt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.state.BlockState;

/**
 * One placed secret: its kind and slot, its cells, the block states planned for them, and its
 * runtime state, with NBT load/save that keeps unrecognized keys.
 */
public final class Extra {

    // ── vocabulary ───────────────────────────────────────────────────────────────────────

    public static final String STUDY = "study";
    public static final String PIT = "pit"; // trap kind
    public static final String GRAVEL = "gravel"; // trap kind
    /**
     * These, with the three mushroom kinds, lumber and kennel, are the kinds isFarm accepts.
     */
    public static final String SLAUGHTER = "slaughter";
    public static final String INFIRMARY = "infirmary";
    public static final String STABLE = "stable";
    public static final String TROPHY = "trophy";
    public static final String MUSHROOM = "mushroom";
    public static final String LUMBER = "lumber";
    public static final String HQ = "hq";
    public static final String GARDEN = "garden";
    public static final String ZOO = "zoo";
    public static final String MUSHROOM2 = "mushroom2";
    public static final String MUSHROOM3 = "mushroom3";
    public static final String PENS = "pens";
    /**
     * Both annex kinds share one cap pair through annexKind: 2048 cells and 48 fills.
     */
    public static final String ANNEX = "annex";
    public static final String ANNEX2 = "annex2";
    public static final String KENNEL = "kennel";
    /** One row per kind; a kind's index is its slot (see {@link #known}). */
    public static final List<String> KINDS = List.of(
            STUDY, PIT, GRAVEL, SLAUGHTER, INFIRMARY, STABLE, TROPHY, MUSHROOM, LUMBER, HQ, GARDEN, ZOO, MUSHROOM2,
            MUSHROOM3, PENS, ANNEX, ANNEX2, KENNEL);
    /** Default cell/fill caps; the per-kind caps follow. */
    public static final int MAX_CELLS = 128;
    /**
     * Any kind not named in maxFill or maxCells, including an unlisted kind string, gets these
     * defaults.
     */
    public static final int MAX_FILL = 24;
    /** The hq caps (the fill cap also applies to lumber). */
    public static final int MAX_CELLS_HQ = 512;
    public static final int MAX_FILL_HQ = 48;
    /**
     * Zoo raises only the cell cap; its fill cap stays MAX_FILL.
     */
    public static final int MAX_CELLS_ZOO = 192;
    public static final int MAX_CELLS_STABLE = 192;
    public static final int MAX_FILL_STABLE = 96;
    public static final int MAX_CELLS_PENS = 512;
    public static final int MAX_CELLS_ANNEX = 2048;
    public static final int MAX_FILL_BIG = 48;
    public static final int MAX_SPOTS = 16;

    // ── header ───────────────────────────────────────────────────────────────────────────

    public String kind;
    /**
     * Must equal the kind's index in KINDS for known() to hold, e.g. "hq" needs slot 9.
     */
    public int slot;
    /** Block cells as packed BlockPos longs, cut to the kind's cap. */
    public long[] cells;

    /** A block state planned for a cell. */
    public record Fill(long pos, BlockState state) {
    }

    /**
     * Load stops adding entries at maxFill(kind), and fillAt scans this list in order.
     */
    public final List<Fill> fill = new ArrayList<>();
    /** The entrance wall's facing; horizontal only. */
    @Nullable
    public Direction face;
    /**
     * Load clamps this and the three counters below to zero or more; built is read as stored.
     */
    public int placed;
    /** 0..3; 1 and 2 count as standing. */
    public byte state = 0;
    public short skips;
    public byte hazards;
    public byte built;
    // — runtime anchors, persisted (Long.MIN_VALUE = none). --------------------
    public long seat = Long.MIN_VALUE;
    public long lectern = Long.MIN_VALUE;
    public long bait = Long.MIN_VALUE;
    public static final int MAX_COVER = 6; // cover positions kept on load
    public long[] cover = new long[0];
    /** The trap's runtime state (pit/gravel), or null. */
    @Nullable
    public Trap trap;
    /** Extra positions, at most {@link #MAX_SPOTS} kept on load. */
    public long[] spots = new long[0];
    /**
     * Neither load nor save touches retries, so a reloaded Extra starts it at 0.
     */
    public int retries;
    /**
     * Saved only when non-empty; load and save each store a copy, so this tag is not shared with
     * the NBT.
     */
    public CompoundTag room = new CompoundTag();
    /**
     * Both flags are written only when true, and an absent key loads as false.
     */
    public boolean cave;
    public boolean annex;
    private CompoundTag unknown = new CompoundTag(); // unrecognized keys, written back on save

    public Extra(String kind, int slot, long[] cells) {
        this.kind = kind;
        this.slot = slot;
        int max = maxCells(kind);
        // Arrays over the cap keep their first max entries, so an hq with 600 cells keeps 512.
        // Shorter arrays are kept as passed, which is why load clones before calling.
        this.cells = cells.length > max ? Arrays.copyOf(cells, max) : cells;
    }

    public static int maxCells(String kind) {
        // Checked in order; an empty or unlisted kind falls through to MAX_CELLS (128).
        return HQ.equals(kind) ? MAX_CELLS_HQ : ZOO.equals(kind) ? MAX_CELLS_ZOO
                : STABLE.equals(kind) ? MAX_CELLS_STABLE : PENS.equals(kind) ? MAX_CELLS_PENS
                : annexKind(kind) ? MAX_CELLS_ANNEX : MAX_CELLS;
    }

    /** Per-kind cap on fill entries. */
    public static int maxFill(String kind) {
        // Lumber shares the hq fill cap of 48 even though its cell cap is the default 128.
        if (HQ.equals(kind) || LUMBER.equals(kind)) {
            return MAX_FILL_HQ;
        }
        return STABLE.equals(kind) ? MAX_FILL_STABLE
                : PENS.equals(kind) || annexKind(kind) ? MAX_FILL_BIG : MAX_FILL;
    }

    /** Either of the two annex kinds. */
    public static boolean annexKind(String kind) {
        return ANNEX.equals(kind) || ANNEX2.equals(kind);
    }

    public boolean isTrap() {
        return PIT.equals(kind) || GRAVEL.equals(kind);
    }

    /** The kind is listed and the slot matches its index. */
    public boolean known() {
        // An unlisted kind fails on contains, so indexOf is never compared as -1.
        return KINDS.contains(kind) && slot == KINDS.indexOf(kind);
    }

    public boolean standing() {
        // State 0 and state 3 are not standing.
        return state == 1 || state == 2;
    }

    @Nullable
    public BlockPos seatPos() {
        return seat == Long.MIN_VALUE ? null : BlockPos.m_122022_(seat);
    }

    @Nullable
    public BlockPos lecternPos() {
        return lectern == Long.MIN_VALUE ? null : BlockPos.m_122022_(lectern);
    }

    @Nullable
    public BlockPos baitPos() {
        return bait == Long.MIN_VALUE ? null : BlockPos.m_122022_(bait);
    }

    @Nullable
    public BlockPos spot(int i) {
        // Any index outside the array, negative ones included, gives null instead of throwing.
        return i >= 0 && i < spots.length ? BlockPos.m_122022_(spots[i]) : null;
    }

    /** The farm kinds. */
    public boolean isFarm() {
        return SLAUGHTER.equals(kind) || INFIRMARY.equals(kind) || STABLE.equals(kind) || TROPHY.equals(kind)
                || mushroom(kind) || LUMBER.equals(kind) || KENNEL.equals(kind);
    }

    /** Any of the three mushroom kinds. */
    public static boolean mushroom(String kind) {
        return MUSHROOM.equals(kind) || MUSHROOM2.equals(kind) || MUSHROOM3.equals(kind);
    }

    /** The fill state planned for a cell, or null. */
    @Nullable
    public BlockState fillAt(long pos) {
        // With duplicate positions the first entry in list order wins.
        for (Fill f : fill) {
            if (f.pos() == pos) {
                return f.state();
            }
        }
        return null;
    }

    // ── (de)serialization ────────────────────────────────────────────────────────────────

    public static final long NONE = Long.MIN_VALUE; // an unset position

    public static Extra load(CompoundTag tag) {
        // A missing Kind reads as the empty string, giving default caps and known() false; a
        // missing Cells gives an empty array.
        Extra e = new Extra(tag.m_128461_("Kind"), tag.m_128451_("Slot"), tag.m_128467_("Cells").clone());
        int maxFill = maxFill(e.kind);
        // Type 10 asks for compound entries only. Entries past the cap are still iterated but
        // discarded, so the first maxFill entries are kept in order.
        for (Tag t : tag.m_128437_("Fill", 10)) {
            CompoundTag f = (CompoundTag) t;
            if (e.fill.size() < maxFill) {
                e.fill.add(new Fill(f.m_128454_("P"),
                        NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), f.m_128469_("S"))));
            }
        }
        // The byte holds Direction's 3D data value, as save writes it.
        e.face = tag.m_128441_("Face") ? Direction.m_122376_(tag.m_128445_("Face")) : null;
        if (e.face != null && !e.face.m_122434_().m_122479_()) {
            e.face = null; // only horizontal faces are valid
        }
        e.placed = Math.max(0, tag.m_128451_("Placed"));
        // Clamped to 0..3: a stored 7 reads as 3, -1 as 0.
        e.state = (byte) Math.max(0, Math.min(3, tag.m_128445_("State")));
        e.skips = (short) Math.max(0, tag.m_128448_("Skips"));
        e.hazards = (byte) Math.max(0, tag.m_128445_("Hazards"));
        e.built = tag.m_128445_("Built");
        e.seat = tag.m_128441_("Seat") ? tag.m_128454_("Seat") : Long.MIN_VALUE;
        e.lectern = tag.m_128441_("Lectern") ? tag.m_128454_("Lectern") : Long.MIN_VALUE;
        e.bait = tag.m_128441_("Bait") ? tag.m_128454_("Bait") : Long.MIN_VALUE;
        long[] cover = tag.m_128467_("Cover");
        // Trimmed to MAX_COVER or cloned, so the Extra never shares the tag's array.
        e.cover = cover.length > MAX_COVER ? Arrays.copyOf(cover, MAX_COVER) : cover.clone();
        // Only a compound under Trap is read; any other type leaves trap null.
        e.trap = tag.m_128425_("Trap", 10) ? Trap.load(tag.m_128469_("Trap")) : null;
        long[] spots = tag.m_128467_("Spots");
        e.spots = spots.length > MAX_SPOTS ? Arrays.copyOf(spots, MAX_SPOTS) : spots.clone();
        e.room = tag.m_128469_("Room").m_6426_();
        e.cave = tag.m_128471_("Cave");
        e.annex = tag.m_128471_("Annex");
        // KEYS names the keys handled above; the rest of the tag is captured here for save.
        e.unknown = NestNbt.unknown(tag, KEYS);
        return e;
    }

    /**
     * A key that save writes must be listed here, or load would also hold a copy of it among the
     * unknown keys.
     */
    private static final Set<String> KEYS = Set.of("Kind", "Slot", "Cells", "Fill", "Face", "Placed",
            "State", "Skips", "Hazards", "Built", "Seat", "Lectern", "Bait", "Cover", "Trap",
            "Spots", "Room", "Cave", "Annex");

    public CompoundTag save() {
        // Written first, so every key put below replaces an unknown entry of the same name.
        CompoundTag tag = NestNbt.withUnknown(unknown);
        tag.m_128359_("Kind", kind);
        tag.m_128405_("Slot", slot);
        tag.m_128388_("Cells", cells.clone());
        ListTag fills = new ListTag();
        for (Fill f : fill) {
            CompoundTag t = new CompoundTag();
            t.m_128356_("P", f.pos());
            t.m_128365_("S", NbtUtils.m_129202_(f.state()));
            fills.add(t);
        }
        tag.m_128365_("Fill", fills);
        if (face != null) {
            // The 3D data value, as load reads back with Direction's lookup.
            tag.m_128344_("Face", (byte) face.m_122411_());
        }
        tag.m_128405_("Placed", placed);
        tag.m_128344_("State", state);
        tag.m_128376_("Skips", skips);
        tag.m_128344_("Hazards", hazards);
        tag.m_128344_("Built", built);
        // Unset anchors and empty arrays are omitted; load maps each absent key back to its
        // default.
        if (seat != Long.MIN_VALUE) {
            tag.m_128356_("Seat", seat);
        }
        if (lectern != Long.MIN_VALUE) {
            tag.m_128356_("Lectern", lectern);
        }
        if (bait != Long.MIN_VALUE) {
            tag.m_128356_("Bait", bait);
        }
        if (cover.length > 0) {
            tag.m_128388_("Cover", cover.clone());
        }
        if (trap != null) {
            tag.m_128365_("Trap", trap.save());
        }
        if (spots.length > 0) {
            tag.m_128388_("Spots", spots.clone());
        }
        if (!room.m_128456_()) {
            tag.m_128365_("Room", room.m_6426_());
        }
        if (cave) {
            tag.m_128379_("Cave", true);
        }
        if (annex) {
            tag.m_128379_("Annex", true);
        }
        return tag;
    }

    /**
     * A trap's runtime state. On load only {@link #SPRUNG} and {@link #BROKEN} are kept; any other
     * state reads as {@link #ARMED}.
     */
    public static final class Trap {

        public static final String ARMED = "armed";
        /**
         * A trap saved as warned loads as armed.
         */
        public static final String WARNED = "warned";
        public static final String SPRUNG = "sprung";
        public static final String BROKEN = "broken";
        /**
         * by and lookedAt have no keys here and save writes neither, so they reset on reload.
         */
        private static final Set<String> TRAP_KEYS = Set.of("State", "At", "Mask", "Was", "Hold", "Day", "Used", "BaitDue");

        public String state = ARMED;
        public long at;
        /** Six bits, masked on load. */
        public int mask;
        /** Saved block states, six slots; null where empty. */
        public final BlockState[] was = new BlockState[6];
        @Nullable
        public UUID hold;
        /** -1 when unset. */
        public long day = -1L;
        public int used;
        public boolean baitDue;
        private CompoundTag unknown = new CompoundTag(); // unrecognized keys (NestNbt.unknown convention)
        @Nullable
        public UUID by;
        public long lookedAt;

        public boolean is(String s) {
            return state.equals(s);
        }

        /** Any state but armed. */
        public boolean open() {
            // True for warned, sprung and broken.
            return !ARMED.equals(state);
        }

        public static Trap load(CompoundTag tag) {
            Trap t = new Trap();
            String s = tag.m_128461_("State");
            // Only sprung and broken survive a reload; anything else loads as armed.
            t.state = SPRUNG.equals(s) || BROKEN.equals(s) ? s : ARMED;
            t.at = tag.m_128454_("At");
            // Bits above the sixth are dropped: a stored 0x47 reads as 0x07.
            t.mask = tag.m_128451_("Mask") & 0b111111;
            ListTag was = tag.m_128437_("Was", 10);
            // At most six entries are read; fewer leave the remaining slots null.
            for (int i = 0; i < Math.min(was.size(), 6); i++) {
                CompoundTag w = was.m_128728_(i);
                // An empty compound marks an empty slot, matching what save writes for null.
                t.was[i] = w.m_128456_() ? null
                        : NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), w);
            }
            // Hold is read only when it holds a UUID, else null.
            t.hold = tag.m_128403_("Hold") ? tag.m_128342_("Hold") : null;
            t.day = tag.m_128441_("Day") ? tag.m_128454_("Day") : -1L;
            t.used = Math.max(0, tag.m_128451_("Used"));
            t.baitDue = tag.m_128471_("BaitDue");
            t.unknown = NestNbt.unknown(tag, TRAP_KEYS);
            return t;
        }

        public CompoundTag save() {
            CompoundTag tag = NestNbt.withUnknown(unknown);
            tag.m_128359_("State", state);
            tag.m_128356_("At", at);
            tag.m_128405_("Mask", mask);
            ListTag was = new ListTag();
            for (BlockState w : this.was) {
                // Null slots are written as empty compounds so all six positions keep their index
                // on reload.
                was.add(w == null ? new CompoundTag() : NbtUtils.m_129202_(w));
            }
            tag.m_128365_("Was", was);
            if (hold != null) {
                tag.m_128362_("Hold", hold);
            }
            tag.m_128356_("Day", day);
            tag.m_128405_("Used", used);
            tag.m_128379_("BaitDue", baitDue);
            return tag;
        }
    }
}
