package com.zenrovel.nest.farm;

import com.zenrovel.SZConfig;
import com.zenrovel.ZenroVel;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMaterializer;
import com.zenrovel.nest.build.LocalFrame;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.kits.ExtraKit;
import com.zenrovel.nest.crow.CrowFlock;
import com.zenrovel.nest.crow.CrowTree;
import com.zenrovel.nest.plan.MiniPlan;
import com.zenrovel.nest.plan.PlannedRoom;
import com.zenrovel.nest.plan.RoomType;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.nest.secret.NestExtras;
import com.zenrovel.nest.secret.RoomFit;
import com.zenrovel.nest.secret.Secrets;
import com.zenrovel.nest.secret.StudySurveyor;
import com.zenrovel.nest.site.LevelSiteProbe;
import com.zenrovel.nest.village.Pens;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.LongPredicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Finds the farm rooms' places, like {@link StudySurveyor} does for the study: each kind has its
 * doorway candidates beside its host room, the first whose shape fits in rock (or a cave, when
 * allowed) is recorded. A full miss waits a day ({@code no_rock}); a stable or a lumber yard
 * without rock may then stand free on the ground. Nothing here loads a chunk.
 */
public final class FarmSurveyor {
    /**
     * Each shape copies its kit's cells once, at class load, into an unmodifiable list; a null
     * cell makes class loading fail.
     */
    public static final RoomFit.Shape SLAUGHTER = new RoomFit.Shape(List.copyOf(ExtraKit.slaughterCells()), 2);
    public static final RoomFit.Shape INFIRMARY = new RoomFit.Shape(List.copyOf(ExtraKit.infirmaryCells()), 2);
    /**
     * The stall opens whole onto the apron, with no doorway cut through a wall: its apron side is
     * judged as open space, every cell of it as rock.
     */
    public static final RoomFit.Shape STABLE = new RoomFit.Shape(List.copyOf(ExtraKit.stableCells()), 0, true);
    public static final RoomFit.Shape TROPHY = new RoomFit.Shape(List.copyOf(ExtraKit.trophyCells()), 2);
    public static final RoomFit.Shape MUSHROOM = new RoomFit.Shape(List.copyOf(ExtraKit.mushroomCells()), 2);
    public static final RoomFit.Shape LUMBER = new RoomFit.Shape(List.copyOf(ExtraKit.lumberCells()), 0, true);
    /** The yard off the gate hall: the entry column, then a five-wide room. */
    public static final RoomFit.Shape LUMBER_HALL = new RoomFit.Shape(List.copyOf(ExtraKit.gardenCells()), 2);
    public static final RoomFit.Shape HQ = new RoomFit.Shape(List.copyOf(ExtraKit.hqCells(0)), 2);
    public static final RoomFit.Shape ZOO = new RoomFit.Shape(List.copyOf(ExtraKit.zooCells()), 2);
    private static final RoomFit.Shape GARDEN = new RoomFit.Shape(List.copyOf(ExtraKit.gardenCells()), 2);
    private static final RoomFit.Shape KENNEL = new RoomFit.Shape(List.copyOf(ExtraKit.kennelCells()), 2);
    /**
     * The hq moved HQ_SHIFT blocks each way; hqShape picks one of these by the sign of the shift.
     */
    private static final RoomFit.Shape HQ_EAST =
            new RoomFit.Shape(List.copyOf(ExtraKit.hqCells(ExtraKit.HQ_SHIFT)), 2);
    private static final RoomFit.Shape HQ_WEST =
            new RoomFit.Shape(List.copyOf(ExtraKit.hqCells(-ExtraKit.HQ_SHIFT)), 2);

    /** Distances of the doorways along their host's walls; negative ones count from the far end. */
    private static final int[] WORKSHOP_ALONG = {3, 5};
    private static final int[] TREASURY_ALONG = {3};
    /**
     * Tried in this order. On the stairway z 4 sits one level down, z 1 level, z 7 two down.
     */
    private static final int[] MINE_ALONG = {4, 1, 7};
    private static final int[] PENS_ALONG = {2, 1, 3};
    /**
     * -2 counts from the far end: on a hall 11 deep it is z = 9.
     */
    private static final int[] HALL_ALONG = {1, -2};
    /** The apron's stall rows, nest-frame z, and how far out the stalls open. */
    private static final int[] APRON_Z = {-3, -4};
    /**
     * Stalls open at x = +8 (east) and -8 (west), on rows z = -3 and -4.
     */
    private static final int APRON_X = 8;
    /** The hq shift found per layout and doorway. */
    private static final Map<NestLayout, Long2IntOpenHashMap> SHIFTS = new WeakHashMap<>();
    /** Blocks a stall or yard keeps from the crow tree, the guard posts and the wagon yard. */
    private static final int KEEP_OUT = 2;

    /**
     * Only static helpers; never instantiated.
     */
    private FarmSurveyor() {
    }

    // ------------------------------------------------------------------ shapes and records

    @Nullable
    public static RoomFit.Shape shape(String kind) {
        // Null for an unknown kind. The three mushroom kinds share one shape, and the hq here is
        // unshifted.
        return switch (kind) {
            case "slaughter" -> SLAUGHTER;
            case "infirmary" -> INFIRMARY;
            case "stable" -> STABLE;
            case "trophy" -> TROPHY;
            case "mushroom", "mushroom2", "mushroom3" -> MUSHROOM;
            case "lumber" -> LUMBER;
            case "hq" -> HQ;
            case "zoo" -> ZOO;
            case "garden" -> GARDEN;
            case "kennel" -> KENNEL;
            default -> null;
        };
    }

    /** The kind's shape at a candidate; the hq is moved sideways off the nest's own cells. */
    public static RoomFit.Shape shape(String kind, NestLayout l, StudySurveyor.Candidate c) {
        // The hq shape depends on the layout, so it goes through the cached shift.
        if ("hq".equals(kind)) {
            return hqShape(hqShift(l, c));
        }
        RoomFit.Shape s = shape(kind);
        if (s == null) {
            // Unlike the one-argument form, an unknown kind throws here instead of returning null.
            throw new IllegalArgumentException("No farm room " + kind);
        }
        return s;
    }

    private static RoomFit.Shape hqShape(int dx) {
        // Any positive shift gives the east shape, so only 0 and plus or minus HQ_SHIFT are
        // meaningful.
        return dx == 0 ? HQ : dx > 0 ? HQ_EAST : HQ_WEST;
    }

    /**
     * The shift of the hq whose room past its entry column comes nearest the fewest of the nest's
     * own carved and built cells, unshifted first on a tie. Remembered per layout and doorway.
     */
    private static int hqShift(NestLayout l, StudySurveyor.Candidate c) {
        Long2IntOpenHashMap known = SHIFTS.computeIfAbsent(l, k -> new Long2IntOpenHashMap());
        // Times 4 leaves room for four facings per doorway, so facings at the same doorway get
        // separate keys.
        long key = c.doorway().m_121878_() * 4 + c.out().m_122416_();
        if (known.containsKey(key)) {
            return known.get(key);
        }
        // Zero is tried first and only a strictly smaller count replaces it. On a tie, unshifted
        // wins, then east over west.
        int shift = 0;
        int least = Integer.MAX_VALUE;
        for (int dx : new int[] {0, ExtraKit.HQ_SHIFT, -ExtraKit.HQ_SHIFT}) {
            int near = nearNest(l, RoomFit.cells(c, hqShape(dx)));
            if (near < least) {
                least = near;
                shift = dx;
            }
        }
        // Kept while the layout stays in the map; a layout whose cells change later still gets the
        // shift found first.
        known.put(key, shift);
        return shift;
    }

    /** How often a cell next to the room, past its entry column, is one of the nest's own. */
    private static int nearNest(NestLayout l, List<BlockPos> cells) {
        int near = 0;
        // Skips the first four cells, the entry column. Each remaining cell counts all 27 cells
        // around it, itself included, so one nest cell beside two room cells counts twice.
        for (int i = 4; i < cells.size(); i++) {
            BlockPos p = cells.get(i);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        near += nests(l, p.m_7918_(dx, dy, dz)) ? 1 : 0;
                    }
                }
            }
        }
        return near;
    }

    private static boolean nests(NestLayout l, BlockPos p) {
        long k = p.m_121878_();
        return l.carveCells().contains(k) || l.touches(k);
    }

    /** The kind's record at a candidate, the hq unshifted. */
    public static Extra record(String kind, StudySurveyor.Candidate c) {
        // Always unshifted, so for the hq this can differ from the shape the survey checked;
        // survey uses the layout form.
        return "hq".equals(kind) ? hqRecord(c, 0) : build(kind, c);
    }

    public static Extra record(String kind, StudySurveyor.Candidate c, NestLayout l) {
        return "hq".equals(kind) ? hqRecord(c, hqShift(l, c)) : build(kind, c);
    }

    public static Extra hqRecord(StudySurveyor.Candidate c, int dx) {
        // Cells, fill and spots all take the same shift, so they stay aligned.
        return make("hq", c, ExtraKit.hqCells(dx), ExtraKit.hqFill(dx), ExtraKit.hqSpots(dx));
    }

    private static Extra build(String kind, StudySurveyor.Candidate c) {
        return switch (kind) {
            case "slaughter" -> make(kind, c, SLAUGHTER.cells(), ExtraKit.slaughterFill(), ExtraKit.SLAUGHTER_SPOTS);
            case "infirmary" -> make(kind, c, INFIRMARY.cells(), ExtraKit.infirmaryFill(), ExtraKit.INFIRMARY_SPOTS);
            case "stable" -> make(kind, c, STABLE.cells(), ExtraKit.stableFill(), ExtraKit.STABLE_SPOTS);
            case "trophy" -> make(kind, c, TROPHY.cells(), ExtraKit.trophyFill(), ExtraKit.TROPHY_SPOTS);
            // Mushroom rooms and the garden carry no spots.
            case "mushroom", "mushroom2", "mushroom3" ->
                    make(kind, c, MUSHROOM.cells(), ExtraKit.mushroomFill(), List.of());
            case "lumber" -> make(kind, c, LUMBER.cells(), ExtraKit.lumberFill(), ExtraKit.LUMBER_SPOTS);
            case "zoo" -> make(kind, c, ZOO.cells(), ExtraKit.zooFill(), ExtraKit.ZOO_SPOTS);
            case "garden" -> make(kind, c, GARDEN.cells(), ExtraKit.gardenFill(), List.of());
            case "kennel" -> make(kind, c, KENNEL.cells(), ExtraKit.kennelFill(), ExtraKit.KENNEL_SPOTS);
            // Kinds without a switch entry here, such as a lumber hall, throw.
            default -> throw new IllegalArgumentException("No farm room " + kind);
        };
    }

    /** Cells, fill and spots laid out in the doorway's frame, fill turned to the facing. */
    private static Extra make(String kind, StudySurveyor.Candidate c, List<BlockPos> local,
                              List<ExtraKit.Piece> fill, List<BlockPos> spots) {
        LocalFrame f = ExtraKit.frame(c.doorway(), c.out());
        long[] cells = new long[local.size()];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = f.toWorld(local.get(i)).m_121878_();
        }
        // indexOf gives -1 when the kind is not in Extra.KINDS.
        Extra e = new Extra(kind, Extra.KINDS.indexOf(kind), cells);
        e.face = c.out();
        for (ExtraKit.Piece p : fill) {
            e.fill.add(new Extra.Fill(f.toWorld(p.cell()).m_121878_(), f.toWorld(p.state())));
        }
        e.spots = new long[spots.size()];
        for (int i = 0; i < spots.size(); i++) {
            e.spots[i] = f.toWorld(spots.get(i)).m_121878_();
        }
        return e;
    }

    // ------------------------------------------------------------------ candidates

    /** Layout-derived places exist only for generated layouts; a mini's kits have none. */
    private static boolean mini(NestLayout l) {
        return l.plan.layout() == MiniPlan.LAYOUT_MINI;
    }

    /** The workshop's walls, side B first. */
    public static List<StudySurveyor.Candidate> slaughter(NestLayout l) {
        // The first candidate that fits wins, so this order is the preference.
        return beside(l, RoomType.WORKSHOP, WORKSHOP_ALONG, RoomType.Side.B, RoomType.Side.A);
    }

    /** Beside the great hall's corners, where a room five wide or more clears the hall's ports. */
    public static List<StudySurveyor.Candidate> infirmary(NestLayout l) {
        return hallCorners(l);
    }

    public static List<StudySurveyor.Candidate> hq(NestLayout l) {
        return hallCorners(l);
    }

    /** The apron's sides, side B first. */
    public static List<StudySurveyor.Candidate> stable(NestLayout l) {
        return apron(l, true);
    }

    /** The apron's sides, side A first. */
    public static List<StudySurveyor.Candidate> lumber(NestLayout l) {
        return apron(l, false);
    }

    /** The treasury's back door first, then its side walls. */
    public static List<StudySurveyor.Candidate> trophy(NestLayout l) {
        List<StudySurveyor.Candidate> list = new ArrayList<>();
        if (mini(l)) {
            return list;
        }
        int host = roomIndex(l, RoomType.TREASURY);
        // The back door is offered only with a treasury and both back-door anchors set.
        if (host >= 0 && l.anchors().backDoor != null && l.anchors().backDoorDir != null) {
            list.add(new StudySurveyor.Candidate(l.anchors().backDoor, l.anchors().backDoorDir, host));
        }
        list.addAll(beside(l, RoomType.TREASURY, TREASURY_ALONG, RoomType.Side.A, RoomType.Side.B));
        return list;
    }

    /** Along the mine entry's stairway, backed by its carve and clear of its torch. */
    public static List<StudySurveyor.Candidate> mushroom(NestLayout l) {
        List<StudySurveyor.Candidate> list = new ArrayList<>();
        for (StudySurveyor.Candidate c : beside(l, RoomType.MINE_ENTRY, MINE_ALONG, RoomType.Side.A, RoomType.Side.B)) {
            // The cell behind the doorway must be carved, and neither it nor the cell above may
            // have a dress op, so the room backs onto the open stairway and not its torch.
            BlockPos rear = c.doorway().m_121945_(c.out().m_122424_());
            if (l.carveCells().contains(rear.m_121878_()) && l.dressOp(rear.m_121878_()) < 0
                    && l.dressOp(rear.m_7494_().m_121878_()) < 0) {
                list.add(c);
            }
        }
        return list;
    }

    /** Beside the planned pens' front space. */
    public static List<StudySurveyor.Candidate> zoo(NestLayout l) {
        if (mini(l)) {
            return List.of();
        }
        int host = roomIndex(l, RoomType.PENS);
        if (host < 0) {
            return List.of();
        }
        PlannedRoom room = l.plan.rooms().get(host);
        return zoo(l.frame.child(NestLayout.roomFrame(room, RoomType.PENS)), host);
    }

    private static List<StudySurveyor.Candidate> zoo(LocalFrame pens, int host) {
        // Half width: a pens room 9 wide gives 4, putting the doorways at x = -5 and +5, just
        // outside its walls.
        int hw = (RoomType.PENS.size(0).w() - 1) / 2;
        List<StudySurveyor.Candidate> list = new ArrayList<>();
        for (int z : PENS_ALONG) {
            list.add(new StudySurveyor.Candidate(pens.toWorld(-(hw + 1), 0, z), pens.toWorld(Direction.WEST), host));
            list.add(new StudySurveyor.Candidate(pens.toWorld(hw + 1, 0, z), pens.toWorld(Direction.EAST), host));
        }
        return list;
    }

    /** The places to try for a kind: a test seat, else the host's candidates once the host is built. */
    public static List<StudySurveyor.Candidate> candidates(Nest n, NestLayout l, String kind) {
        StudySurveyor.Candidate seat = SZConfig.testFarmAt.get(kind);
        if (seat != null) {
            // A test seat overrides the candidate lists and the host check alike.
            return List.of(seat);
        }
        if (hostWhy(n, l, kind) != null) {
            // No host built yet, so no candidates; survey then records the hostWhy reason without
            // a retry time.
            return List.of();
        }
        return switch (kind) {
            case "slaughter" -> slaughter(l);
            // Kennel and garden try the same great-hall corners as the infirmary.
            case "infirmary", "kennel", "garden" -> infirmary(l);
            case "stable" -> stable(l);
            case "trophy" -> trophy(l);
            case "mushroom", "mushroom2", "mushroom3" -> mushroom(l);
            case "lumber" -> lumber(l);
            case "hq" -> hq(l);
            case "zoo" -> {
                Pens pens = Pens.of(n, l);
                yield pens == null || mini(l) ? List.of()
                        : zoo(pens.frame(), pens.addOn() ? -1 : roomIndex(l, RoomType.PENS));
            }
            default -> List.of();
        };
    }

    /**
     * The great hall's side walls one row in from each end, then its far wall and its near wall
     * one column in from each side.
     */
    private static List<StudySurveyor.Candidate> hallCorners(NestLayout l) {
        List<StudySurveyor.Candidate> list =
                beside(l, RoomType.GREAT_HALL, HALL_ALONG, RoomType.Side.A, RoomType.Side.B);
        List<PlannedRoom> rooms = l.plan.rooms();
        // A mini layout adds nothing here. Every great hall adds four corner doorways.
        for (int i = 0; i < rooms.size() && !mini(l); i++) {
            PlannedRoom room = rooms.get(i);
            if (RoomType.byName(room.type()) != RoomType.GREAT_HALL) {
                continue;
            }
            // The variant is clamped to 0 or 1 before sizing.
            RoomType.Size s = RoomType.GREAT_HALL.size(Math.max(0, Math.min(1, room.variant())));
            int hw = (s.w() - 1) / 2;
            LocalFrame f = l.frame.child(NestLayout.roomFrame(room, RoomType.GREAT_HALL));
            for (int x : new int[] {-(hw - 1), hw - 1}) {
                // The far wall is at z = d, facing south. Below, the near wall is at z = -1,
                // facing north.
                list.add(new StudySurveyor.Candidate(f.toWorld(x, 0, s.d()), f.toWorld(Direction.SOUTH), i));
            }
            for (int x : new int[] {-(hw - 1), hw - 1}) {
                list.add(new StudySurveyor.Candidate(f.toWorld(x, 0, -1), f.toWorld(Direction.NORTH), i));
            }
        }
        return list;
    }

    /** Doorways one block out from a room's side walls, at each distance along them. */
    private static List<StudySurveyor.Candidate> beside(NestLayout l, RoomType type, int[] along,
                                                        RoomType.Side... sides) {
        List<StudySurveyor.Candidate> list = new ArrayList<>();
        if (mini(l)) {
            return list;
        }
        List<PlannedRoom> rooms = l.plan.rooms();
        for (int i = 0; i < rooms.size(); i++) {
            PlannedRoom room = rooms.get(i);
            if (RoomType.byName(room.type()) != type) {
                continue;
            }
            int variant = type.hasReduced() ? Math.max(0, Math.min(1, room.variant())) : 0;
            RoomType.Size s = type.size(variant);
            // Odd widths centre on x = 0; even ones run from 0, as the room's interior does.
            int x0 = s.w() % 2 == 1 ? -(s.w() - 1) / 2 : 0;
            int x1 = x0 + s.w() - 1;
            LocalFrame f = l.frame.child(NestLayout.roomFrame(room, type));
            for (RoomType.Side side : sides) {
                for (int a : along) {
                    // A negative distance counts back from the far wall.
                    int z = a < 0 ? s.d() + a : a;
                    // Dropped within 2 of a port on the same side: a port at 3 removes z 1 through
                    // 5.
                    if (nearPort(type, variant, side, z)) {
                        continue;
                    }
                    // The mine entry's stairway drops one level every three cells.
                    int y = type == RoomType.MINE_ENTRY ? -(z / 3) : 0;
                    boolean a0 = side == RoomType.Side.A;
                    // One block past the wall: width 7 gives x = -4 or 4, width 6 gives x = -1 or
                    // 6.
                    list.add(new StudySurveyor.Candidate(f.toWorld(a0 ? x0 - 1 : x1 + 1, y, z),
                            f.toWorld(a0 ? Direction.WEST : Direction.EAST), i));
                }
            }
        }
        return list;
    }

    private static boolean nearPort(RoomType type, int variant, RoomType.Side side, int z) {
        for (RoomType.Port port : type.ports(variant)) {
            if (port.side() == side && Math.abs(z - port.along()) <= 2) {
                return true;
            }
        }
        return false;
    }

    /** Both sides of the apron in front of the gate, in the nest's frame. */
    private static List<StudySurveyor.Candidate> apron(NestLayout l, boolean bFirst) {
        List<StudySurveyor.Candidate> list = new ArrayList<>();
        int gate = roomIndex(l, RoomType.GATE);
        if (mini(l) || gate < 0) {
            return list;
        }
        // The preferred side first, each side trying row -3 then -4.
        for (boolean b : new boolean[] {bFirst, !bFirst}) {
            for (int z : APRON_Z) {
                list.add(new StudySurveyor.Candidate(l.frame.toWorld(b ? APRON_X : -APRON_X, 0, z),
                        l.frame.toWorld(b ? Direction.EAST : Direction.WEST), gate));
            }
        }
        return list;
    }

    /**
     * The first room of the type only; -1 when there is none.
     */
    private static int roomIndex(NestLayout l, RoomType type) {
        List<PlannedRoom> rooms = l.plan.rooms();
        for (int i = 0; i < rooms.size(); i++) {
            if (RoomType.byName(rooms.get(i).type()) == type) {
                return i;
            }
        }
        return -1;
    }

    // ------------------------------------------------------------------ hosts

    /** The great hall is built. */
    public static boolean hallReady(Nest n, NestLayout l) {
        return built(n, l.roomUnit(RoomType.GREAT_HALL));
    }

    private static boolean built(Nest n, int unit) {
        // Only unit state 2 counts as built; an out-of-range unit never does.
        return unit >= 0 && unit < n.unitState.length && n.unitState[unit] == 2;
    }

    /** Why a kind has no host to stand beside yet, or null once it has. */
    @Nullable
    public static String hostWhy(Nest n, NestLayout l, String kind) {
        if (SZConfig.testFarmAt.containsKey(kind)) {
            return null;
        }
        RoomType host = switch (kind) {
            case "slaughter" -> RoomType.WORKSHOP;
            case "stable", "lumber" -> RoomType.GATE;
            case "trophy" -> RoomType.TREASURY;
            case "mushroom", "mushroom2", "mushroom3" -> RoomType.MINE_ENTRY;
            case "zoo" -> RoomType.PENS;
            // Every other kind, unknown ones included, hosts on the great hall.
            default -> RoomType.GREAT_HALL;
        };
        if (host == RoomType.PENS) {
            Pens pens = Pens.of(n, l);
            // "no_hall" is the reason for every missing host, pens included.
            return pens != null && pens.done(n) ? null : "no_hall";
        }
        return built(n, l.roomUnit(host)) ? null : "no_hall";
    }

    /** What the rooms are judged against; null while the nest's mines are not known yet. */
    @Nullable
    public static StudySurveyor.Context context(ServerLevel level, Nest n, NestLayout l, String kind) {
        LongPredicate taken = NestMaterializer.nestCarves(n, l);
        // Null makes survey return false, so the pass is retried later.
        if (taken == null) {
            return null;
        }
        // A test seat may sit past the claim's edge.
        BoundingBox claim = SZConfig.testFarmAt.containsKey(kind) ? n.claim().m_191961_(16) : n.claim();
        return new StudySurveyor.Context(l, taken,
                u -> u >= 0 && u < n.unitState.length && n.unitState[u] == 2,
                claim, StudySurveyor.world(level), level, new LevelSiteProbe(level));
    }

    /** Whether cells keep {@value #KEEP_OUT} blocks from the crow tree, the guard posts and the wagon yard. */
    public static boolean stableClear(@Nullable BoundingBox crowTree, NestLayout l, List<BlockPos> cells) {
        // Guard posts and the wagon yard are checked as cubes: a cell at (10,64,12) is too close
        // to a post at (12,66,10), not to one at (13,64,12).
        BoundingBox tree = crowTree != null ? crowTree.m_191961_(KEEP_OUT) : null;
        // Copied so adding the wagon yard leaves the anchors' list untouched.
        List<BlockPos> keep = new ArrayList<>(l.anchors().guardPosts);
        if (l.anchors().wagonYard != null) {
            keep.add(l.anchors().wagonYard);
        }
        for (BlockPos p : cells) {
            if (tree != null && tree.m_71051_(p)) {
                return false;
            }
            for (BlockPos k : keep) {
                if (Math.abs(p.m_123341_() - k.m_123341_()) <= KEEP_OUT
                        && Math.abs(p.m_123342_() - k.m_123342_()) <= KEEP_OUT
                        && Math.abs(p.m_123343_() - k.m_123343_()) <= KEEP_OUT) {
                    return false;
                }
            }
        }
        return true;
    }

    @Nullable
    private static BoundingBox crowTree(Nest n) {
        CrowFlock.Tree tree = n.crows.tree;
        // Without a tree position the tree check is skipped.
        return tree.pos != null ? CrowTree.box(tree.pos, tree.turn) : null;
    }

    // ------------------------------------------------------------------ the survey

    /**
     * One survey of a kind, resumable at the candidate it stopped at. True once the pass is
     * complete, found or not; false when the deadline cut it short or the nest is not ready.
     * A kind without a farm slot (the garden room) keeps no retry time, reason or resume point.
     */
    public static boolean survey(ServerLevel level, Nest n, NestLayout l, String kind, long deadline) {
        // Negative for a kind without a farm slot; then nothing is stored on the nest.
        int k = Farmstead.index(kind);
        long now = level.m_46467_();
        List<StudySurveyor.Candidate> list = candidates(n, l, kind);
        if (list.isEmpty()) {
            String why = hostWhy(n, l, kind);
            // With the host missing no retry time is set (-1) and the old one stays; with the host
            // built but no candidates it is "no_rock", retried after RETRY_TICKS.
            note(n, k, why != null ? why : "no_rock", why == null ? now + Secrets.RETRY_TICKS : -1L);
            return true;
        }
        StudySurveyor.Context ctx = context(level, n, l, kind);
        if (ctx == null) {
            return false;
        }
        // Computed once and shared by every candidate in this call.
        LongSet doors = RoomFit.doors(n, null);
        boolean caves = SZConfig.roomsInCaves();
        boolean apron = "stable".equals(kind) || "lumber".equals(kind);
        BoundingBox tree = apron ? crowTree(n) : null;
        // Clamped in case the list shrank since the last call; at the list's end the loop is
        // skipped and only the freestanding try runs.
        int from = k >= 0 ? Math.min(n.secrets.farmTry[k], list.size()) : 0;
        for (int i = from; i < list.size(); i++) {
            // The first candidate of a call is always checked, so each call makes progress.
            if (i > from && System.nanoTime() >= deadline) {
                if (k >= 0) {
                    // The next call resumes at this candidate.
                    n.secrets.farmTry[k] = i;
                }
                return false;
            }
            StudySurveyor.Candidate c = list.get(i);
            RoomFit.Shape shape = shape(kind, l, c);
            if (RoomFit.check(c, ctx, shape, doors, caves) != StudySurveyor.Why.OK
                    || apron && !stableClear(tree, l, RoomFit.cells(c, shape))) {
                continue;
            }
            // The layout form, so the hq record uses the same shift as the shape just checked.
            Extra e = record(kind, c, l);
            e.cave = caves && RoomFit.inCave(c, ctx, shape);
            return placed(level, n, k, e, "in rock");
        }
        // Only the stable and the lumber yard have a freestanding fallback.
        Extra free = freestanding(level, n, l, kind);
        if (free != null) {
            return placed(level, n, k, free, "freestanding");
        }
        // The pass is complete even without a place; note resets the resume point.
        note(n, k, "no_rock", now + Secrets.RETRY_TICKS);
        return true;
    }

    /** Ends a pass without a room: the reason, and the retry time when {@code at} is not -1. */
    private static void note(Nest n, int k, String why, long at) {
        if (k < 0) {
            return;
        }
        // The next pass starts from the first candidate again.
        n.secrets.farmTry[k] = 0;
        n.secrets.farmWhy[k] = why;
        if (at != -1L) {
            n.secrets.farmAt[k] = at;
        }
    }

    /** Without rock, a stable or a yard may stand free on the ground beside the apron. */
    @Nullable
    private static Extra freestanding(ServerLevel level, Nest n, NestLayout l, String kind) {
        // Only when configured; the first free candidate that yields a record wins.
        if ("stable".equals(kind) && SZConfig.stableAlways()) {
            for (StudySurveyor.Candidate c : StableAlways.freeCandidates(n, l)) {
                Extra e = StableAlways.free(level, n, l, c);
                if (e != null) {
                    return e;
                }
            }
        } else if ("lumber".equals(kind) && LumberYard.always()) {
            for (StudySurveyor.Candidate c : LumberAlways.freeCandidates(n, l)) {
                Extra e = LumberAlways.free(level, n, l, c);
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    private static boolean placed(ServerLevel level, Nest n, int k, Extra e, String how) {
        if (k >= 0) {
            n.secrets.farmTry[k] = 0;
            // Clears the resume point and reason; the retry time is left as it was.
            n.secrets.farmWhy[k] = null;
        }
        // When add refuses the record nothing is logged and the data call is skipped, yet the pass
        // still counts as complete.
        if (NestExtras.add(n, e)) {
            // Logs the first cell, so a record needs at least one cell.
            BlockPos at = BlockPos.m_122022_(e.cells[0]);
            ZenroVel.LOGGER.info("Nest {}: the {} gets its place ({}) at {} {} {}", n.id, e.kind, how,
                    at.m_123341_(), at.m_123342_(), at.m_123343_());
            NestManager.data(level).m_77762_();
        }
        return true;
    }
}
