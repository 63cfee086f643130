package com.zenrovel.nest.plan;

import com.zenrovel.nest.SiteKind;
import com.zenrovel.nest.build.LocalFrame;
import com.zenrovel.nest.build.kits.ApproachKit;
import com.zenrovel.nest.build.kits.CorridorKit;
import com.zenrovel.nest.build.kits.GateKit;
import com.zenrovel.nest.site.SiteCandidate;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Turns a {@link RockGrid} and a gate into a {@link NestPlan}, placing rooms
 * greedily in a fixed order. Each room hangs off a port of an earlier room
 * through a corridor, and the best scoring fit is kept.
 */
public final class NestPlanner {

    private NestPlanner() {}

    /** Spacing kept between rooms. */
    public static final int ROOM_GAP = 2;
    /** Margin grown around the rooms and corridors for the claim. */
    public static final int CLAIM_MARGIN = 8;
    /** Extra claim below, beside and behind the nest. */
    public static final int MINE_ALLOWANCE = 16;

    @Nullable
    public static NestPlan plan(RockGrid grid, SiteCandidate site, long seed) {
        return new Run(grid, site, seed).run();
    }

    /** Where a child may attach: the parent room type and its port. */
    private record Mount(RoomType parent, int port) {}

    /**
     * Mounts are tried in order of preference; drops are corridor height changes to try, preferred
     * is the drop that scores best, and extra is how many lengths beyond the shortest are tried.
     */
    private record Reach(List<Mount> mounts, int[] drops, int preferred, int extra) {}

    private static Reach reach(RoomType t) {
        return switch (t) {
            case BURROWS   -> new Reach(List.of(new Mount(RoomType.GATE_HALL, 0),
                                                new Mount(RoomType.GATE_HALL, 1)),
                                        new int[]{0, -3}, 0, 5);
            case SHRINE    -> new Reach(List.of(new Mount(RoomType.BURROWS, 0)),
                                        new int[]{0}, 0, 3);
            case CRYPT     -> new Reach(List.of(new Mount(RoomType.GATE_HALL, 1),
                                                new Mount(RoomType.GATE_HALL, 0)),
                                        new int[]{0, -3}, 0, 5);
            case GREAT_HALL-> new Reach(List.of(new Mount(RoomType.GATE_HALL, 2)),
                                        new int[]{-4, 0, -8, -12}, -4, 8);
            case TREASURY  -> new Reach(List.of(new Mount(RoomType.GREAT_HALL, 0), new Mount(RoomType.GREAT_HALL, 2),
                                                new Mount(RoomType.GREAT_HALL, 1), new Mount(RoomType.GREAT_HALL, 3)),
                                        new int[]{-8, -12}, -8, 6);
            case WORKSHOP  -> new Reach(List.of(new Mount(RoomType.GREAT_HALL, 1), new Mount(RoomType.GREAT_HALL, 3),
                                                new Mount(RoomType.GREAT_HALL, 0), new Mount(RoomType.GREAT_HALL, 2)),
                                        new int[]{0, -4}, 0, 6);
            case PENS      -> new Reach(List.of(new Mount(RoomType.GREAT_HALL, 3),
                                                new Mount(RoomType.GREAT_HALL, 1)),
                                        new int[]{-4, -8}, -4, 6);
            case BURROWS_2 -> new Reach(List.of(new Mount(RoomType.GREAT_HALL, 2),
                                                new Mount(RoomType.GREAT_HALL, 0),
                                                new Mount(RoomType.GREAT_HALL, 3),
                                                new Mount(RoomType.GREAT_HALL, 1)),
                                        new int[]{0, -4}, 0, 6);
            case MINE_ENTRY-> new Reach(List.of(new Mount(RoomType.WORKSHOP, 0)),
                                        new int[]{0}, 0, 2);
            case THRONE    -> new Reach(List.of(new Mount(RoomType.GREAT_HALL, 4), new Mount(RoomType.PENS, 0)),
                                        new int[]{-16, -12, -8}, -16, 4);
            // GATE, GATE_HALL and APPROACH are placed separately and never searched.
            default -> throw new IllegalArgumentException(t + " is not placed off a port");
        };
    }

    /**
     * Placement order matters: a room can only mount on a parent already placed, so GREAT_HALL
     * precedes its children, and PENS precedes THRONE, which may use it.
     */
    private static final RoomType[] ORDER = {
        RoomType.BURROWS, RoomType.SHRINE, RoomType.CRYPT,
        RoomType.GREAT_HALL, RoomType.TREASURY, RoomType.WORKSHOP,
        RoomType.MINE_ENTRY, RoomType.BURROWS_2, RoomType.PENS, RoomType.THRONE
    };

    /** A room placed in the gate's local geometry. */
    private static final class Room {
        final RoomType type; final int variant, rot;
        /**
         * The frame is composed through every ancestor, so a child's frame is built from its
         * parent's.
         */
        final LocalFrame frame;   // cumulative; its origin IS the room's origin
        final BoundingBox box;
        final int parent, port;   // parent is -1 for the gate
        final boolean[] used;

        Room(RoomType t, int v, int rot, LocalFrame f, BoundingBox b, int parent, int port) {
            this.type = t; this.variant = v; this.rot = rot; this.frame = f; this.box = b;
            this.parent = parent; this.port = port;
            // A port takes at most one child; the gate and the approach offer none.
            this.used = new boolean[t == RoomType.GATE || t == RoomType.APPROACH ? 0
                    : t.ports(v).size()];
        }
    }

    private record Passage(int from, int port, int to, BoundingBox box,
                           int rot, int length, int drop, int width, int height) {}

    private record Candidate(Room room, Passage passage, double score) {}

    private static final class Run {
        final RockGrid grid; final SiteCandidate site; final long seed;
        final List<Room> rooms = new ArrayList<>();
        final List<Passage> passages = new ArrayList<>();

        Run(RockGrid grid, SiteCandidate site, long seed) {
            this.grid = grid; this.site = site; this.seed = seed;
        }

        @Nullable
        NestPlan run() {
            // The gate's footprint is checked like any other room's.
            BoundingBox gate = GateKit.FOOTPRINT;
            // The gate's footprint is grown by one so bad blocks touching it also decline the
            // site.
            if (grid.bad(gate.m_191961_(1)) > 0) return null;
            rooms.add(new Room(RoomType.GATE, 0, 0, new LocalFrame(BlockPos.f_121853_,
                    LocalFrame.quarter(0)), gate, -1, 0));

            // Hillsides need no ramp; other sites fail if no approach can reach the surface.
            if (site.kind() != SiteKind.HILLSIDE && !approach()) return null;
            if (!gateHall()) return null;

            for (RoomType t : ORDER) {
                Candidate c = search(t);
                if (c == null) {
                    if (t.required) return null; // a required room that cannot fit declines the site
                    continue;                    // an optional room is skipped
                }
                commit(c);
            }
            return finish();
        }

        /** For sites that are not hillsides: the shortest ramp in front of the
         *  gate that climbs out to the surface. */
        boolean approach() {
            LocalFrame f = new LocalFrame(new BlockPos(0, 0, -7), LocalFrame.quarter(2));
            // Rises from 1 to 24 are tried in order, so the first that meets the surface gives the
            // shortest ramp.
            for (int rise = 1; rise <= 24; rise++) {
                BlockPos backWall = f.toWorld(0, rise - 1, rise - 1);
                // The ramp's top step must reach or pass the surface height at that column.
                if (grid.top(backWall.m_123341_(), backWall.m_123343_()) <= rise - 1) {
                    BoundingBox b = f.toWorld(ApproachKit.localBox(rise));
                    if (grid.bad(b.m_191961_(1)) > 0) return false;
                    // The approach hangs off the gate (index 0) and faces backwards with a half
                    // turn.
                    rooms.add(new Room(RoomType.APPROACH, 0, 2, f, b, 0, 0));
                    return true;
                }
            }
            return false;
        }

        /** The hall right behind the gate, trying each variant in turn. */
        boolean gateHall() {
            for (int v = 0; v <= 1; v++) {
                LocalFrame f = new LocalFrame(new BlockPos(0, 0, 3), LocalFrame.quarter(0));
                BoundingBox b = f.toWorld(RoomType.GATE_HALL.footprint(v));
                // A front band of 6 is allowed sky, letting the hall open towards the gate.
                if (!fits(b, 6)) continue;
                // The gate (index 0) is excused from the spacing check, since the hall abuts it.
                if (!clear(b, ROOM_GAP, 0, -1)) continue;
                rooms.add(new Room(RoomType.GATE_HALL, v, 0, f, b, 0, 0));
                return true;
            }
            return false;
        }

        /** Every legal child of every legal parent, and the best by score. */
        @Nullable
        Candidate search(RoomType t) {
            Reach r = reach(t);
            // Each room type gets its own random stream from the seed, used only for a
            // tie-breaking term below 0.001.
            RandomSource rand = RandomSource.m_216335_(seed ^ (t.ordinal() + 1) * 25214903917L);
            Candidate best = null;
            for (int m = 0; m < r.mounts().size(); m++) {
                Mount mt = r.mounts().get(m);
                double preference = -0.2 * m; // earlier mounts are preferred
                for (int ri = 0; ri < rooms.size(); ri++) {
                    Room parent = rooms.get(ri);
                    // Skips parents of the wrong type, ports the variant lacks and ports that
                    // already hold a child.
                    if (parent.type != mt.parent() || mt.port() >= parent.used.length
                            || parent.used[mt.port()]) continue;

                    RoomType.Port port = parent.type.ports(parent.variant).get(mt.port());
                    BoundingBox pb = parent.type.interior(parent.variant);
                    // Where the corridor leaves the parent's interior, in the parent's frame.
                    BlockPos mouth; int turn;
                    switch (port.side()) {
                        // Side A exits past the interior's low x edge, side B past its high x
                        // edge, and any other side past its far z edge; turn rotates the corridor
                        // to point outwards.
                        case A -> { mouth = new BlockPos(pb.m_162395_() - 1, 0, port.along()); turn = 1; }
                        case B -> { mouth = new BlockPos(pb.m_162399_() + 1, 0, port.along()); turn = 3; }
                        default -> { mouth = new BlockPos(port.along(), 0, pb.m_162401_() + 1); turn = 0; }
                    }
                    LocalFrame corridorIn = parent.frame.child(new LocalFrame(mouth, LocalFrame.quarter(turn)));
                    // The rotation accumulates the parent's, kept within 0..3.
                    int rot = (parent.rot + turn) & 3;

                    for (int drop : r.drops()) {
                        // Level corridors are 3 tall, except towards the great hall.
                        int h = drop == 0 && t != RoomType.GREAT_HALL ? 3 : 4;
                        // A corridor is at least 2 long, and at least as long as its fall, so a
                        // drop of -8 starts at length 8.
                        int floor = Math.max(2, -drop);
                        for (int len = floor; len <= floor + r.extra(); len++) {
                            BoundingBox cb = corridorIn.toWorld(CorridorKit.localBox(len, drop, port.width(), h));
                            if (!fits(cb, 0)) continue;
                            // The corridor may touch its own parent room but nothing else.
                            if (!clear(cb, 1, ri, -1)) continue;

                            LocalFrame at = corridorIn.child(new LocalFrame(
                                    new BlockPos(0, drop, len), LocalFrame.quarter(0)));
                            // Rooms with a reduced form also try variant 1; variant 0 scores 0.5
                            // higher.
                            for (int v = 0; v <= (t.hasReduced() ? 1 : 0); v++) {
                                BoundingBox b = at.toWorld(t.footprint(v));
                                if (!fits(b, 0)) continue;
                                if (!clear(b, ROOM_GAP, -1, -1)) continue;
                                if (b.m_71049_(cb)) continue; // the room must not overlap its own corridor
                                // Score plus mount preference plus a tiny random term; only a
                                // strictly higher score replaces the best, so ties keep the first
                                // found.
                                double s = score(t, r, drop, len, b, at, v) + preference + rand.m_188500_() * 0.001;
                                if (best == null || s > best.score()) {
                                    best = new Candidate(new Room(t, v, rot, at, b, ri, mt.port()),
                                            new Passage(ri, mt.port(), -1, cb, rot, len, drop, port.width(), h), s);
                                }
                            }
                        }
                    }
                }
            }
            return best;
        }

        double score(RoomType t, Reach r, int drop, int len, BoundingBox b, LocalFrame at, int variant) {
            // Each block of distance from the preferred drop and each block of length costs 0.3;
            // e.g. drop -8 with preferred -4 and length 10 gives -1.2 - 3.0 = -4.2.
            double s = -0.3 * Math.abs(drop - r.preferred()) - 0.3 * len;
            long volume = (long) b.m_71056_() * b.m_71057_() * b.m_71058_();
            // Cave fraction of the room, up to 2 points off for a fully open room.
            s -= 2.0 * grid.cave(b) / volume;
            if (variant == 0) s += 0.5;
            switch (t) {
                case GREAT_HALL -> {
                    if (minCover(b) >= 8) s += 1.0;
                }
                case TREASURY -> {
                    // Rewarded when the region behind it reaches the sky.
                    BoundingBox up = at.toWorld(new BoundingBox(-3, 0, 8, 3, 24, 31));
                    if (grid.sky(up) > 0) s += 1.0;
                }
                case THRONE -> {
                    // Deeper below the great hall scores higher.
                    Room hall = hall();
                    // Each block the throne lies below the great hall's origin adds 0.1.
                    if (hall != null) s += 0.1 * (hall.frame.origin().m_123342_() - at.origin().m_123342_());
                }
                default -> {}
            }
            return s;
        }

        @Nullable
        Room hall() { for (Room r : rooms) if (r.type == RoomType.GREAT_HALL) return r; return null; }

        /**
         * Whether a box can be dug here: above the grid's floor, free of bad
         * blocks, with no sky around it behind {@code frontZ}, mostly solid in
         * and around it, and with enough rock overhead.
         */
        boolean fits(BoundingBox b, int frontZ) {
            if (b.m_162396_() < grid.floorY()) return false;
            if (grid.bad(b.m_191961_(1)) > 0) return false;

            // No sky in the box grown by one, ignoring what lies in front of frontZ.
            BoundingBox roof = new BoundingBox(b.m_162395_() - 1, b.m_162396_() - 1,
                    Math.max(b.m_162398_() - 1, frontZ), b.m_162399_() + 1,
                    b.m_162400_() + 1, b.m_162401_() + 1);
            // The check is skipped when frontZ lies past the box's far end, leaving no z span.
            if (roof.m_162398_() <= roof.m_162401_() && grid.sky(roof) > 0) return false;

            // At most a fifth of the interior and 15% of the surrounding shell may be cave.
            long vol = (long) b.m_71056_() * b.m_71057_() * b.m_71058_();
            BoundingBox ring = b.m_191961_(1);
            long ringShell = (long) ring.m_71056_() * ring.m_71057_() * ring.m_71058_() - vol;
            int cave = grid.cave(b);
            int rimOpen = grid.cave(ring) - cave;
            // Integer-safe fractions: for a volume of 100, more than 20 cave blocks fails.
            if (cave * 5L > vol || rimOpen * 100L > ringShell * 15L) return false;

            // Sampled every second column: 2 blocks of cover in front of frontZ, 4 behind.
            int from = b.m_162395_(), to = b.m_162399_();
            for (int x = from; x <= to; x += 2)
                for (int z = b.m_162398_(); z <= b.m_162401_(); z += 2) {
                    // Cover is the grid top minus the box's top y; columns in front of frontZ need
                    // 2, the rest 4.
                    if (grid.top(x, z) - b.m_162400_() < (z < frontZ ? 2 : 4)) return false;
                }
            return true;
        }

        /** The least rock above the box, sampled every second column. */
        private int minCover(BoundingBox b) {
            int min = Integer.MAX_VALUE;
            for (int x = b.m_162395_(); x <= b.m_162399_(); x += 2)
                for (int z = b.m_162398_(); z <= b.m_162401_(); z += 2)
                    min = Math.min(min, grid.top(x, z) - b.m_162400_());
            // Integer.MAX_VALUE is never returned for a real box, since its first column is always
            // sampled.
            return min;
        }

        /** True if {@code b}, grown by {@code spacing}, touches no room or
         *  passage other than the excepted ones. */
        boolean clear(BoundingBox b, int spacing, int exceptRoom, int exceptPassage) {
            BoundingBox g = b.m_191961_(spacing);
            for (int ri = 0; ri < rooms.size(); ri++)
                if (ri != exceptRoom && g.m_71049_(rooms.get(ri).box)) return false;
            for (int pi = 0; pi < passages.size(); pi++)
                if (pi != exceptPassage && g.m_71049_(passages.get(pi).box())) return false;
            return true;
        }

        void commit(Candidate c) {
            // Marks the parent's port taken so no later room mounts on it.
            rooms.get(c.room().parent).used[c.room().port] = true;
            rooms.add(c.room());
            Passage p = c.passage();
            // The passage gets its child's index only now, the new room's position in the list.
            passages.add(new Passage(p.from(), p.port(), rooms.size() - 1, p.box(),
                    p.rot(), p.length(), p.drop(), p.width(), p.height()));
        }

        NestPlan finish() {
            List<PlannedRoom> outRooms = new ArrayList<>();
            BoundingBox all = null;
            for (Room r : rooms) {
                outRooms.add(new PlannedRoom(r.type.name(), r.box, r.rot, r.type.stage,
                        r.parent, r.port, grid.familyOf(r.box), r.variant, new CompoundTag()));
                // The gate is always first, so all is set before any passage is joined.
                all = all == null ? r.box : union(all, r.box);
            }
            List<Corridor> outC = new ArrayList<>();
            for (Passage p : passages) {
                outC.add(new Corridor(p.from(), p.port(), p.to(), p.box(), p.rot(),
                        p.length(), p.drop(), p.width(), p.height(), new CompoundTag()));
                all = union(all, p.box());
            }
            // The claim: everything grown by the margin, then widened sideways,
            // downwards and backwards, but not upwards or to the front.
            BoundingBox grown = all.m_191961_(CLAIM_MARGIN);
            // The claim extends sideways, downwards and to the back by the allowance, but its
            // front and top stay at the grown edge.
            BoundingBox claim = new BoundingBox(grown.m_162395_() - MINE_ALLOWANCE,
                    grown.m_162396_() - MINE_ALLOWANCE, grown.m_162398_(),
                    grown.m_162399_() + MINE_ALLOWANCE, grown.m_162400_(),
                    grown.m_162401_() + MINE_ALLOWANCE);
            // Nearby structures are kept in world coordinates.
            LocalFrame F = LocalFrame.of(site.gate(), site.facing());
            List<BoundingBox> structs = new ArrayList<>();
            BoundingBox near = claim.m_191961_(32);
            for (BoundingBox s : grid.structs())
                if (structs.size() < NestPlan.MAX_STRUCTS && near.m_71049_(s)) structs.add(F.toWorld(s));
            return new NestPlan(site.gate(), site.facing(), site.kind(), seed, NestPlan.LAYOUT_V1,
                    outRooms, outC, F.toWorld(claim), structs, site.biome(), new CompoundTag());
        }

        private static BoundingBox union(BoundingBox a, BoundingBox b) {
            return new BoundingBox(Math.min(a.m_162395_(), b.m_162395_()), Math.min(a.m_162396_(), b.m_162396_()),
                    Math.min(a.m_162398_(), b.m_162398_()), Math.max(a.m_162399_(), b.m_162399_()),
                    Math.max(a.m_162400_(), b.m_162400_()), Math.max(a.m_162401_(), b.m_162401_()));
        }
    }
}
