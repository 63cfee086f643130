package com.zenrovel.nest.secret;

import com.zenrovel.SZConfig;
import com.zenrovel.ZenroVel;
import com.zenrovel.event.ModDays;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMaterializer;
import com.zenrovel.nest.build.LocalFrame;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.kits.ExtraKit;
import com.zenrovel.nest.farm.FarmSurveyor;
import com.zenrovel.nest.farm.Farmstead;
import com.zenrovel.nest.farm.Garden;
import com.zenrovel.nest.farm.LumberAlways;
import com.zenrovel.nest.farm.StableAlways;
import com.zenrovel.nest.plan.PlannedRoom;
import com.zenrovel.nest.plan.RoomType;
import com.zenrovel.nest.village.Pens;
import com.zenrovel.nest.village.PensRoom;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Finds places for the nest's secret rooms.
 *
 * <p>Each wanted room has its own cursor and clock, so one room that is hard to place never
 * holds up the rest. A room is first looked for near its own host room, then along any wall
 * spot of the hall, and finally in an annex level dug below the nest.
 */
public final class Rooms {
    public static final int EVERY = 40;
    public static final int AT = 17;
    /** Time budget of one tick, in nanoseconds. */
    public static final long NANOS = 2_000_000L;
    /** Ticks a room waits before searching again after a miss. */
    public static final long RETRY = 1_200L;
    /** Misses in the wide search before the search moves on to an annex. */
    public static final int ANNEX_AFTER = 2;
    /** Checks one wide-search pass may make when not rushed. */
    public static final int WIDE_SPOTS = 256;
    /** Search phase: near the room's own host. */
    public static final byte OWN = 0;
    /** Search phase: any wall spot of the hall. */
    public static final byte WIDE = 1;
    /** Search phase: in an annex level. */
    public static final byte ANNEX = 2;
    /** Room kinds that may get a secret place. */
    public static final List<String> KINDS = List.of(
        "study", "slaughter", "infirmary", "stable", "trophy",
        "mushroom", "lumber", "hq", "pens", "zoo",
        "mushroom2", "mushroom3", "garden", "kennel");
    /** Annex slots, in the order they are tried. */
    public static final List<String> ANNEXES = List.of("annex", "annex2");
    /** Extra depths tried below an annex's base depth, in blocks. */
    private static final int[] DEEPER = {0, 6, 12};
    /** Trials per annex start: depth offset x stair shape x turn. */
    private static final int OPTIONS = DEEPER.length * 9;

    private Rooms() {
    }

    /** The whole system answers to one setting. */
    public static boolean on() {
        return SZConfig.roomsAlways();
    }

    /**
     * Weak keys let a nest's search state go away with the nest.
     */
    private static final Map<Nest, State> STATES = new WeakHashMap<>();
    public static void clear() {
        STATES.clear();
        WallSpots.clear();
        Annex.clear();
        testSight = 0;
        testAnnexes = 0;
        testAnnexRooms = 0;
        testWide = 0;
    }

    static State state(Nest n) {
        return STATES.computeIfAbsent(n, k -> new State());
    }

    /** One room's cursor and clock. */
    static final class Room {
        byte phase;
        int cursor;
        int misses;
        long at;
        String why = "wait";
        /** The wall spots sorted for this kind, rebuilt when the spot list changes. */
        @Nullable
        List<WallSpots.Spot> list;
        @Nullable
        List<WallSpots.Spot> source;
        /** Facings already checked this pass, as direction bits per doorway. */
        final Long2IntOpenHashMap tried = new Long2IntOpenHashMap();
        /** Checks made this pass. */
        int checked;

        void newPass() {
            cursor = 0;
            tried.clear();
            checked = 0;
        }
    }

    /** The search state of one nest. */
    static final class State {
        final Map<String, Room> rooms = new HashMap<>();
        int turn;
        /** Position in the annex search. */
        int annexTry;
        @Nullable
        List<WallSpots.Spot> starts;
        @Nullable
        List<WallSpots.Spot> startsFrom;
        /** Annex starts fully tried, as direction bits per doorway. */
        final Long2IntOpenHashMap annexTried = new Long2IntOpenHashMap();
        /** Sight budget in blocks, refilled over time. */
        double sight;
        long sightAt = Long.MIN_VALUE;

        Room room(String kind) {
            return rooms.computeIfAbsent(kind, k -> new Room());
        }
    }

    /** Whether the nest wants a room of this kind. */
    public static boolean wanted(Nest n, @Nullable NestLayout l, String kind, long day) {
        return switch (kind) {
            case "study" -> SZConfig.secretsStudy();
            case "pens" -> PensRoom.wanted(n, l);
            case "garden" -> Garden.roomStuck(n, day);
            default -> Farmstead.index(kind) >= 0 && Farmstead.on(n, kind);
        };
    }

    /** Why a room kind has no host yet, or null when it has one. */
    @Nullable
    public static String host(Nest n, NestLayout l, String kind) {
        return switch (kind) {
            case "study" -> SZConfig.testStudyAt != null || FarmSurveyor.hallReady(n, l) ? null : "no_hall";
            case "pens", "garden" -> FarmSurveyor.hallReady(n, l) ? null : "no_hall";
            default -> FarmSurveyor.hostWhy(n, l, kind);
        };
    }

    /** One bounded turn of surveying. */
    public static void tick(ServerLevel level, Nest n, NestLayout l) {
        if (!on()) {
            return;
        }
        long deadline = System.nanoTime() + NANOS;
        TrapSurveyor.survey(level, n, l, deadline);
        run(level, n, l, deadline, false);
    }

    /** Places every wanted room without a time budget, optionally digging between rounds; returns how many rooms were placed. */
    public static int all(ServerLevel level, Nest n, boolean dig) {
        if (!on() || !n.isAlive() || n.dissolved || !NestManager.griefing(level, n)) {
            return 0;
        }
        int found = 0;
        /* repeat while digging still changes something, at most twelve rounds */
        for (int round = 0; round < 12; round++) {
            NestLayout l = NestManager.layout(n);
            NestMaterializer.makeMines(n, l);
            int now = run(level, n, l, Long.MAX_VALUE, true);
            found += now;
            if (!dig) {
                break;
            }
            int carved = NestMaterializer.flush(level, n, true);
            // Stops once a round neither places a room nor carves a block, since further rounds
            // would see the same world.
            if (now == 0 && carved == 0) {
                break;
            }
        }
        if (found > 0) {
            // Marks the saved data dirty only when something was placed.
            NestManager.data(level).m_77762_();
        }
        return found;
    }

    /** One scan turn: the due rooms share the budget, starting from a rotating one. */
    static int run(ServerLevel level, Nest n, NestLayout l, long deadline, boolean rush) {
        if (NestMaterializer.nestCarves(n, l) == null) {
            return 0;
        }
        State s = state(n);
        long now = level.m_46467_();
        long day = ModDays.day(level);
        List<String> due = new ArrayList<>();
        for (String kind : KINDS) {
            if (!wanted(n, l, kind, day)) {
                continue;
            }
            Extra e = NestExtras.of(n, kind);
            // A room is due only when it has no record or its record is lost (state 3), and unless
            // rushed only once its retry time has passed.
            if ((e == null || e.state == 3) && (rush || s.room(kind).at <= now)) {
                due.add(kind);
            }
        }
        if (due.isEmpty()) {
            return 0;
        }
        int found = 0;
        // Rotates the starting room each turn so a room that uses the whole budget cannot starve
        // the ones after it.
        int start = Math.floorMod(s.turn++, due.size());
        for (int k = 0; k < due.size(); k++) {
            long t = System.nanoTime();
            // The first room always runs, even past the deadline, so each turn makes progress.
            if (k > 0 && t >= deadline) {
                break;
            }
            // Splits the remaining time evenly over the rooms still to run, so a fast room leaves
            // its unused time to the later ones. With 1.5 ms left and three rooms to go, this room
            // gets 0.5 ms.
            long share = rush ? Long.MAX_VALUE : t + Math.max(0L, deadline - t) / (due.size() - k);
            if (survey(level, n, l, due.get((start + k) % due.size()), share, rush)) {
                found++;
            }
        }
        return found;
    }

    /** Looks for one room, moving through the search phases as each one runs out. */
    static boolean survey(ServerLevel level, Nest n, NestLayout l, String kind, long deadline, boolean rush) {
        Room r = state(n).room(kind);
        long now = level.m_46467_();
        String host = host(n, l, kind);
        // Without a host the search fully resets, so it starts again from its own phase once a
        // host exists.
        if (host != null) {
            r.why = host;
            r.phase = OWN;
            r.newPass();
            r.misses = 0;
            return false;
        }
        Extra old = NestExtras.of(n, kind);
        /* a room that lost its place skips its own search */
        if (old != null && r.phase == OWN) {
            r.phase = WIDE;
            r.newPass();
        }
        StudySurveyor.Context ctx = FarmSurveyor.context(level, n, l, kind);
        if (ctx == null) {
            return false;
        }
        long until = rush ? Long.MAX_VALUE : deadline;
        // At most four phase changes per call; a phase that returns 0 ends the call, so this only
        // bounds OWN to WIDE to ANNEX transitions.
        for (int guard = 0; guard < 4; guard++) {
            int res;
            switch (r.phase) {
                case OWN:
                    res = own(level, n, l, kind, r, ctx, until);
                    if (res != 0) {
                        if (res > 0) {
                            return found(r);
                        }
                        r.phase = WIDE;
                        r.newPass();
                    }
                    break;
                case WIDE:
                    res = wide(level, n, l, kind, r, ctx, until, rush);
                    if (res > 0) {
                        testWide++;
                        return found(r);
                    }
                    if (res < 0) {
                        r.misses++;
                        r.newPass();
                        // The first misses fall back to the own search after a wait of RETRY
                        // ticks; from the ANNEX_AFTER-th miss on, or at once when rushed, the
                        // annex search takes over.
                        if (r.misses < ANNEX_AFTER && !rush) {
                            r.phase = OWN;
                            r.at = now + RETRY;
                            r.why = "retry";
                            return false;
                        }
                        r.phase = ANNEX;
                    }
                    break;
                default:
                    res = annex(level, n, l, kind, r, ctx, until, rush);
                    if (res > 0) {
                        return true;
                    }
                    if (res < 0) {
                        r.at = now + RETRY;
                        return false;
                    }
                    break;
            }
            if (res == 0) {
                return false;
            }
        }
        return false;
    }

    /** Resets a room's search after it got a place. */
    private static boolean found(Room r) {
        r.phase = OWN;
        r.newPass();
        r.misses = 0;
        r.at = 0L;
        r.why = "wait";
        return true;
    }

    /** The room's own search near its host; 1 placed, 0 not done yet, -1 nothing found. */
    private static int own(ServerLevel level, Nest n, NestLayout l, String kind, Room r, StudySurveyor.Context ctx, long deadline) {
        long now = level.m_46467_();
        if ("study".equals(kind)) {
            if (StudySurveyor.candidates(n, l).isEmpty()) {
                return -1;
            }
            // Clears the study's own wait so the surveyor runs now; a wait time set in the future
            // afterwards means it found nothing.
            n.secrets.studyAt = 0L; /* this room's own turn */
            StudySurveyor.survey(level, n, l, deadline);
            if (standing(n, kind)) {
                return 1;
            }
            if (n.secrets.studyAt > now) {
                n.secrets.studyAt = 0L;
                return -1;
            }
            r.why = "searching";
            return 0;
        }
        if ("pens".equals(kind)) {
            return pens(level, n, l, r, ctx, deadline);
        }
        int i = Farmstead.index(kind);
        if (i < 0 || FarmSurveyor.candidates(n, l, kind).isEmpty()) {
            return -1;
        }
        // Same as the study: clears this farm kind's wait so it runs now, and a future wait set by
        // the survey reads as a miss.
        n.secrets.farmAt[i] = 0L; /* this room's own turn */
        FarmSurveyor.survey(level, n, l, kind, deadline);
        if (standing(n, kind)) {
            return 1;
        }
        if (n.secrets.farmAt[i] > now) {
            n.secrets.farmAt[i] = 0L;
            return -1;
        }
        r.why = "searching";
        return 0;
    }

    /** The pens' own search over the infirmary candidates, resumable at the cursor. */
    private static int pens(ServerLevel level, Nest n, NestLayout l, Room r, StudySurveyor.Context ctx, long deadline) {
        List<StudySurveyor.Candidate> list = FarmSurveyor.infirmary(l);
        LongSet doors = RoomFit.doors(n, null);
        boolean caves = SZConfig.roomsInCaves();
        for (int k = Math.min(r.cursor, list.size()); k < list.size(); k++) {
            // The first candidate is always checked before the deadline is honoured, so each call
            // advances the cursor.
            if (k > r.cursor && System.nanoTime() >= deadline) {
                r.cursor = k;
                r.why = "searching";
                return 0;
            }
            StudySurveyor.Candidate c = list.get(k);
            if (Annex.quickMiss(RoomFit.cells(c, PensRoom.SHAPE), PensRoom.SHAPE.doorway(), ctx)
                || RoomFit.check(c, ctx, PensRoom.SHAPE, doors, caves) != StudySurveyor.Why.OK) {
                continue;
            }
            Extra e = PensRoom.record(c);
            e.cave = caves && RoomFit.inCave(c, ctx, PensRoom.SHAPE);
            r.cursor = 0;
            return add(level, n, e, "its own place") ? 1 : 0;
        }
        r.cursor = 0;
        return -1;
    }

    /**
     * The wider search over every wall spot of the hall, host type and nearness to the anchor first.
     * Each doorway and facing is checked once per pass; unless rushed a pass makes at most
     * {@link #WIDE_SPOTS} checks.
     */
    private static int wide(ServerLevel level, Nest n, NestLayout l, String kind, Room r, StudySurveyor.Context ctx, long deadline, boolean rush) {
        List<WallSpots.Spot> all = WallSpots.all(n, l, ctx.taken());
        if (all == null) {
            return 0;
        }
        // Compares by identity: a new spot list from WallSpots means the sorted order and cursor
        // are stale and are rebuilt.
        if (r.source != all || r.list == null) {
            r.list = sorted(all, kind, anchor(n, l, kind));
            r.source = all;
            r.cursor = 0;
        }
        List<WallSpots.Spot> list = r.list;
        LongSet refused = refused(n, kind);
        LongSet doors = RoomFit.doors(n, null);
        boolean caves = SZConfig.roomsInCaves();
        boolean looked = false;
        for (int k = Math.min(r.cursor, list.size()); k < list.size(); k++) {
            WallSpots.Spot spot = list.get(k);
            StudySurveyor.Candidate c = spot.c();
            long key = c.doorway().m_121878_();
            // One bit per facing, so the same doorway can still be tried in its other directions
            // in this pass.
            int bit = 1 << c.out().m_122416_();
            if (refused.contains(key) || (r.tried.get(key) & bit) != 0) {
                continue;
            }
            // At least one check is made before the deadline is honoured; skipped spots do not
            // count.
            if (looked && System.nanoTime() >= deadline) {
                r.cursor = k;
                r.why = "wide";
                return 0;
            }
            // Unrushed passes stop at WIDE_SPOTS checks and count as a miss; rushed passes go
            // through every spot.
            if (!rush && r.checked >= WIDE_SPOTS) {
                break;
            }
            looked = true;
            r.checked++;
            r.tried.put(key, r.tried.get(key) | bit);
            RoomFit.Shape shape = shape(kind, l, c);
            if (Annex.quickMiss(RoomFit.cells(c, shape), shape.doorway(), ctx)) {
                continue;
            }
            LongSet open = spot.open();
            if (RoomFit.check(c, ctx, shape, doors, caves, open == null ? null : open::contains)
                == StudySurveyor.Why.OK) {
                Extra e = record(kind, c, l);
                e.cave = caves && RoomFit.inCave(c, ctx, shape);
                return add(level, n, e, "the wider search") ? 1 : 0;
            }
        }
        r.newPass();
        return -1;
    }

    /**
     * The annex search: a room is placed at a slot of a built annex level; when there is none
     * and no annex is being dug, a new annex level is looked for.
     */
    private static int annex(ServerLevel level, Nest n, NestLayout l, String kind, Room r, StudySurveyor.Context ctx, long deadline, boolean rush) {
        LongSet doors = RoomFit.doors(n, null);
        LongSet refused = refused(n, kind);
        NestExtras.Built built = NestExtras.built(n, l);
        boolean digging = false;
        /* the first annex slot that is still free */
        String next = null;
        for (String ak : ANNEXES) {
            Extra a = NestExtras.of(n, ak);
            // A missing or lost annex slot is free; the first free one is remembered for a new
            // annex.
            if (a == null || a.state == 3) {
                next = next == null ? ak : next;
                continue;
            }
            // Any state other than built or lost means that annex is still being dug, so no new
            // annex is started.
            if (a.state != 2) {
                digging = true;
                continue;
            }
            // Open cells of a built annex are its cells minus those still to be filled.
            var open = new LongOpenHashSet(a.cells);
            a.fill.forEach(f -> open.remove(f.pos()));
            for (StudySurveyor.Candidate c : Annex.slots(a)) {
                if (refused.contains(c.doorway().m_121878_())) {
                    continue;
                }
                RoomFit.Shape shape = shape(kind, l, c);
                if (Annex.quickMiss(RoomFit.cells(c, shape), shape.doorway(), ctx)) {
                    continue;
                }
                if (Annex.fitsRoom(c, ctx, shape, open, built.annexSeals, doors) != StudySurveyor.Why.OK) {
                    continue;
                }
                Extra e = record(kind, c, l);
                e.cave = true;
                e.annex = true;
                if (!add(level, n, e, "in the " + ak + " level")) {
                    return 0;
                }
                testAnnexRooms++;
                found(r);
                return 1;
            }
        }
        if (digging) {
            r.why = "annex_dig";
            return 0;
        }
        if (next == null) {
            r.why = "no_place";
            return -1;
        }
        int res = surveyAnnex(level, n, l, ctx, next, doors, rush ? Long.MAX_VALUE : deadline);
        if (res > 0) {
            r.why = "annex_dig";
            return 0;
        }
        r.why = res == 0 ? "annex" : "no_annex";
        // A full miss makes the caller wait RETRY ticks before the next annex search.
        return res; /* -1 waits a minute */
    }

    /**
     * Looks for a new annex level: every start spot is tried with every depth offset, stair shape
     * and turn, great hall spots first, then by floor. Resumes where the last call stopped.
     */
    private static int surveyAnnex(ServerLevel level, Nest n, NestLayout l, StudySurveyor.Context ctx, String ak, LongSet doors, long deadline) {
        State s = state(n);
        List<WallSpots.Spot> all = WallSpots.all(n, l, ctx.taken());
        if (all == null) {
            return 0;
        }
        if (s.startsFrom != all || s.starts == null) {
            List<WallSpots.Spot> starts = new ArrayList<>(all);
            // Spots of kind 2 are never used as annex starts.
            starts.removeIf(sp -> sp.from() == 2);
            starts.sort(Comparator
                .comparingInt((WallSpots.Spot sp) -> sp.type() == RoomType.GREAT_HALL ? 0 : 1)
                .thenComparingInt(WallSpots.Spot::floor));
            s.starts = starts;
            s.startsFrom = all;
            s.annexTry = 0;
        }
        /* the more rooms are missing, the wider the annex */
        int side = Math.max(Annex.MIN_SIDE, Math.min(Annex.MAX_SIDE, (missing(n, l, level) + 3) / 2));
        int options = OPTIONS;
        // Keeps the annex at least two blocks above the claim's lowest y and four above the
        // world's minimum height, whichever is higher.
        int bottom = Math.max(ctx.claim().m_162396_() + 2, level.m_141937_() + 4);
        boolean looked = false;
        for (int k = Math.min(s.annexTry, s.starts.size() * options);
            k < s.starts.size() * options; k++) {
            WallSpots.Spot start = s.starts.get(k / options);
            long startKey = start.c().doorway().m_121878_();
            // Marks this start as fully tried only on its last trial, so a pass cut off by the
            // deadline resumes inside the start instead of skipping its untried depths and shapes.
            int startBit = 1 << start.c().out().m_122416_();
            if ((s.annexTried.get(startKey) & startBit) != 0) {
                /* skip the rest of this start's trials */
                k += options - 1 - k % options;
                continue;
            }
            if (looked && System.nanoTime() >= deadline) {
                s.annexTry = k;
                return 0;
            }
            if (k % options == options - 1) {
                s.annexTried.put(startKey, s.annexTried.get(startKey) | startBit);
            }
            // Within a block of nine trials, stair runs 0..2 and turn runs 0..2; the depth offset
            // comes from k % options / 9, so k = 13 gives depth offset DEEPER[1], stair 1, turn 1.
            int stair = k % 9 / 3;
            int turn = k % 3;
            if (!Annex.shapeOk(stair, turn)) {
                continue;
            }
            looked = true;
            int base = Annex.depth(l, ctx, start.floor(), level.m_141937_());
            int depth = base + DEEPER[k % options / 9];
            // A zero base depth means no usable depth; deeper than 64 blocks, or a floor that
            // would reach below the bottom limit, is skipped too.
            if (base == 0 || depth > Annex.MAX_DEPTH || start.floor() - depth < bottom) {
                continue;
            }
            List<BlockPos> local = Annex.cells(depth, stair, turn, side);
            if (local.size() > 2048) {
                continue;
            }
            BoundingBox claim = ctx.claim();
            LocalFrame f = ExtraKit.frame(start.c().doorway(), start.c().out());
            List<BlockPos> cells = new ArrayList<>(local.size());
            boolean miss = false;
            for (int i = 0; i < local.size() && !miss; i++) {
                BlockPos p = f.toWorld(local.get(i));
                long key = p.m_121878_();
                /* the first two cells are the doorway and may touch the hall */
                miss = i >= 2 && (!claim.m_71051_(p) || ctx.taken().test(key) || l.touches(key));
                cells.add(p);
            }
            if (miss) {
                continue;
            }
            Extra e = Annex.record(ak, start.c(), depth, stair, turn, side);
            // Needs at least two slots not ruled out at once; since side is never below two, the
            // minimum resolves to two.
            if (freeSlots(e, ctx) < Math.min(2 * side, 2)) {
                continue;
            }
            LongSet open = start.open();
            if (Annex.fitsCorridor(start.c(), cells, ctx, open == null ? null : open::contains, doors)
                == StudySurveyor.Why.OK) {
                // Success restarts the annex search from the beginning for the next annex.
                s.annexTry = 0;
                s.annexTried.clear();
                if (!add(level, n, e, "an annex level, " + depth + " down")) {
                    return 0;
                }
                testAnnexes++;
                return 1;
            }
        }
        // After a full pass with no annex, the next call starts over from the first start.
        s.annexTry = 0;
        s.annexTried.clear();
        return -1;
    }

    /** How many of an annex's room slots are not ruled out at once. */
    private static int freeSlots(Extra a, StudySurveyor.Context ctx) {
        int free = 0;
        for (StudySurveyor.Candidate c : Annex.slots(a)) {
            free += Annex.quickMiss(RoomFit.cells(c, FarmSurveyor.HQ), FarmSurveyor.HQ.doorway(), ctx) ? 0 : 1;
        }
        return free;
    }

    /** Wanted room kinds that have no standing room. */
    private static int missing(Nest n, NestLayout l, ServerLevel level) {
        long day = ModDays.day(level);
        int count = 0;
        for (String kind : KINDS) {
            Extra e = NestExtras.of(n, kind);
            count += wanted(n, l, kind, day) && (e == null || e.state == 3) ? 1 : 0;
        }
        return count;
    }

    /** The hall room type a kind prefers to sit next to. */
    private static RoomType hostType(String kind) {
        return switch (kind) {
            case "zoo" -> RoomType.PENS;
            case "mushroom", "mushroom2", "mushroom3" -> RoomType.MINE_ENTRY;
            case "lumber", "stable" -> RoomType.GATE_HALL;
            case "trophy" -> RoomType.TREASURY;
            case "slaughter" -> RoomType.WORKSHOP;
            default -> RoomType.GREAT_HALL;
        };
    }

    /** The point a kind's wall spots are sorted by nearness to, or null when there is none. */
    @Nullable
    private static BlockPos anchor(Nest n, NestLayout l, String kind) {
        if ("zoo".equals(kind)) {
            Pens pens = Pens.of(n, l);
            if (pens != null) {
                return pens.front();
            }
        }
        // Falls back to the great hall when the preferred host type has no room in the plan.
        for (RoomType type : new RoomType[] {hostType(kind), RoomType.GREAT_HALL}) {
            for (PlannedRoom room : l.plan.rooms()) {
                if (RoomType.byName(room.type()) == type) {
                    return l.frame.toWorld(room.box()).m_162394_();
                }
            }
        }
        return null;
    }

    private static List<WallSpots.Spot> sorted(List<WallSpots.Spot> all, String kind, @Nullable BlockPos anchor) {
        RoomType own = hostType(kind);
        List<WallSpots.Spot> list = new ArrayList<>(all);
        var order = Comparator.<WallSpots.Spot>comparingInt(sp -> sp.type() == own ? 0 : 1);
        if (anchor != null) {
            order = order.thenComparingDouble(sp -> sp.c().doorway().m_123331_(anchor));
        }
        // Order is host type first, then distance to the anchor, then spot origin.
        list.sort(order.thenComparingInt(WallSpots.Spot::from));
        return list;
    }

    /** Doorways of this kind's lost rooms, which are not tried again. */
    private static LongSet refused(Nest n, String kind) {
        var set = new LongOpenHashSet();
        for (Extra e : n.extras) {
            // The first cell of a record is its doorway, so lost rooms' doorways are refused for
            // the same kind.
            if (e.kind.equals(kind) && e.state == 3 && e.cells.length > 0) {
                set.add(e.cells[0]);
            }
        }
        return set;
    }

    private static boolean standing(Nest n, String kind) {
        Extra e = NestExtras.of(n, kind);
        return e != null && e.state != 3;
    }

    /** The shape of a room kind at a candidate. */
    public static RoomFit.Shape shape(String kind, NestLayout l, StudySurveyor.Candidate c) {
        return switch (kind) {
            case "study" -> RoomFit.STUDY;
            case "lumber" -> FarmSurveyor.LUMBER_HALL;
            case "stable" -> StableAlways.HALL;
            case "pens" -> PensRoom.SHAPE;
            default -> FarmSurveyor.shape(kind, l, c);
        };
    }

    /** The record a room kind builds at a candidate. */
    public static Extra record(String kind, StudySurveyor.Candidate c, NestLayout l) {
        return switch (kind) {
            case "study" -> StudySurveyor.study(c);
            case "lumber" -> LumberAlways.hallRecord(c);
            case "stable" -> StableAlways.hallRecord(c);
            case "pens" -> PensRoom.record(c);
            default -> FarmSurveyor.record(kind, c, l);
        };
    }

    /** Adds a room record, replacing a lost room of the same kind; false when the kind is already standing or the add is refused. */
    private static boolean add(ServerLevel level, Nest n, Extra e, String how) {
        Extra old = NestExtras.of(n, e.kind);
        if (old != null) {
            // A standing room of the kind is never replaced; only a lost one is removed first.
            if (old.state != 3) {
                return false;
            }
            n.extras.remove(old);
            NestExtras.changed(n);
        }
        if (!NestExtras.add(n, e)) {
            return false;
        }
        BlockPos at = BlockPos.m_122022_(e.cells[0]);
        ZenroVel.LOGGER.info("Nest {}: the {} gets its place ({}) at {} {} {}", n.id, e.kind, how,
            at.m_123341_(), at.m_123342_(), at.m_123343_());
        NestManager.data(level).m_77762_();
        return true;
    }

    /** What a room is doing, for display. */
    public enum Show { BUILT, DIGGING, WAITING }

    public record Status(String kind, Show show, @Nullable Extra extra, String why) {
    }

    /** The state of every wanted room and annex, with the reason a room still waits. */
    public static List<Status> status(ServerLevel level, Nest n) {
        List<Status> out = new ArrayList<>();
        NestLayout l = NestManager.layoutIfReady(n);
        long day = ModDays.day(level);
        var s = state(n);
        for (String kind : KINDS) {
            Extra e = NestExtras.of(n, kind);
            boolean garden = "garden".equals(kind);
            // A garden that is no longer wanted is still shown while its record stands and the
            // nest has no garden position.
            if (!wanted(n, l, kind, day) && !(garden && e != null && e.state != 3 && n.garden.pos == null)) {
                continue;
            }
            if (e != null && e.state == 2) {
                out.add(new Status(kind, Show.BUILT, e, ""));
                continue;
            }
            if (e != null && e.state != 3) {
                out.add(new Status(kind, Show.DIGGING, e, ""));
                continue;
            }
            Room r = s.rooms.get(kind);
            String why = r != null ? r.why : "wait";
            // A lost room whose search is idle or only searching is shown as blocked.
            if (e != null && (r == null || "wait".equals(why) || "searching".equals(why))) {
                why = "blocked";
            }
            out.add(new Status(kind, Show.WAITING, e, why));
        }
        for (String ak : ANNEXES) {
            Extra a = NestExtras.of(n, ak);
            if (a != null && a.state != 3) {
                out.add(new Status(ak, a.state == 2 ? Show.BUILT : Show.DIGGING, a, ""));
            }
        }
        return out;
    }

    /** Why a room still waits. "wait" is the quiet default. */
    public static String why(Nest n, String kind) {
        var s = STATES.get(n);
        Room r = s != null ? s.rooms.get(kind) : null;
        return r != null ? r.why : "wait";
    }

    /** Tests only: how many times sight was spent. */
    public static int testSight;
    /** Tests only: how many annex levels were placed. */
    public static int testAnnexes;
    /** Tests only: how many rooms found a place in an annex level. */
    public static int testAnnexRooms;
    /** Tests only: how many rooms found a place in the wider search. */
    public static int testWide;

    /** The current sight in blocks, refilled per tick and capped at one second's worth (at least one block). */
    public static double sight(Nest n, long t) {
        var s = state(n);
        double rate = SZConfig.roomBlocksPerSecond() / 20.0;
        // The first call starts the clock at t, so no sight is granted for time before it.
        if (s.sightAt == Long.MIN_VALUE) {
            s.sightAt = t;
        }
        if (t > s.sightAt) {
            // Refills at the configured blocks per second, spread over 20 ticks, and caps at one
            // second's worth but never below one block.
            s.sight = Math.min(Math.max(1, SZConfig.roomBlocksPerSecond()), s.sight + (t - s.sightAt) * rate);
            s.sightAt = t;
        }
        return s.sight;
    }

    /** Takes blocks off the sight, never below zero. */
    public static void spend(Nest n, double blocks) {
        state(n).sight = Math.max(0, state(n).sight - blocks);
        testSight++;
    }
}
