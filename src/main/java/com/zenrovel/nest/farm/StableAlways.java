package com.zenrovel.nest.farm;

import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMaterializer;
import com.zenrovel.nest.OpSafety;
import com.zenrovel.nest.build.LocalFrame;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.kits.ExtraKit;
import com.zenrovel.nest.build.kits.GateKit;
import com.zenrovel.nest.crow.CrowRules;
import com.zenrovel.nest.crow.CrowTree;
import com.zenrovel.nest.plan.PlannedRoom;
import com.zenrovel.nest.plan.RoomType;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.nest.secret.RoomFit;
import com.zenrovel.nest.secret.StudySurveyor;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.LongPredicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * A stable wherever the nest stands: when no stall fits in the rock beside the apron, a
 * freestanding one of log posts, fence rails and a slab roof is put up on the ground beside it,
 * or (with rooms on) a stall room opens off the gate hall. The freestanding plan is shared with
 * the lumber yard's shed.
 */
public final class StableAlways {

    /** The stall room off a hall: a two-high entry column, then the stall one row deeper. */
    public static final RoomFit.Shape HALL = new RoomFit.Shape(List.copyOf(ExtraKit.hallStableCells()), 2);

    /** Why the last {@link #free} or {@link #hall} came back null. */
    public static String lastMisfit = "";

    /**
     * form tells the kinds apart only by these cell counts. A record with either count is taken as
     * that form, and every other count as rock.
     */
    private static final int FREE_CELLS = ExtraKit.freeStallCells().size();
    private static final int HALL_CELLS = ExtraKit.hallStableCells().size();
    /** How far a freestanding mouth may sit above or below the apron. */
    private static final int RISE = 3;
    /**
     * Indexed by form, so the order must match 0, 1 and 2.
     */
    private static final String[] KINDS = { "rock", "free", "hall" };

    private StableAlways() {}

    /** 0 a stall dug into rock, 1 freestanding, 2 a room off a hall; 0 for every other kind. */
    public static int form(Extra e) {
        if (!Extra.STABLE.equals(e.kind)) return 0;
        return e.cells.length == FREE_CELLS ? 1 : e.cells.length == HALL_CELLS ? 2 : 0;
    }

    /** Where the stable stands and which kind it is. */
    public static Component where(Extra e) {
        BlockPos at = BlockPos.m_122022_(e.cells[0]);
        return Component.m_237110_("zenrovel.command.secrets.stable.where", at.m_123341_(), at.m_123342_(),
                at.m_123343_(), Component.m_237115_("zenrovel.stable.kind." + KINDS[form(e)]));
    }

    // ---- off the gate hall ----------------------------------------------------------------

    public static Extra hallRecord(StudySurveyor.Candidate c) {
        return record(Extra.STABLE, c, ExtraKit.hallStableCells(), ExtraKit.hallStableFill(), ExtraKit.HALL_STABLE_SPOTS);
    }

    public static List<StudySurveyor.Candidate> hallCandidates(NestLayout layout) {
        return gateHall(layout);
    }

    /** The stall room at {@code c} if it fits, else null with the reason in {@link #lastMisfit}. */
    @Nullable
    public static Extra hall(StudySurveyor.Candidate c, StudySurveyor.Context ctx, LongSet doors, boolean caves) {
        StudySurveyor.Why why = RoomFit.check(c, ctx, HALL, doors, caves);
        if (why != StudySurveyor.Why.OK) {
            // Lowercased with the root locale so the reason key does not change with the server's
            // locale.
            lastMisfit = why.name().toLowerCase(Locale.ROOT);
            return null;
        }
        Extra e = hallRecord(c);
        // Marked as a cave only when caves are allowed for this search.
        e.cave = caves && RoomFit.inCave(c, ctx, HALL);
        return e;
    }

    /**
     * Doorways in both side walls of every gate hall, away from its side ports, the middle of the
     * wall first.
     */
    static List<StudySurveyor.Candidate> gateHall(NestLayout layout) {
        List<StudySurveyor.Candidate> list = new ArrayList<>();
        List<PlannedRoom> rooms = layout.plan.rooms();
        for (int i = 0; i < rooms.size(); i++) {
            PlannedRoom room = rooms.get(i);
            if (RoomType.byName(room.type()) != RoomType.GATE_HALL) continue;
            // The variant is clamped to 0 or 1 before the size and ports are read.
            int variant = Math.max(0, Math.min(1, room.variant()));
            RoomType.Size s = RoomType.GATE_HALL.size(variant);
            // For example, a hall 7 wide gives hw 3, and the doorways sit at x -4 and 4, one past
            // each wall.
            int hw = (s.w() - 1) / 2;
            LocalFrame hall = layout.frame.child(NestLayout.roomFrame(room, RoomType.GATE_HALL));
            for (RoomType.Side side : new RoomType.Side[] { RoomType.Side.A, RoomType.Side.B }) {
                for (int k = 0; k < s.d(); k++) {
                    // 0, +1, -1, +2, ... from the middle of the wall.
                    int z = s.d() / 2 + (k % 2 == 0 ? k / 2 : -(k + 1) / 2);
                    // A doorway within 2 rows of a port on the same side is dropped.
                    if (z < 0 || z >= s.d() || nearPort(variant, side, z)) continue;
                    int x = side == RoomType.Side.A ? -(hw + 1) : hw + 1;
                    Direction out = hall.toWorld(side == RoomType.Side.A ? Direction.WEST : Direction.EAST);
                    list.add(new StudySurveyor.Candidate(hall.toWorld(x, 0, z), out, i));
                }
            }
        }
        return list;
    }

    private static boolean nearPort(int variant, RoomType.Side side, int z) {
        for (RoomType.Port port : RoomType.GATE_HALL.ports(variant)) {
            if (port.side() == side && Math.abs(z - port.along()) <= 2) return true;
        }
        return false;
    }

    // ---- freestanding ---------------------------------------------------------------------

    public static List<StudySurveyor.Candidate> freeCandidates(Nest n, NestLayout layout) {
        // One row deeper than the stall itself.
        return apron(layout, ExtraKit.FREE_STALL_DEPTH + 1);
    }

    /** The freestanding stall at {@code c}, on the ground there, or null with the reason in {@link #lastMisfit}. */
    @Nullable
    public static Extra free(ServerLevel level, Nest n, NestLayout layout, StudySurveyor.Candidate c) {
        String[] why = new String[1];
        Extra e = freeRecord(level, n, layout, c, Extra.STABLE, ExtraKit.freeStallCells(),
                ExtraKit.freeStallFill(), ExtraKit.STABLE_SPOTS, why);
        if (e == null) lastMisfit = why[0];
        return e;
    }

    /**
     * Places beside the apron for a freestanding build {@code depth} rows deep: its back to the
     * hill, its mouth facing out the way the gate does, on either side of the forecourt.
     */
    static List<StudySurveyor.Candidate> apron(NestLayout layout, int depth) {
        LocalFrame f = layout.frame;
        Direction in = f.toWorld(Direction.SOUTH);
        // Two blocks wide either side of the mouth, so the nearest walls keep a row off the gate's carve.
        int side = GateKit.FOOTPRINT.m_162399_() + 4;
        List<StudySurveyor.Candidate> list = new ArrayList<>();
        // 5 back rows times 2 offsets times 2 sides gives 20 places, the ones nearest the apron
        // first.
        for (int back = 0; back <= 8; back += 2)
            for (int x = side; x <= side + 2; x += 2)
                for (int s : new int[] { 1, -1 }) {
                    list.add(new StudySurveyor.Candidate(f.toWorld(s * x, 0, -depth - back), in, -1));
                }
        return list;
    }

    /**
     * A freestanding record at {@code c} moved onto the ground: all of it in the claim, clear of the
     * gate, the nest's own cells and its keep-outs, every cell open, every floor cell on sturdy
     * ground, away from homes, villages and other nests. Null with the reason in {@code why[0]}.
     */
    @Nullable
    static Extra freeRecord(ServerLevel level, Nest n, NestLayout layout, StudySurveyor.Candidate c, String kind,
                            List<BlockPos> local, List<ExtraKit.Piece> fill, List<BlockPos> spots, String[] why) {
        BlockPos d = c.doorway();
        LevelChunk chunk = NestAccess.chunk(level, d);
        if (chunk == null) return no(why, "unloaded");
        // The first free height over the ground.
        int top = chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, d.m_123341_() & 15, d.m_123343_() & 15) + 1;
        // For example, a doorway at y 64 with ground free at 68 fails as slope 4, while 67 passes.
        if (Math.abs(top - d.m_123342_()) > RISE) return no(why, "slope " + (top - d.m_123342_()));
        // The rest of the check uses this ground-level anchor, and so does the record built from
        // it.
        StudySurveyor.Candidate at = new StudySurveyor.Candidate(new BlockPos(d.m_123341_(), top, d.m_123343_()), c.out(), -1);
        LocalFrame f = ExtraKit.frame(at.doorway(), at.out());
        List<BlockPos> cells = new ArrayList<>(local.size());
        for (BlockPos p : local) cells.add(f.toWorld(p));

        BoundingBox claim = n.claim();
        BoundingBox gate = layout.frame.toWorld(GateKit.FOOTPRINT);
        for (BlockPos p : cells) {
            if (!claim.m_71051_(p)) return no(why, "claim");
            if (gate.m_71051_(p)) return no(why, "gate");
        }
        LongPredicate taken = NestMaterializer.nestCarves(n, layout);
        // Without the nest's carves nothing can be checked against them, so the place is refused.
        if (taken == null) return no(why, "mines");
        for (int i = 0; i < cells.size(); i++) {
            BlockPos p = cells.get(i);
            // All six neighbours of every cell are tested, so the build keeps at least one block
            // off every nest carve.
            for (Direction dir : Direction.values()) {
                long k = p.m_121945_(dir).m_121878_();
                if (taken.test(k) || layout.touches(k)) return no(why, "nest");
            }
            BlockState st = NestAccess.state(level, p);
            if (st == null) return no(why, "unloaded");
            // A block entity refuses the cell even when its block counts as air.
            if (!OpSafety.airLike(st) || st.m_155947_()) return no(why, "blocked " + st.m_60734_().m_7705_());
            // Only the cells of local row 0 need ground below them.
            if (local.get(i).m_123342_() != 0) continue;
            BlockPos below = p.m_7495_();
            BlockState ground = NestAccess.state(level, below);
            if (ground == null) return no(why, "unloaded");
            // The ground must have a sturdy top face, not just be solid.
            if (OpSafety.airLike(ground) || !ground.m_60783_(level, below, Direction.UP)) return no(why, "ground");
        }
        // The way in stays open.
        for (int x = -1; x <= 1; x++)
            for (int y = 0; y <= 1; y++) {
                BlockState st = NestAccess.state(level, f.toWorld(x, y, -1));
                if (st == null || !OpSafety.airLike(st)) return no(why, "mouth");
            }
        var tree = n.crows.tree;
        BoundingBox crow = tree.pos != null ? CrowTree.box(tree.pos, tree.turn) : null;
        if (!FarmSurveyor.stableClear(crow, layout, cells)) return no(why, "keep");
        BoundingBox box = BoundingBox.m_162378_(cells).orElseThrow();
        if (CrowTree.houseReaches(level, box)) return no(why, "house");
        if (CrowRules.villageKey(level, at.doorway()) != null) return no(why, "village");
        for (Nest other : NestManager.nests(level)) {
            BoundingBox o = other.claim();
            // The overlap test is inclusive and uses only x and z, so a claim at any height
            // counts.
            if (other != n && other.isAlive() && !other.dissolved
                    && box.m_162395_() <= o.m_162399_() && box.m_162399_() >= o.m_162395_()
                    && box.m_162398_() <= o.m_162401_() && box.m_162401_() >= o.m_162398_()) return no(why, "other nest");
        }
        return record(kind, at, local, fill, spots);
    }

    @Nullable
    private static Extra no(String[] why, String reason) {
        why[0] = reason;
        return null;
    }

    /** A record from a kit: its cells, fill and spots turned into the world at the candidate. */
    static Extra record(String kind, StudySurveyor.Candidate c, List<BlockPos> local, List<ExtraKit.Piece> fill,
                        List<BlockPos> spots) {
        LocalFrame f = ExtraKit.frame(c.doorway(), c.out());
        long[] cells = new long[local.size()];
        for (int i = 0; i < cells.length; i++) cells[i] = f.toWorld(local.get(i)).m_121878_();
        // The kind's index comes from its place in Extra.KINDS.
        Extra e = new Extra(kind, Extra.KINDS.indexOf(kind), cells);
        e.face = c.out();
        for (ExtraKit.Piece p : fill) e.fill.add(new Extra.Fill(f.toWorld(p.cell()).m_121878_(), f.toWorld(p.state())));
        e.spots = spots.stream().mapToLong(p -> f.toWorld(p).m_121878_()).toArray();
        return e;
    }
}
