package com.zenrovel.nest.secret;

import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestMaterializer;
import com.zenrovel.nest.build.BuildUnit;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.plan.RoomType;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.LongPredicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Wall spots for hidden-room entrances, gathered from four sources: done rooms,
 * done corridors, built extras with a doorway, and mine galleries. A spot is a
 * wall column beside an open floor cell that has open space above it, where
 * neither the wall cell nor the one above it is taken.
 */
public final class WallSpots {

    /**
     * Tags for where a spot came from, stored in Spot.from.
     */
    public static final byte ROOM = 0, CORRIDOR = 1, EXTRA = 2, MINE = 3;

    /** @param open the open cells of an extra, or all mine gallery cells; null for rooms and corridors. */
    public record Spot(StudySurveyor.Candidate c, @Nullable LongSet open,
                       byte from, @Nullable RoomType type, int floor) { }

    private record Cache(NestLayout layout, long sig, List<Spot> spots) { }
    /**
     * The cache holds nests weakly, so an entry goes away once its nest is no longer referenced.
     * The map is not synchronized.
     */
    private static final Map<Nest, Cache> CACHE = new WeakHashMap<>();

    private WallSpots() { }

    /** Drops all cached spot lists. */
    public static void clear() { CACHE.clear(); }

    /**
     * All wall spots of the nest, cached per nest, layout and signature. Null
     * when the done mines are not available.
     */
    @Nullable
    public static List<Spot> all(Nest nest, NestLayout layout, LongPredicate taken) {
        List<LongSet> mines = NestMaterializer.doneMines(nest, layout);
        if (mines == null) return null;
        long sig = signature(nest, layout, mines.size());
        Cache rc = CACHE.get(nest);
        // The cache is rebuilt when the layout object changes (by identity) or the signature
        // changes. The taken predicate is not part of the key, so a change to it alone does not
        // rebuild the list.
        if (rc == null || rc.layout != layout || rc.sig != sig) {
            rc = new Cache(layout, sig, make(nest, layout, taken, mines));
            CACHE.put(nest, rc);
        }
        return rc.spots;
    }

    /** Combines the number of done units, the mine count and the extras revision. */
    private static long signature(Nest nest, NestLayout layout, int mines) {
        int done = 0;
        for (int i = 0; i < layout.units().size() && i < nest.unitState.length; i++)
            if (nest.unitState[i] == 2) done++;
        // This is a mixing hash, not a unique key. For example, 1 done unit plus 0 mines gives the
        // same value as 0 done units plus 991 extra revisions.
        return done * 1000003L + mines * 1009L + nest.extrasRev;
    }

    private static List<Spot> make(Nest nest, NestLayout layout, LongPredicate taken,
                                   List<LongSet> mines) {
        List<Spot> out = new ArrayList<>();
        Long2IntOpenHashMap seen = new Long2IntOpenHashMap();
        // Done main units: rooms and corridors.
        for (BuildUnit u : layout.units()) {
            // Only main units that are done (state 2) contribute. Rooms pass their source as host;
            // corridors pass -1 and no type.
            if (!u.isMain() || u.index() >= nest.unitState.length
                || nest.unitState[u.index()] != 2) continue;
            boolean room = u.kind() == BuildUnit.UnitKind.ROOM;
            wall(NestMaterializer.unitCells(layout, u.index()), taken,
                room ? u.source() : -1,
                null, room ? ROOM : CORRIDOR, room ? u.type() : null, out, seen);
        }
        // Built, known extras with a doorway, except traps and annexes: their
        // cells minus the filled ones.
        for (Extra ex : nest.extras) {
            if (ex.state != 2 || !ex.known() || ex.isTrap()
                || Extra.annexKind(ex.kind) || NestExtras.doorway(ex) == 0) continue;
            LongOpenHashSet open = new LongOpenHashSet(ex.cells);
            // Filled cells are solid, so only the remaining cells count as open floor and
            // headroom.
            ex.fill.forEach(f -> open.remove(f.pos()));
            wall(open, taken, -1, open, EXTRA, null, out, seen);
        }
        // Mine galleries, each spot carrying the cells of all galleries.
        LongOpenHashSet galleries = new LongOpenHashSet();
        // Every mine spot carries the union of all galleries, not only its own mine's cells.
        mines.forEach(galleries::addAll);
        for (LongSet mine : mines)
            wall(mine, taken, -1, galleries, MINE, null, out, seen);
        return out;
    }

    /** One cell set's wall spots; {@code seen} keeps each wall cell and facing once. */
    private static void wall(LongSet cells, LongPredicate taken, int host,
                             @Nullable LongSet open, byte from, @Nullable RoomType type,
                             List<Spot> out, Long2IntOpenHashMap seen) {
        for (LongIterator it = cells.iterator(); it.hasNext(); ) {
            long k = it.next();
            // The next check needs open space above, so a spot requires at least two open cells in
            // a column: the floor cell and the one above it.
            int x = BlockPos.m_121983_(k), y = BlockPos.m_122008_(k), z = BlockPos.m_122015_(k);
            // Only floor cells with an open cell above them.
            if (cells.contains(BlockPos.m_121882_(x, y - 1, z))
                || !cells.contains(BlockPos.m_121882_(x, y + 1, z))) continue;
            for (Direction d : Direction.Plane.HORIZONTAL) {
                int bx = x + d.m_122429_(), bz = z + d.m_122431_();
                // Checkerboard: only every other wall column.
                if (((bx + bz) & 1) != 0) continue;
                long bk = BlockPos.m_121882_(bx, y, bz);
                if (taken.test(bk) || taken.test(BlockPos.m_121882_(bx, y + 1, bz))) continue;
                // Each horizontal facing has its own bit, so one wall cell can give up to four
                // spots, one per direction. Across all sources it gives at most one spot per
                // direction.
                int bit = 1 << d.m_122416_();
                int prev = seen.get(bk);
                if ((prev & bit) != 0) continue;
                seen.put(bk, prev | bit);
                out.add(new Spot(new StudySurveyor.Candidate(
                    new BlockPos(bx, y, bz), d, host), open, from, type, y));
            }
        }
    }
}
