/*
 * Keeps each nest's list of extras, capped at MAX with at most one per kind when added through
 * add, and two weakly keyed caches derived from it. Built holds each extra's layout unit, its
 * surrounding chunks, the union of all extra cells, wall-line blocks at doorway cells and annex
 * seal blocks; Owned holds cells of standing extras plus cover of open traps. Both caches are
 * tagged with extrasRev, so every change to the extras must bump it through add, state, block or
 * changed, or readers get stale sets.
 */
package com.zenrovel.nest.secret;

import com.zenrovel.nest.Nest;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.OpList;
import com.zenrovel.nest.farm.LumberYard;
import com.zenrovel.nest.farm.StableAlways;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Per-nest extras (rooms) and the cell sets derived from them, cached per
 * extras revision.
 */
public final class NestExtras {

    /** Base offset for extra section indexes. */
    public static final int EXTRA_BASE = 1 << 20;

    /** Per-nest cap on extras. */
    public static final int MAX = 32;

    private NestExtras() {
    }

    /**
     * Offsets a slot past EXTRA_BASE, e.g. slot 3 gives 1048576 + 3 = 1048579.
     */
    public static int index(int slot) {
        return EXTRA_BASE + slot;
    }

    public static final class Built {
        final NestLayout layout;
        final int rev;
        public final NestLayout.ExtraUnit[] units;
        public final long[][] halos;
        public final LongOpenHashSet cells = new LongOpenHashSet();
        final Long2ObjectOpenHashMap<BlockState> walls = new Long2ObjectOpenHashMap<>();
        public final Long2ObjectOpenHashMap<BlockState> annexSeals = new Long2ObjectOpenHashMap<>();

        Built(Nest n, NestLayout layout) {
            this.layout = layout;
            // Snapshot of the revision that built compares against to decide whether this cache is
            // stale.
            this.rev = n.extrasRev;
            // units and halos run parallel to n.extras; an entry stays null when the extra is not
            // known or the layout has no unit for it.
            units = new NestLayout.ExtraUnit[n.extras.size()];
            halos = new long[units.length][];
            for (int i = 0; i < units.length; i++) {
                Extra e = n.extras.get(i);
                // Cells are collected for every extra, known or not, so cells() covers extras that
                // have no unit.
                for (long cell : e.cells) {
                    cells.add(cell);
                }
                if (e.known()) {
                    NestLayout.ExtraUnit unit = layout.extraUnit(e);
                    if (unit != null) {
                        units[i] = unit;
                        halos[i] = NestLayout.chunksAround(unit.unit().box());
                        if (Extra.annexKind(e.kind)) {
                            OpList ops = unit.ops();
                            for (int k = 0; k < ops.size(); k++) {
                                // Only ops with kind id 1 become seals, keyed by position; a later
                                // op at the same position overwrites an earlier one.
                                if (ops.kindId(k) == 1) {
                                    annexSeals.put(ops.pos(k), ops.state(k));
                                }
                            }
                        }
                        // Only the leading doorway cells are checked, capped by the cell count: a
                        // doorway of 2 on a one-cell extra checks only cells[0].
                        for (int k = 0; k < Math.min(doorway(e), e.cells.length); k++) {
                            BlockState line = layout.lineAt(e.cells[k]);
                            if (line != null) {
                                walls.put(e.cells[k], line);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Weak keys let a nest's cache entries go once the nest itself is no longer referenced.
     */
    private static final Map<Nest, Built> BUILT = new WeakHashMap<>();
    private record Owned(int rev, LongSet cells) {}
    private static final Map<Nest, Owned> OWNED = new WeakHashMap<>();

    /**
     * How many of the extra's leading cells are matched against the shell's
     * wall line.
     */
    public static int doorway(Extra e) {
        // Lumber and stable get 2 only for form 2, otherwise 0; any kind not listed gets 1.
        return switch (e.kind) {
            case "gravel", "pit" -> 0;
            case "lumber" -> LumberYard.form(e) == 2 ? 2 : 0;
            case "stable" -> StableAlways.form(e) == 2 ? 2 : 0;
            case "kennel", "slaughter", "trophy", "garden",
                 "zoo", "pens", "annex", "annex2", "hq",
                 "study", "infirmary",
                 "mushroom", "mushroom2", "mushroom3" -> 2;
            default -> 1;
        };
    }

    public static Built built(Nest n, NestLayout layout) {
        Built b = BUILT.get(n);
        // Rebuilds on a new layout instance, a changed revision, or a list size that differs from
        // the cached arrays.
        if (b == null || b.layout != layout || b.rev != n.extrasRev
                || b.units.length != n.extras.size()) {
            b = new Built(n, layout);
            BUILT.put(n, b);
        }
        return b;
    }

    public static LongSet cells(Nest n, NestLayout layout) {
        // With no extras this returns the shared empty set without building or caching anything.
        return n.extras.isEmpty() ? LongSets.EMPTY_SET : built(n, layout).cells;
    }

    /**
     * Cells of standing extras (including their fill) plus the cover cells of
     * open traps.
     */
    public static LongSet owned(Nest n) {
        if (n.extras.isEmpty()) return LongSets.EMPTY_SET;
        Owned o = OWNED.get(n);
        // Only the revision is compared here; this cache does not depend on the layout.
        if (o == null || o.rev != n.extrasRev) {
            LongOpenHashSet out = new LongOpenHashSet();
            for (Extra e : n.extras) {
                if (e.standing()) {
                    for (long c : e.cells) {
                        out.add(c);
                    }
                    // Fill positions count only while the extra is standing, like its own cells.
                    e.fill.forEach(f -> out.add(f.pos()));
                }
                if (e.trap != null && e.trap.open()) {
                    for (long c : e.cover) {
                        out.add(c);
                    }
                }
            }
            o = new Owned(n.extrasRev, out);
            OWNED.put(n, o);
        }
        return o.cells;
    }

    public static boolean owns(Nest n, long pos) {
        return !n.extras.isEmpty() && owned(n).contains(pos);
    }

    /**
     * Whether {@code cur} is the block of the recorded wall line or annex seal
     * at this position.
     */
    public static boolean ownWall(Nest n, NestLayout layout, BlockPos pos, BlockState cur) {
        if (n.extras.isEmpty()) return false;
        Built b = built(n, layout);
        // The wall line is looked up first, so where a position is in both maps the wall block
        // wins over the seal.
        BlockState line = b.walls.get(pos.m_121878_());
        if (line == null) line = b.annexSeals.get(pos.m_121878_());
        // Matches by block only, so a different state of the same block still counts.
        return line != null && cur.m_60713_(line.m_60734_());
    }

    /** The first extra of this kind, or null. */
    @Nullable
    public static Extra of(Nest n, String kind) {
        for (Extra e : n.extras) {
            if (e.kind.equals(kind)) {
                return e;
            }
        }
        return null;
    }

    /** Append unless the per-nest cap is reached or this kind already exists. */
    public static boolean add(Nest n, Extra e) {
        // A rejected add leaves the list and the revision untouched.
        if (n.extras.size() >= MAX || of(n, e.kind) != null) {
            return false;
        }
        n.extras.add(e);
        changed(n);
        return true;
    }

    /** Bump the extras revision so derived cell caches are rebuilt. */
    public static void changed(Nest n) {
        n.extrasRev++;
    }

    /** Recompute {@code state} from laid-vs-total progress. */
    public static void state(Nest n, Extra e, int size) {
        // State 3, set by block, is final; progress no longer changes it.
        if (e.state == 3) {
            return;
        }
        // With size 10: placed 0 gives 0, placed 4 gives 1, placed 10 or more gives 2; built is
        // set on completion and never reset here.
        byte now = e.placed >= size ? (byte) 2
                : e.placed > 0 ? (byte) 1 : (byte) 0;
        if (now == 2) {
            e.built = 1;
        }
        // The revision is bumped only on a real state change, so repeated calls keep the caches.
        if (now != e.state) {
            e.state = now;
            changed(n);
        }
    }

    /** Mark the extra as blocked, with its placement counted as complete. */
    public static void block(Nest n, Extra e, int size) {
        // Blocking always bumps the revision, even if the extra was already blocked.
        e.state = 3;
        e.placed = size;
        changed(n);
    }

    /** Drop the cached data for this nest. */
    public static void drop(Nest n) {
        // The next built or owned call for this nest rebuilds from scratch.
        BUILT.remove(n);
        OWNED.remove(n);
    }

    /**
     * Empties both caches for every nest.
     */
    public static void clear() {
        BUILT.clear();
        OWNED.clear();
    }
}
