/*
 * Plans, records and checks underground annexes that hang off a doorway. `make` builds a plan as a
 * list of local cells from four numbers, and `cells` caches these lists in a small
 * least-recently-used map. `record` maps that list through the doorway's frame into an Extra, adds
 * a lantern per room, and stores the four numbers on the room tag. `corridor` and `slots` later
 * rebuild the corridor frame from the first recorded cell and those numbers. `depth` picks the
 * stub depth, and `fitsCorridor`, `fitsRoom` and `body` test a plan or room against the loaded
 * world, returning the first failing reason.
 */
package com.zenrovel.nest.secret;

import com.zenrovel.nest.OpSafety;
import com.zenrovel.nest.build.BuildUnit;
import com.zenrovel.nest.build.LocalFrame;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.kits.ExtraKit;
import com.zenrovel.nest.farm.TimberProps;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** The plan of an annex: a stair stub going down from a doorway, then a corridor with lanterns
 * and room slots on both sides. The plan is a function of {@code (depth, stair, turn, side)},
 * which is all an {@link Extra} stores about it. */
public final class Annex {
    /** Blocks between rooms along the corridor. */
    public static final int SPACING = 12;
    /** Offset of the first room slot along the corridor. */
    public static final int FIRST = 6;
    /**
     * `slots` clamps the stored side count to the range 1..MAX_SIDE.
     */
    public static final int MIN_SIDE = 2, MAX_SIDE = 6;
    /** How far under the lowest main unit the corridor should run. */
    public static final int BELOW = 6;
    /**
     * `depth` never returns less than MIN_DEPTH and returns 0 instead of any depth above
     * MAX_DEPTH.
     */
    public static final int MIN_DEPTH = 3, MAX_DEPTH = 64;

    // Directions of the stair and of the corridor's turn.
    public static final int STRAIGHT = 0, RIGHT = 1, LEFT = 2;

    // Keys of the plan on the room tag.
    public static final String DEPTH = "Depth", STAIR = "Stair", TURN = "Turn", SIDE = "Side";

    private Annex() {}

    public static int length(int side) {
        // The extra block lets the last lantern, at SPACING * side, fall inside the corridor.
        // Example: side 2 gives 25 rows, z 0..24, with lanterns at z 12 and 24.
        return SPACING * side + 1;
    }

    static LocalFrame stairLocal(int stair) {
        // The stair frame starts one block in front of the doorway; RIGHT uses
        // COUNTERCLOCKWISE_90, LEFT uses CLOCKWISE_90, and any other value goes straight.
        Rotation r = stair == RIGHT ? Rotation.COUNTERCLOCKWISE_90 : stair == LEFT ? Rotation.CLOCKWISE_90 : Rotation.NONE;
        return new LocalFrame(new BlockPos(0, 0, 1), r);
    }

    // Frame of the corridor at the foot of the stair, turned by {@code turn}.
    static LocalFrame corridorLocal(int depth, int stair, int turn) {
        // The stair's last step stands at (0, -depth, depth). A straight corridor starts one block
        // past that step, while a turned corridor starts one block beside it and is rotated by the
        // same mapping as the stair.
        BlockPos bed = switch (turn) {
            case RIGHT -> new BlockPos(1, -depth, depth);
            case LEFT -> new BlockPos(-1, -depth, depth);
            default -> new BlockPos(0, -depth, depth + 1);
        };
        return stairLocal(stair).child(new LocalFrame(bed, turn(turn)));
    }

    public static boolean shapeOk(int stair, int turn) {
        // Accepts a straight stair with any turn, or a stair and a turn in opposite directions;
        // for example RIGHT then LEFT passes, while RIGHT then RIGHT fails.
        return stair == STRAIGHT || stair == RIGHT && turn == LEFT || stair == LEFT && turn == RIGHT;
    }

    private static Rotation turn(int turn) {
        return turn == RIGHT ? Rotation.COUNTERCLOCKWISE_90 : turn == LEFT ? Rotation.CLOCKWISE_90 : Rotation.NONE;
    }

    // Most recently used plans, keyed by their four numbers.
    private static final int CACHED = 32;
    /**
     * With access order set to true, every lookup moves its entry to the end, so removeEldestEntry
     * drops the least recently used plan once more than 32 are held. Because of that, even reads
     * change the map, which is why each use locks on it.
     */
    private static final java.util.Map<Long, java.util.List<BlockPos>> CELLS =
            new java.util.LinkedHashMap<>(64, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(java.util.Map.Entry<Long, java.util.List<BlockPos>> eldest) {
                    return size() > CACHED;
                }
            };

    /** Local cells of the plan, from the doorway through the stair to the end of the corridor. */
    public static java.util.List<BlockPos> cells(int depth, int stair, int turn, int side) {
        synchronized (CELLS) {
            // Each number gets its own 8-bit field. Example: depth 10, stair 1, turn 2, side 3
            // give the key 0x0A010203. The copy is unmodifiable, so callers share the cached list
            // safely.
            return CELLS.computeIfAbsent((long) depth << 24 | (long) stair << 16 | (long) turn << 8 | side,
                    key -> java.util.List.copyOf(make(depth, stair, turn, side)));
        }
    }

    /** Drops the cached plans. */
    public static void clear() {
        synchronized (CELLS) {
            CELLS.clear();
        }
    }

    private static java.util.List<BlockPos> make(int depth, int stair, int turn, int side) {
        // The linked set drops cells where the stair and corridor overlap but keeps insertion
        // order. The two doorway cells therefore stay at indexes 0 and 1, which `fitsCorridor`
        // (subList(0, 2)) and `corridor` (cells[0]) both depend on.
        java.util.LinkedHashSet<BlockPos> c = new java.util.LinkedHashSet<>();

        // Doorway, then the stair: three high, one block down per step.
        c.add(new BlockPos(0, 0, 0));
        c.add(new BlockPos(0, 1, 0));
        LocalFrame st = stairLocal(stair);
        // The first stair column stands level with the doorway, and step i then drops to y
        // -i..-i+2 at z = i. Example: depth 3 ends with cells y -3..-1 at z 3.
        for (int y = 0; y <= 2; y++) c.add(st.toWorld(0, y, 0));
        for (int i = 1; i <= depth; i++)
            for (int y = 0; y <= 2; y++) c.add(st.toWorld(0, -i + y, i));

        // Corridor: three wide, three high.
        LocalFrame ch = corridorLocal(depth, stair, turn);
        int len = length(side);
        // In the corridor frame, the corridor fills x -1..1, y 0..2 and z 0..length-1.
        for (int z = 0; z < len; z++)
            for (int y = 0; y <= 2; y++)
                for (int x = -1; x <= 1; x++) c.add(ch.toWorld(x, y, z));

        return new java.util.ArrayList<>(c);
    }

    static List<ExtraKit.Piece> fill(int depth, int stair, int turn, int side) {
        LocalFrame ch = corridorLocal(depth, stair, turn);
        // One lantern per room along the corridor, alternating sides.
        var lantern = Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, false);
        List<ExtraKit.Piece> fill = new ArrayList<>(side);
        // Lanterns sit on the corridor floor at z = SPACING * k, on x = +1 for odd k and x = -1
        // for even k. Example: side 3 gives (1,0,12), (-1,0,24) and (1,0,36), the last row of a
        // 37-long corridor.
        for (int k = 1; k <= side; k++)
            fill.add(new ExtraKit.Piece(ch.toWorld(k % 2 == 1 ? 1 : -1, 0, SPACING * k), lantern));
        return fill;
    }

    public static Extra record(String pack, StudySurveyor.Candidate c,
                               int depth, int stair, int turn, int side) {
        // Local cells are placed through the candidate's doorway frame and stored packed, so
        // cells[0] is the world doorway. The lantern states go through the same frame so they turn
        // with it.
        LocalFrame frame = ExtraKit.frame(c.doorway(), c.out());
        java.util.List<BlockPos> local = cells(depth, stair, turn, side);
        long[] cells = new long[local.size()];
        for (int i = 0; i < cells.length; i++) cells[i] = frame.toWorld(local.get(i)).m_121878_();
        Extra extra = new Extra(pack, Extra.KINDS.indexOf(pack), cells);
        // The face is kept so `corridor` can rebuild the frame; a record without one is treated as
        // facing SOUTH.
        extra.face = c.out();
        extra.cave = true;
        extra.annex = true;
        for (ExtraKit.Piece piece : fill(depth, stair, turn, side))
            extra.fill.add(new Extra.Fill(frame.toWorld(piece.cell()).m_121878_(),
                    frame.toWorld(piece.state())));
        // The plan is kept as its four numbers.
        extra.room.m_128405_("Depth", depth);
        extra.room.m_128344_("Stair", (byte) stair);
        extra.room.m_128344_("Turn", (byte) turn);
        extra.room.m_128344_("Side", (byte) side);
        return extra;
    }

    /** The world frame of the corridor, rebuilt from the record's doorway and its stored numbers. */
    public static LocalFrame corridor(Extra extra) {
        LocalFrame stub = ExtraKit.frame(BlockPos.m_122022_(extra.cells[0]),
                extra.face != null ? extra.face : Direction.SOUTH);
        return stub.child(corridorLocal(extra.room.m_128451_(DEPTH), extra.room.m_128445_(STAIR), extra.room.m_128445_(TURN)));
    }

    /** Room slots on both sides of the corridor. */
    public static java.util.List<StudySurveyor.Candidate> slots(Extra extra) {
        LocalFrame ch = corridor(extra);
        // A missing Side key reads as 0 and is raised to 1, so every annex offers at least one
        // pair of slots.
        int side = Math.max(1, Math.min(MAX_SIDE, extra.room.m_128445_(SIDE)));
        java.util.List<StudySurveyor.Candidate> out = new java.util.ArrayList<>(2 * side);
        // Each k gives two candidates, +x first and then -x, two blocks off the centre line, just
        // past the corridor's wall. They face EAST or WEST in the corridor frame. Example: side 2
        // puts slots at z 6 and 18, between the lanterns at 12 and 24.
        for (int k = 0; k < side; k++)
            for (int side2 : new int[] {1, -1})
                out.add(new StudySurveyor.Candidate(
                        ch.toWorld(2 * side2, 0, FIRST + SPACING * k),
                        ch.toWorld(side2 > 0 ? Direction.EAST : Direction.WEST), -1));
        return out;
    }

    /** Stub depth that puts the corridor {@value #BELOW} under the lowest main unit, kept above the
     * claim and the build floor; 0 if no depth fits. */
    public static int depth(NestLayout layout, StudySurveyor.Context level, int floor, int minBuild) {
        // Starts from the lowest box bottom among the main units, or from floor when there are
        // none.
        int lowest = Integer.MAX_VALUE;
        for (BuildUnit u : layout.units())
            if (u.isMain()) lowest = Math.min(lowest, u.box().m_162396_());
        if (lowest == Integer.MAX_VALUE) lowest = floor;
        int target = lowest - BELOW;
        // The corridor must stay at least 2 above the claim's bottom and 4 above minBuild.
        int bottom = Math.max(level.claim().m_162396_() + 2, minBuild + 4);
        target = Math.max(target, bottom);
        int depth = Math.max(MIN_DEPTH, floor - target);
        // Example: floor 70, lowest main unit 64, bottom 2: target 58, depth 12, kept. Floor 10,
        // no main unit, bottom 8: target 8, depth raised to 3, 10 - 3 = 7 < 8, so 0.
        return floor - depth >= bottom && depth <= MAX_DEPTH ? depth : 0;
    }

    public static StudySurveyor.Why fitsCorridor(StudySurveyor.Candidate c, java.util.List<BlockPos> cells,
                                                 StudySurveyor.Context level,
                                                 @Nullable java.util.function.LongPredicate touchesCave,
                                                 LongSet rooms) {
        StudySurveyor.Why fits = RoomFit.place(cells, level);
        if (fits != StudySurveyor.Why.OK) return fits;
        if (RoomFit.inPlannedRoom(c, cells, level)) return StudySurveyor.Why.ROOM;
        // Only the first 12 cells, the doorway and the top of the stair, are tested for nearness
        // to existing room doors.
        if (RoomFit.nearDoor(cells.subList(0, Math.min(cells.size(), 12)), rooms))
            return StudySurveyor.Why.DOOR;
        StudySurveyor.Why exit = RoomFit.doorway(c, cells.subList(0, 2), level, touchesCave);
        if (exit != StudySurveyor.Why.OK) return exit;
        // Cells 0 and 1 are left out here because `doorway` has already checked them.
        return body(cells, 2, level, touchesCave, null);
    }

    public static StudySurveyor.Why fitsRoom(StudySurveyor.Candidate c, StudySurveyor.Context level,
                                             RoomFit.Shape shape, LongSet own,
                                             Long2ObjectMap<BlockState> seals, LongSet rooms) {
        java.util.List<BlockPos> cells = RoomFit.cells(c, shape);
        StudySurveyor.Why fits = RoomFit.place(cells, level);
        if (fits != StudySurveyor.Why.OK) return fits;
        if (RoomFit.inPlannedRoom(c, cells, level)) return StudySurveyor.Why.ROOM;
        if (RoomFit.nearDoor(cells, rooms)) return StudySurveyor.Why.DOOR;

        // The doorway cells must be natural or our own seal, and open onto the annex behind them.
        Direction out = c.out(), front = out.m_122424_();
        // The first shape.doorway() cells are the room's doorway column. Each must be free and
        // either natural or already the planned seal block, and the block one step toward the
        // annex must be air-like and belong to it.
        for (int y = 0; y < shape.doorway(); y++) {
            BlockPos at = cells.get(y);
            BlockState state = level.reader().state(at);
            BlockState behind = level.reader().state(at.m_121945_(front));
            if (state == null || behind == null) return StudySurveyor.Why.UNLOADED;
            BlockState plan = seals.get(at.m_121878_());
            boolean sealed = plan != null && state.m_60713_(plan.m_60734_());
            if (level.taken().test(at.m_121878_())
                    || !sealed && !OpSafety.natural(level.getter(), at, state)) return StudySurveyor.Why.DOOR;
            if (!OpSafety.airLike(behind) || !own.contains(at.m_121945_(front).m_121878_()))
                return StudySurveyor.Why.DOOR;
        }
        // Here the annex's own cells act as the gate, so ring cells around the doorway may border
        // the corridor the room opens onto.
        return body(cells, shape.doorway(), level, own::contains, seals);
    }

    /** Checks the cells after the doorway, then the rings one and two blocks around all cells;
     * ring cells next to the doorway may touch the host. */
    private static StudySurveyor.Why body(java.util.List<BlockPos> cells, int doorway, StudySurveyor.Context level,
                                          @Nullable java.util.function.LongPredicate touchesCave,
                                          @Nullable Long2ObjectMap<BlockState> seals) {
        NestLayout layout = level.layout();
        LongOpenHashSet own = new LongOpenHashSet(cells.size());
        cells.forEach(c -> own.add(c.m_121878_()));

        // Each cell after the doorway must be unclaimed, clear of the layout and free of fluid,
        // and either natural or air-like with no sky light; any failure is ROCK.
        for (int i = doorway; i < cells.size(); i++) {
            BlockPos at = cells.get(i);
            BlockState state = level.reader().state(at);
            if (state == null) return StudySurveyor.Why.UNLOADED;
            long key = at.m_121878_();
            if (level.taken().test(key) || layout.touches(key)
                    || !state.m_60819_().m_76178_()
                    || (!OpSafety.airLike(state) && !OpSafety.natural(level.getter(), at, state))
                    || (OpSafety.airLike(state) && level.reader().skyLight(at) > 0))
                return StudySurveyor.Why.ROCK;
        }

        LongOpenHashSet ring = new LongOpenHashSet();
        LongOpenHashSet horizon = new LongOpenHashSet();
        LongOpenHashSet exit = new LongOpenHashSet();
        for (int i = 0; i < cells.size(); i++) {
            BlockPos cell = cells.get(i);
            for (int x = -2; x <= 2; x++)
                for (int y = -2; y <= 2; y++)
                    for (int z = -2; z <= 2; z++) {
                        long around = BlockPos.m_121882_(cell.m_123341_() + x, cell.m_123342_() + y,
                                cell.m_123343_() + z);
                        if (own.contains(around)) continue;
                        // Blocks within one step of a cell in every axis form the ring, and those
                        // exactly two steps away form the horizon; ring blocks next to the doorway
                        // cells are also noted in exit.
                        boolean wall = Math.max(Math.abs(x), Math.max(Math.abs(y), Math.abs(z))) <= 1;
                        (wall ? ring : horizon).add(around);
                        if (wall && i < doorway) exit.add(around);
                    }
        }
        // A block can be two steps from one cell but one step from another. Example: cells (0,0,0)
        // and (1,0,0) put (2,0,0) in both sets, so it is kept only in the stricter ring.
        horizon.removeAll(ring);

        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (LongIterator it = ring.iterator(); it.hasNext();) {
            long key = it.next();
            BlockState state = level.reader().state(at.m_122188_(key));
            if (state == null) return StudySurveyor.Why.UNLOADED;
            boolean gate = layout.carveCells().contains(key)
                    || layout.touches(key) || (touchesCave != null && touchesCave.test(key));
            // A ring block beside the doorway may open onto a carve cell, the layout or the cave,
            // which lets the annex connect to its host.
            if (exit.contains(key) && gate) continue;
            if (level.taken().test(key)) return StudySurveyor.Why.ROCK;
            // Any other ring block touching the layout must be a solid wall: air-like,
            // fluid-bearing or m_155947_ states there fail.
            if (layout.touches(key)) {
                if (OpSafety.airLike(state) || !state.m_60819_().m_76178_() || state.m_155947_())
                    return StudySurveyor.Why.ROCK;
                continue;
            }
            if (seals != null) {
                BlockState plan = seals.get(key);
                if (plan != null && state.m_60713_(plan.m_60734_())) continue;
            }
            if (foreign(level, at, state)) return StudySurveyor.Why.ROCK;
        }

        // The horizon is looser than the ring: claimed, layout and carve blocks are skipped rather
        // than failing.
        for (LongIterator it = horizon.iterator(); it.hasNext();) {
            long key = it.next();
            BlockState state = level.reader().state(at.m_122188_(key));
            if (state == null) return StudySurveyor.Why.UNLOADED;
            if (level.taken().test(key) || layout.touches(key)
                    || layout.carveCells().contains(key)) continue;
            if (seals != null) {
                BlockState plan = seals.get(key);
                if (plan != null && state.m_60713_(plan.m_60734_())) continue;
            }
            if (foreign(level, at, state)) return StudySurveyor.Why.ROCK;
        }

        return StudySurveyor.Why.OK;
    }

    /** A block that is neither air, natural nor rock-like, unless it is a replaceable liquid. */
    private static boolean foreign(StudySurveyor.Context level, BlockPos at, BlockState state) {
        // Only a block that fails all three tests, air-like, natural and rock-like, can be
        // foreign; the last clause then decides by its fluid, by m_155947_, and by whether it is a
        // LiquidBlock or passes m_247087_.
        return !OpSafety.airLike(state) && !OpSafety.natural(level.getter(), at, state)
                && !TimberProps.rockLike(level.taken(), at, state)
                && (state.m_60819_().m_76178_()
                || state.m_155947_()
                || !(state.m_60734_() instanceof LiquidBlock) && !state.m_247087_());
    }

    /**
     * A cheap pre-check that reads no block states: it is true at the first cell from index `from`
     * that fails the claim box test, is taken or touches the layout, and false when no cells are
     * left to check.
     */
    static boolean quickMiss(java.util.List<BlockPos> cells, int from, StudySurveyor.Context level) {
        BoundingBox c = level.claim();
        for (int i = from; i < cells.size(); i++) {
            BlockPos at = cells.get(i);
            long key = at.m_121878_();
            if (!c.m_71051_(at) || level.taken().test(key) || level.layout().touches(key)) return true;
        }
        return false;
    }
}
