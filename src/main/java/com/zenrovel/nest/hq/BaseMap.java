package com.zenrovel.nest.hq;

import com.zenrovel.nest.NestNbt;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Map of the area around a nest: 40x40 cells of 2x2 blocks (80x80 blocks), split into 4x4 tiles
 * of 10x10 cells. Each cell holds a 4-bit terrain code; marks record points of interest.
 */
public final class BaseMap {
    // -- sizes ----

    public static final int SIDE = 40;
    /**
     * Each cell covers 2x2 blocks, so SIDE * CELL gives the 80-block SPAN.
     */
    public static final int CELL = 2;
    public static final int TILE = 10;
    public static final int TILES_X = 4;
    public static final int TILES = 16;
    /**
     * 40 * 40 cells at 4 bits each take 1600 / 2 = 800 bytes.
     */
    public static final int BYTES = 800;
    public static final int MAX_MARKS = 12;
    /** Marks of the same kind within this many cells of each other are merged. */
    public static final int MERGE = 3;
    /**
     * A tile spans TILE * CELL = 20 blocks; SPAN is TILES_X * TILE_SPAN = 80.
     */
    public static final int TILE_SPAN = 20;
    public static final int SPAN = 80;
    /**
     * A tile holds 10 * 10 = 100 cells, packed two per byte into 50 bytes.
     */
    public static final int TILE_BYTES = 50;

    // -- terrain codes ----

    public static final int UNKNOWN = 0;
    public static final int GROUND = 1;
    public static final int WALL = 2;
    public static final int BUILDING = 3;
    public static final int WATER = 4;
    public static final int FIELD = 5;
    public static final int PATH = 6;
    public static final int LAVA = 7;
    public static final int FLOOR = 8;

    /** Kinds of marks. */
    public enum Kind {
        /**
         * Keys are the lower-case names and are what gets saved, so renaming a constant makes
         * saved marks of that kind fail to load.
         */
        BREACH, WEAK, RAID, BED, TOWER, CAT, SCARECROW, LAVA, BELL, GOLEM;

        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }

        @Nullable
        public static Kind of(final String key) {
            for (final Kind k : values()) {
                if (k.key().equals(key)) {
                    return k;
                }
            }
            return null;
        }
    }

    /** A single mark at cell coordinates {@code x}, {@code z}. */
    public record Mark(Kind kind, int x, int z, long day) {
        CompoundTag save() {
            final CompoundTag tag = new CompoundTag();
            tag.m_128359_("K", kind.key());
            // Cell coordinates stay below SIDE, so they fit in a byte.
            tag.m_128344_("X", (byte) x);
            tag.m_128344_("Z", (byte) z);
            tag.m_128356_("Day", day);
            return tag;
        }

        @Nullable
        static Mark load(final CompoundTag tag) {
            final Kind k = Kind.of(tag.m_128461_("K"));
            final int x = tag.m_128445_("X");
            final int z = tag.m_128445_("Z");
            // Marks of an unknown kind or outside the map are dropped, not clamped.
            return k == null || !inside(x, z) ? null : new Mark(k, x, z, tag.m_128454_("Day"));
        }
    }

    public int id;
    public long origin;
    /** Terrain codes, 4 bits each, row by row; see {@link #set}. */
    public final byte[] cells = new byte[BYTES];
    /** Bit set of the tiles that have been drawn. */
    public short tiles;
    /** Day on which each tile was last drawn. */
    public final int[] tileDay = new int[TILES];
    public final List<Mark> marks = new ArrayList<>(2);
    /** Incremented whenever {@link #apply} changes the map. */
    public int ver;
    private CompoundTag unknown = new CompoundTag();

    public BaseMap(final int id, final long origin) {
        this.id = id;
        this.origin = origin;
    }

    // -- geometry ----

    /** Corner of a map centred on the given block, snapped to the tile grid. */
    public static long originFor(final int x, final int z) {
        // Snaps to a 20-block tile boundary and steps back two tiles. Example: x = 5 gives
        // floorDiv(15, 20) = 0, then (0 - 20) * 2 = -40, so the map spans -40..39 around the
        // block.
        final int ox = (Math.floorDiv(x + TILE, TILE * CELL) * TILE - SIDE / CELL) * CELL;
        final int oz = (Math.floorDiv(z + TILE, TILE * CELL) * TILE - SIDE / CELL) * CELL;
        return new BlockPos(ox, 0, oz).m_121878_();
    }

    public static int originX(final long origin) {
        return BlockPos.m_121983_(origin);
    }
    public static int originZ(final long origin) {
        return BlockPos.m_122015_(origin);
    }

    public static boolean inside(final int x, final int z) {
        return x >= 0 && z >= 0 && x < SIDE && z < SIDE;
    }

    /** Cell coordinates of a block relative to the given origin; may lie outside the map. */
    public static int[] cellOf(final long origin, final int bx, final int bz) {
        return new int[]{Math.floorDiv(bx - originX(origin), CELL), Math.floorDiv(bz - originZ(origin), CELL)};
    }

    public static int tileOf(final int x, final int z) {
        // Expects in-range cells; tiles are numbered row by row, four per row.
        return (z / TILE) * TILES_X + x / TILE;
    }

    // -- cells ----

    public static int get(final byte[] cells, final int i) {
        final int b = cells[i >> 1] & 0xFF;
        // Even indices use the low nibble and odd indices the high nibble of the same byte.
        return (i & 1) == 0 ? b & 0xF : b >> 4;
    }

    public static void set(final byte[] cells, final int i, final int kind) {
        final int b = cells[i >> 1] & 0xFF;
        // Only the chosen nibble is rewritten; kind is cut to 4 bits so the neighbouring cell is
        // kept.
        cells[i >> 1] = (byte) ((i & 1) == 0 ? (b & 0xF0) | (kind & 0xF) : (b & 0x0F) | ((kind & 0xF) << 4));
    }

    public int cell(final int x, final int z) {
        return get(cells, z * SIDE + x);
    }

    /** Sets a terrain code. Does not touch {@link #tiles} or {@link #ver}. */
    public void setCell(final int x, final int z, final int kind) {
        set(cells, z * SIDE + x, kind);
    }

    public boolean drawn(final int tile) {
        return (tiles & (1 << tile)) != 0;
    }

    public int drawnCount() {
        // The mask keeps the short's sign bit (tile 15) from spreading into the upper int bits.
        return Integer.bitCount(tiles & 0xFFFF);
    }

    // -- marks ----

    /**
     * Adds a mark, or moves an existing mark of the same kind within {@link #MERGE} cells.
     *
     * @return whether the marks changed
     */
    public boolean mark(final Kind kind, final int x, final int z, final long day) {
        return mark(marks, kind, x, z, day);
    }

    static boolean mark(final List<Mark> marks, final Kind kind, final int x, final int z, final long day) {
        if (!inside(x, z)) {
            return false;
        }
        for (int i = 0; i < marks.size(); i++) {
            final Mark m = marks.get(i);
            // Proximity is checked on each axis separately, a 7x7 square around the mark.
            if (m.kind != kind || Math.abs(m.x - x) > MERGE || Math.abs(m.z - z) > MERGE) {
                continue;
            }
            // An identical mark reports no change, so repeating a sketch does not raise ver.
            if (m.x == x && m.z == z && m.day == day) {
                return false;
            }
            // The merged mark takes the new position but keeps the later of the two days.
            marks.set(i, new Mark(kind, x, z, Math.max(day, m.day)));
            return true;
        }
        marks.add(new Mark(kind, x, z, day));
        // Over the limit: drop the oldest marks.
        while (marks.size() > MAX_MARKS) {
            int oldest = 0;
            for (int i = 1; i < marks.size(); i++) {
                // Strict less-than removes the earliest-listed mark when days tie; the new mark
                // can itself be dropped if it is the oldest.
                if (marks.get(i).day < marks.get(oldest).day) {
                    oldest = i;
                }
            }
            marks.remove(oldest);
        }
        return true;
    }

    /** Marks the cell containing the given block. */
    public boolean markAt(final Kind kind, final int bx, final int bz, final long day) {
        final int[] c = cellOf(origin, bx, bz);
        return mark(kind, c[0], c[1], day);
    }

    public boolean has(final Kind kind) {
        for (final Mark m : marks) {
            if (m.kind == kind) {
                return true;
            }
        }
        return false;
    }

    // -- sketches ----

    /** A partial map: some tiles and marks relative to its own origin, merged via {@link #apply}. */
    public static final class Sketch {
        /** Corner of the sketch, as a packed block position. */
        public long origin;
        public final List<Integer> tileIds = new ArrayList<>(4);
        /** Packed cells of each tile, {@link #TILE_BYTES} bytes each. */
        public final List<byte[]> tileCells = new ArrayList<>(4);
        public final List<Mark> marks = new ArrayList<>(2);
        /** Set when the sketch is loaded from NBT. */
        public boolean looked;

        public Sketch(final long origin) {
            this.origin = origin;
        }

        public boolean hasTile(final int tile) {
            return tileIds.contains(tile);
        }

        public void addTile(final int tile, final byte[] tileCells) {
            tileIds.add(tile);
            this.tileCells.add(tileCells);
        }

        public boolean mark(final Kind kind, final int bx, final int bz, final long day) {
            final int[] c = cellOf(origin, bx, bz);
            return BaseMap.mark(marks, kind, c[0], c[1], day);
        }

        public CompoundTag save() {
            final CompoundTag tag = new CompoundTag();
            tag.m_128356_("Origin", origin);
            final ListTag list = new ListTag();
            for (int i = 0; i < tileIds.size(); i++) {
                final CompoundTag t = new CompoundTag();
                // Tile ids below TILES fit in a byte.
                t.m_128344_("I", (byte) tileIds.get(i).intValue());
                t.m_128382_("Cells", tileCells.get(i));
                list.add(t);
            }
            tag.m_128365_("Tiles", list);
            final ListTag ml = new ListTag();
            marks.forEach(m -> ml.add(m.save()));
            tag.m_128365_("Marks", ml);
            return tag;
        }

        public static Sketch load(final CompoundTag tag) {
            final Sketch s = new Sketch(tag.m_128454_("Origin"));
            for (final Tag t : tag.m_128437_("Tiles", 10)) {
                final CompoundTag c = (CompoundTag) t;
                final int i = c.m_128445_("I");
                final byte[] b = c.m_128463_("Cells");
                // Each valid tile at most once.
                if (i >= 0 && i < TILES && b.length == TILE_BYTES && !s.hasTile(i)
                        && s.tileIds.size() < TILES) {
                    s.addTile(i, b);
                }
            }
            for (final Tag t : tag.m_128437_("Marks", 10)) {
                final Mark m = Mark.load((CompoundTag) t);
                if (m != null && s.marks.size() < MAX_MARKS) {
                    s.marks.add(m);
                }
            }
            s.looked = true;
            return s;
        }
    }

    /**
     * Merges a sketch into this map. Tiles are copied only if the sketch's origin is offset by whole
     * tiles; marks are shifted by the offset between the origins.
     *
     * @return {@code true} if the map changed; {@link #ver} is then incremented
     */
    public boolean apply(final Sketch sketch, final long day) {
        final int dx = originX(sketch.origin) - originX(origin);
        final int dz = originZ(sketch.origin) - originZ(origin);
        boolean changed = false;
        // The offset is in blocks; only whole-tile offsets keep the sketch's cells on this map's
        // grid. Java's % returns 0 for negative multiples too.
        if (dx % TILE_SPAN == 0 && dz % TILE_SPAN == 0) {
            final int tx0 = dx / TILE_SPAN;
            final int tz0 = dz / TILE_SPAN;
            for (int k = 0; k < sketch.tileIds.size(); k++) {
                final int t = sketch.tileIds.get(k);
                final int tx = t % TILES_X + tx0;
                final int tz = t / TILES_X + tz0;
                // Tiles that land outside the 4x4 grid are skipped, not clipped.
                if (tx < 0 || tz < 0 || tx >= TILES_X || tz >= TILES_X) {
                    continue;
                }
                final byte[] piece = sketch.tileCells.get(k);
                for (int i = 0; i < TILE * TILE; i++) {
                    setCell(tx * TILE + i % TILE, tz * TILE + i / TILE, get(piece, i));
                }
                final int at = tz * TILES_X + tx;
                tiles |= (short) (1 << at);
                // The day is capped at Integer.MAX_VALUE to fit the int array.
                tileDay[at] = (int) Math.min(Integer.MAX_VALUE, day);
                changed = true;
            }
        }
        for (final Mark m : sketch.marks) {
            // Block offset converted to cells; floorDiv rounds negative offsets down.
            final int x = m.x + Math.floorDiv(dx, CELL);
            final int z = m.z + Math.floorDiv(dz, CELL);
            changed |= mark(m.kind, x, z, m.day);
        }
        if (changed) {
            ver++;
        }
        return changed;
    }

    // -- NBT ----

    public CompoundTag save() {
        final CompoundTag tag = NestNbt.withUnknown(unknown);
        tag.m_128405_("Id", id);
        tag.m_128356_("Origin", origin);
        // Clones so the stored tag does not share arrays with this live map.
        tag.m_128382_("Cells", cells.clone());
        tag.m_128376_("Tiles", tiles);
        tag.m_128385_("TileDay", tileDay.clone());
        final ListTag list = new ListTag();
        marks.forEach(m -> list.add(m.save()));
        tag.m_128365_("Marks", list);
        tag.m_128405_("Ver", ver);
        return tag;
    }

    public static BaseMap load(final CompoundTag tag) {
        final BaseMap m = new BaseMap(tag.m_128451_("Id"), tag.m_128454_("Origin"));
        final byte[] cells = tag.m_128463_("Cells");
        // A shorter saved array leaves the rest as UNKNOWN; a longer one is truncated.
        System.arraycopy(cells, 0, m.cells, 0, Math.min(cells.length, BYTES));
        m.tiles = tag.m_128448_("Tiles");
        final int[] days = tag.m_128465_("TileDay");
        System.arraycopy(days, 0, m.tileDay, 0, Math.min(days.length, TILES));
        for (final Tag t : tag.m_128437_("Marks", 10)) {
            final Mark mark = Mark.load((CompoundTag) t);
            if (mark != null && m.marks.size() < MAX_MARKS) {
                m.marks.add(mark);
            }
        }
        m.ver = tag.m_128451_("Ver");
        // Keys this class does not read are kept and written back by save.
        m.unknown = NestNbt.unknown(tag, KEYS);
        return m;
    }

    private static final Set<String> KEYS = Set.of(
            "Id", "Origin", "Cells", "Tiles", "TileDay", "Marks", "Ver");
}
