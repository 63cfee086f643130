package com.zenrovel.nest.secret;

import com.zenrovel.SZConfig;
import com.zenrovel.nest.MineSurveyor;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.OpSafety;
import com.zenrovel.nest.build.BuildUnit;
import com.zenrovel.nest.build.LocalFrame;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.kits.ExtraKit;
import com.zenrovel.nest.farm.TimberProps;
import com.zenrovel.nest.plan.Corridor;
import com.zenrovel.nest.plan.PlannedRoom;
import com.zenrovel.nest.plan.RockGrid;
import com.zenrovel.nest.secret.StudySurveyor.Why;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.List;
import java.util.function.LongPredicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** Decides whether a shaped room fits behind a doorway candidate. */
public final class RoomFit {
    /**
     * @param cells   the room's cells in local frame, doorway cells first
     * @param doorway how many leading cells form the doorway
     * @param open    whether cells on the host side of the doorway line are checked as open host space
     */
    public record Shape(List<BlockPos> cells, int doorway, boolean open) {
        public Shape(List<BlockPos> cells, int doorway) {
            this(cells, doorway, false);
        }
    }

    public static final Shape STUDY = new Shape(List.copyOf(ExtraKit.studyCells()), 2);

    private RoomFit() {}

    /** The shape's cells turned into world positions for the candidate's doorway and facing. */
    public static List<BlockPos> cells(StudySurveyor.Candidate c, Shape shape) {
        LocalFrame f = ExtraKit.frame(c.doorway(), c.out());
        List<BlockPos> cells = new ArrayList<>(shape.cells().size());
        for (BlockPos p : shape.cells()) cells.add(f.toWorld(p));
        return cells;
    }

    /** Doorway cells of every extra in the nest except {@code except} and those in state 3. */
    public static LongSet doors(Nest n, @Nullable Extra except) {
        LongOpenHashSet doors = new LongOpenHashSet();
        for (Extra e : n.extras) {
            if (e == except || e.state == 3) continue;
            for (int k = 0; k < Math.min(NestExtras.doorway(e), e.cells.length); k++) doors.add(e.cells[k]);
        }
        return doors;
    }

    /** {@link #check} with caves allowed as configured. */
    public static StudySurveyor.Why check(StudySurveyor.Candidate c, StudySurveyor.Context ctx, Shape shape, LongSet doors) {
        return check(c, ctx, shape, doors, SZConfig.roomsInCaves());
    }

    public static StudySurveyor.Why check(StudySurveyor.Candidate c, StudySurveyor.Context ctx, Shape shape, LongSet doors, boolean caves) {
        return check(c, ctx, shape, doors, caves, null);
    }

    /**
     * @param hostOpen cells the host will have opened, treated as carved for the doorway rule
     */
    public static StudySurveyor.Why check(StudySurveyor.Candidate c, StudySurveyor.Context ctx, Shape shape, LongSet doors,
            boolean caves, @Nullable LongPredicate hostOpen) {
        NestLayout layout = ctx.layout();
        List<BlockPos> world = cells(c, shape);
        Why where = place(world, ctx);
        // Placement is checked before any block is read, so a claim or structure clash is reported
        // even where the area is unloaded.
        if (where != Why.OK) return where;
        if (inPlannedRoom(c, world, ctx)) return Why.ROOM;
        if (nearDoor(world, doors)) return Why.DOOR;
        int doorway = shape.doorway();
        LongOpenHashSet self = new LongOpenHashSet();
        world.forEach(p -> self.add(p.m_121878_()));
        // Only the leading doorway cells go through the doorway rule; the remaining cells are the
        // body checked in the loop below.
        Why door = doorway(c, world.subList(0, doorway), ctx, hostOpen);
        if (door != Why.OK) return door;
        if (shape.open()) {
            door = front(c, world, ctx);
            if (door != Why.OK) return door;
        }

        // A cell already taken or touched by the layout fails even if its block is natural rock.
        // Cave air only counts on the room side of the doorway line (depth 0 or more).
        for (int i = doorway; i < world.size(); i++) { // the room's body must be natural rock, or cave air if allowed
            BlockPos p = world.get(i);
            BlockState state = ctx.reader().state(p);
            if (state == null) return Why.UNLOADED;
            long key = p.m_121878_();
            if (ctx.taken().test(key) || layout.touches(key)) return Why.ROCK;
            if (OpSafety.natural(ctx.getter(), p, state) || caves && depth(c, key) >= 0 && caveAir(ctx, p, state)) continue;
            return Why.ROCK;
        }

        // rings around the shape: d1 within one block, d2 two blocks out; atHeight is d1 around the doorway cells
        LongOpenHashSet d1 = new LongOpenHashSet(), d2 = new LongOpenHashSet(), atHeight = new LongOpenHashSet();
        for (int i = 0; i < world.size(); i++) {
            BlockPos p = world.get(i);
            // Each cell scans a 5x5x5 cube; Chebyshev distance 1 goes to d1 and 2 to d2, so a
            // neighbour can land in both and is dropped from d2 below.
            for (int dx = -2; dx <= 2; dx++) for (int dy = -2; dy <= 2; dy++) for (int dz = -2; dz <= 2; dz++) {
                long n = BlockPos.m_121882_(p.m_123341_() + dx, p.m_123342_() + dy, p.m_123343_() + dz);
                if (self.contains(n)) continue;
                boolean near = Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz))) <= 1;
                (near ? d1 : d2).add(n);
                if (near && i < doorway) atHeight.add(n);
            }
        }
        // A cell within one block of any shape cell takes the stricter d1 rule, even when it is
        // two out from another cell.
        d2.removeAll(d1);
        BlockPos.MutableBlockPos mb = new BlockPos.MutableBlockPos();
        for (long k : d1) {
            BlockState state = ctx.reader().state(mb.m_122188_(k));
            if (state == null) return Why.UNLOADED;
            // carved or built by this nest, or opened by the host
            boolean akin = layout.carveCells().contains(k) || layout.touches(k) || hostOpen != null && hostOpen.test(k);
            boolean cave = caves && !akin && depth(c, k) >= 0 && caveAir(ctx, mb, state);
            boolean wall = OpSafety.natural(ctx.getter(), mb, state) || TimberProps.rockLike(ctx.taken(), mb, state);
            // Host-side cells of an open shape are judged only as host space; they are never
            // required to be rock.
            if (shape.open() && hostSide(c, k)) {
                if (!hostOk(ctx, mb, state, k)) return Why.ROCK;
                continue;
            }
            // Around the doorway the nest's own carved or built cells are accepted whatever they
            // hold, so the doorway can join the host's open space.
            if (atHeight.contains(k)) {
                if (akin) continue;
                if (ctx.taken().test(k) || !wall && !cave) return Why.ROCK;
                continue;
            }
            // elsewhere the nest's own cells only count as wall when solid
            if (ctx.taken().test(k) || !wall && !(akin && solid(state)) && !cave) return Why.ROCK;
        }
        for (long k : d2) {
            BlockState state = ctx.reader().state(mb.m_122188_(k));
            if (state == null) return Why.UNLOADED;
            if (shape.open() && hostSide(c, k)) {
                if (!hostOk(ctx, mb, state, k)) return Why.ROCK;
                continue;
            }
            // outside the nest: no fluid, rock or dark air only
            boolean nest = ctx.taken().test(k) || layout.touches(k);
            // A d2 cell outside the nest fails on any fluid, on anything that is neither air nor
            // rock, or on air that sees sky light.
            if (!nest && (!state.m_60819_().m_76178_() || !(OpSafety.airLike(state)
                    || OpSafety.natural(ctx.getter(), mb, state) || TimberProps.rockLike(ctx.taken(), mb, state))
                    || OpSafety.airLike(state) && ctx.reader().skyLight(mb) > 0))
                return Why.ROCK;
        }
        return Why.OK;
    }

    /** Claims at both corners of the box, and distance from planned and loaded structures. */
    static StudySurveyor.Why place(List<BlockPos> cells, StudySurveyor.Context ctx) {
        // The shape always has cells, since the doorway count is taken from its head; an empty
        // list would throw here.
        BoundingBox box = BoundingBox.m_162378_(cells).orElseThrow();
        // Only the minimum and maximum corners are tested for claims, not every cell in between.
        if (!ctx.claim().m_260866_(box.m_162395_(), box.m_162396_(), box.m_162398_())
                || !ctx.claim().m_260866_(box.m_162399_(), box.m_162400_(), box.m_162401_())) {
            return Why.CLAIM;
        }
        int margin = RockGrid.structureMargin();
        for (BoundingBox b : ctx.layout().plan.structs())
            if (b.m_191961_(margin).m_71049_(box.m_191961_(1))) return Why.STRUCTURE;

        // Without a probe, or with the loaded-structure test switched off, only planned structures
        // are considered.
        if (ctx.probe() == null || MineSurveyor.testIgnoreLoadedStructures) return Why.OK;
        // scan every chunk a structure could reach the box from
        BoundingBox near = box.m_191961_(margin + 1);
        // The box grown by margin + 1 is turned into chunk coordinates with >> 4, so every chunk
        // whose structures could reach the grown box is scanned; for example x from -3 to 20
        // covers chunks -1 to 1.
        for (int cx = near.m_162395_() >> 4; cx <= near.m_162399_() >> 4; cx++)
            for (int cz = near.m_162398_() >> 4; cz <= near.m_162401_() >> 4; cz++)
                for (BoundingBox b : ctx.probe().structures(new ChunkPos(cx, cz)))
                    if (b.m_191961_(margin).m_71049_(box.m_191961_(1))) return Why.STRUCTURE;
        return Why.OK;
    }

    /** Air-like, fluid-free and without sky light. */
    private static boolean caveAir(StudySurveyor.Context ctx, BlockPos p, BlockState state) {
        return OpSafety.airLike(state) && state.m_60819_().m_76178_()
                && ctx.reader().skyLight(p) <= 0;
    }

    /** Whether the room's body or any cell next to it on the room side is open air not belonging to the nest. */
    public static boolean inCave(StudySurveyor.Candidate c, StudySurveyor.Context ctx, Shape shape) {
        NestLayout layout = ctx.layout();
        List<BlockPos> world = cells(c, shape);
        LongOpenHashSet self = new LongOpenHashSet();
        world.forEach(p -> self.add(p.m_121878_()));
        LongOpenHashSet done = new LongOpenHashSet();
        for (int i = 0; i < world.size(); i++) {
            BlockPos p = world.get(i);
            if (i >= shape.doorway() && air(ctx, layout, p, p.m_121878_())) return true;
            for (Direction d : Direction.values()) {
                BlockPos q = p.m_121945_(d);
                long k = q.m_121878_();
                // Host-side neighbours are skipped, and each neighbour is read only once even when
                // it is shared by several cells.
                if (self.contains(k) || depth(c, k) < 0 || !done.add(k)) continue;
                if (air(ctx, layout, q, k)) return true;
            }
        }
        return false;
    }

    private static boolean air(StudySurveyor.Context ctx, NestLayout layout, BlockPos p, long key) {
        BlockState state = ctx.reader().state(p);
        return state != null && OpSafety.airLike(state) && !ctx.taken().test(key)
                && !layout.carveCells().contains(key) && !layout.touches(key);
    }

    /** Every cell on the doorway line must face fluid-free air on the host side. */
    private static StudySurveyor.Why front(StudySurveyor.Candidate c, List<BlockPos> cells, StudySurveyor.Context ctx) {
        Direction in = c.out().m_122424_();
        for (BlockPos p : cells) {
            // Only cells exactly on the doorway line (depth 0) need open host space in front of
            // them.
            if (RoomFit.depth(c, p.m_121878_()) != 0) continue;
            BlockState state = ctx.reader().state(p.m_121945_(in));
            if (state == null) return Why.UNLOADED;
            if (!OpSafety.airLike(state) || !state.m_60819_().m_76178_()) return Why.DOOR;
        }
        return Why.OK;
    }

    /** Signed distance from the doorway along the outward axis: {@code < 0} is the
     *  host side, {@code 0} the doorway line itself */
    static int depth(StudySurveyor.Candidate c, long key) {
        BlockPos d = c.doorway();
        Direction out = c.out();
        // Only x and z enter the sum, and out is horizontal here, so height never changes depth.
        // Facing east from x=10, a cell at x=8 has depth -2.
        return (BlockPos.m_121983_(key) - d.m_123341_()) * out.m_122429_()
                + (BlockPos.m_122015_(key) - d.m_123343_()) * out.m_122431_();
    }

    private static boolean hostSide(StudySurveyor.Candidate c, long key) {
        return depth(c, key) < 0;
    }

    /** A host-side cell is fine when fluid-free and air, the nest's own, or natural. */
    private static boolean hostOk(StudySurveyor.Context ctx, BlockPos p, BlockState state, long key) {
        if (!state.m_60819_().m_76178_()) return false;
        if (OpSafety.airLike(state) || ctx.taken().test(key)
                || ctx.layout().carveCells().contains(key) || ctx.layout().touches(key)) return true;
        return OpSafety.natural(ctx.getter(), p, state);
    }

    /** Whether any of {@code cells} lies within two blocks, per axis, of a door cell. */
    static boolean nearDoor(List<BlockPos> cells, LongSet doors) {
        if (doors.isEmpty()) return false;
        for (long k : doors) {
            int x = BlockPos.m_121983_(k), y = BlockPos.m_122008_(k), z = BlockPos.m_122015_(k);
            for (BlockPos p : cells)
                if (Math.abs(p.m_123341_() - x) <= 2 && Math.abs(p.m_123342_() - y) <= 2
                                && Math.abs(p.m_123343_() - z) <= 2)
                    return true;
        }
        return false;
    }

    /** Not air-like, fluid-free and without a block entity. */
    private static boolean solid(BlockState state) {
        return !OpSafety.airLike(state) && state.m_60819_().m_76178_()
                && !state.m_155947_();
    }

    /** Each doorway cell must be the host's planned wall or natural and not taken; the cell
     *  behind it on the host side must be air opened by the host; and no side neighbour may
     *  be a block hanging on the doorway cell. */
    static Why doorway(StudySurveyor.Candidate c, List<BlockPos> door, StudySurveyor.Context ctx,
            @Nullable LongPredicate hostOpen) {
        NestLayout layout = ctx.layout();
        LongSet anchors = StudySurveyor.anchorCells(layout.anchors());
        // With a known host, only that host unit's own wall ops count as its planned wall;
        // otherwise any line op at the cell does.
        int host = c.host() >= 0 ? unitOf(layout, BuildUnit.UnitKind.ROOM, c.host()) : -1;
        Direction in = c.out().m_122424_();
        for (BlockPos p : door) {
            BlockState state = ctx.reader().state(p);
            BlockPos q = p.m_121945_(in);
            BlockState rear = ctx.reader().state(q);
            if (state == null || rear == null) return Why.UNLOADED;
            long pk = p.m_121878_();
            BlockState line = host >= 0 ? lineIn(layout, host, pk) : layout.lineAt(pk);
            boolean wall = line != null && state.m_60713_(line.m_60734_()) && !state.m_155947_();
            if (ctx.taken().test(pk) || !wall && !OpSafety.natural(ctx.getter(), p, state))
                return Why.DOOR;
            boolean open = hostOpen != null && hostOpen.test(q.m_121878_());
            // The rear cell must be opened by the host, or be carved with no dress op, not an
            // anchor and not protected, so the doorway never cuts into a cell the nest still
            // depends on.
            boolean yours = open || layout.carveCells().contains(q.m_121878_())
                    && layout.dressOp(q.m_121878_()) < 0
                    && !anchors.contains(q.m_121878_())
                    && !layout.protectedCells().contains(q.m_121878_());
            if (!OpSafety.airLike(rear) || !yours) return Why.DOOR;
            for (Direction side : new Direction[] { c.out().m_122427_(), c.out().m_122428_() }) {
                BlockPos a = p.m_121945_(side);
                BlockState spread = ctx.reader().state(a);
                if (spread == null) return Why.UNLOADED;
                // A side block that faces away from the doorway along the same side, and has no
                // sturdy support of its own, would lose its hold when the doorway is opened.
                if (OpSafety.airLike(spread) || !spread.m_61138_(BlockStateProperties.f_61374_)
                        || spread.m_61143_(BlockStateProperties.f_61374_) != side
                        || spread.m_60838_(ctx.getter(), a)) continue;
                return Why.DOOR;
            }
        }
        return Why.OK;
    }

    /** Whether any cell lies in an unbuilt planned room (other than the host) or corridor, inflated by one. */
    static boolean inPlannedRoom(StudySurveyor.Candidate c, List<BlockPos> cells, StudySurveyor.Context ctx) {
        NestLayout layout = ctx.layout();
        List<BoundingBox> rooms = new ArrayList<>();
        java.util.List<PlannedRoom> roomsPlan = layout.plan.rooms();
        for (int i = 0; i < roomsPlan.size(); i++)
            if (i == c.host() || ctx.built().test(unitOf(layout, BuildUnit.UnitKind.ROOM, i))) continue;
            else rooms.add(layout.frame.toWorld(roomsPlan.get(i).box()).m_191961_(1));
        List<Corridor> corridors = layout.plan.corridors();
        for (int i = 0; i < corridors.size(); i++)
            if (ctx.built().test(unitOf(layout, BuildUnit.UnitKind.CORRIDOR, i))) continue;
            else rooms.add(layout.frame.toWorld(corridors.get(i).box()).m_191961_(1));
        for (BlockPos p : cells)
            for (BoundingBox b : rooms)
                if (b.m_71051_(p)) return true;
        return false;
    }

    /** The state of the kind-2 op at {@code pos} within one unit's op range, if any. */
    @Nullable
    private static BlockState lineIn(NestLayout layout, int unit, long pos) {
        BuildUnit u = layout.units().get(unit);
        for (int i = u.start(); i < u.end(); i++)
            if (layout.ops().pos(i) == pos && layout.ops().kindId(i) == 2) return layout.ops().state(i);
        return null;
    }

    /** Index of the build unit with the given kind and source, or -1. */
    public static int unitOf(NestLayout layout, BuildUnit.UnitKind kind, int source) {
        for (BuildUnit u : layout.units())
            if (u.kind() == kind && u.source() == source) return u.index();
        return -1;
    }

}
