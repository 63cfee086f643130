/*
 * Game tests that found a nest on a hill built block by block, run a user's commands on it, and
 * check that every wanted room gets dug: in water and cave, with a watching player, in an old nest
 * with late timers and a given-up infirmary, and around player-placed blocks. Each building test
 * runs setup, then gameOn to reset the config's test settings, then builds a Site inside
 * ZenroVelTests.whenLoaded, tampers with it, runs userSteps and asserts inside the block passed to
 * h.m_177361_. Site holds the state these steps share: the level, the nest, the optional watcher
 * and the chunk tickets it took, and cleanup undoes all of it once the checks have passed. One
 * test checks annex shapes and records without building anything. Another only logs how often 60
 * planner seeds place certain rooms, and why seed 42 places no pens.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.ZenroVel;
import com.zenrovel.event.ModDays;
import com.zenrovel.nest.FoundReason;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.OpResult;
import com.zenrovel.nest.OpSafety;
import com.zenrovel.nest.SiteKind;
import com.zenrovel.nest.build.LocalFrame;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.Op;
import com.zenrovel.nest.build.kits.CorridorKit;
import com.zenrovel.nest.farm.FarmSurveyor;
import com.zenrovel.nest.farm.Garden;
import com.zenrovel.nest.plan.Corridor;
import com.zenrovel.nest.plan.NestPlan;
import com.zenrovel.nest.plan.NestPlanner;
import com.zenrovel.nest.plan.PlannedRoom;
import com.zenrovel.nest.plan.RockGrid;
import com.zenrovel.nest.plan.RoomType;
import com.zenrovel.nest.secret.Annex;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.nest.secret.NestExtras;
import com.zenrovel.nest.secret.RoomFit;
import com.zenrovel.nest.secret.Rooms;
import com.zenrovel.nest.secret.StudySurveyor;
import com.zenrovel.nest.site.LevelSiteProbe;
import com.zenrovel.nest.site.SiteCandidate;
import com.zenrovel.nest.village.PensRoom;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.IntBinaryOperator;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests that every room a nest wants gets dug on a test mountain, and that the annex
 * and room shapes hold together.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class RoomsAlwaysTests {

    /**
     * Template name named by every test's annotation.
     */
    private static final String ARENA = "arena";

    /** Keeps the test mountain's chunks loaded. */
    private static final TicketType<ChunkPos> HILL = TicketType.m_9465_(
            "zenrovel_s19211_hill", Comparator.comparingLong(ChunkPos::m_45588_), 8000);

    /**
     * Every test calls this first; the building tests call gameOn right after it, so the config is
     * reset after the shared setup has run.
     */
    static void setup(GameTestHelper h) {
        ZenroVelTests.setup(h);
    }

    /**
     * The water and cave test. It passes only once some non-annex room is DONE inside a DONE
     * annex, every wanted room is DONE, and the info shows three room keys.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s19211_cramped", m_177042_ = 6000)
    public static void roomsalwayscramped(GameTestHelper h) {
        setup(h);
        gameOn();
        ZenroVelTests.whenLoaded(h, () -> {
            Site site = Site.build(h);
            Nest n = site.n;
            // The conditions: a ring of water and a drift of cave at every level.
            int water = site.flood(5, 6);
            // Caves go only on cells at ring distance exactly 3, inside the water ring at 5 to 6.
            int caves = site.caves(3);
            site.log("cramped: %d water cells, %d cave cells", water, caves);
            // Runs before userSteps so that the seal check sees the freshly founded layout. It
            // also returns the dry test spot to stone before the user's steps begin.
            sealCheck(h, site);
            site.userSteps();
            // Elapsed ticks in the logs and failures are counted from here, after the commands, so
            // command time is excluded.
            long t0 = h.m_177100_().m_46467_();
            h.m_177361_(() -> {
                site.waitAll(t0);
                int inAnnex = 0;
                for (Extra e : n.extras) {
                    // A room counts only when its record is marked annex, its kind is not one that
                    // Extra.annexKind accepts, and its state is 2 (DONE).
                    inAnnex += e.annex && !Extra.annexKind(e.kind) && e.state == 2 ? 1 : 0;
                }
                Extra annex = NestExtras.of(n, "annex");
                // All three conditions must hold. A missing annex, an unfinished annex, or a DONE
                // annex with no room in it each fails with the summary.
                if (annex == null || annex.state != 2 || inAnnex == 0) {
                    throw new GameTestAssertException("No room in a dug annex level: annex "
                        + (annex == null ? "none" : state(annex.state)) + ", rooms in it " + inAnnex + "; " + site.summary());
                }
                site.log("cramped: every room after %d ticks, %d in the annex: %s",
                    h.m_177100_().m_46467_() - t0, inAnnex, site.summary());
                String said = site.info();
                // All three keys must appear somewhere in the joined farm and secrets output.
                h.m_246336_(said.contains("zenrovel.rooms.built")
                    && said.contains("zenrovel.rooms.in_annex")
                    && said.contains("zenrovel.rooms.annex"),
                    "The info does not show the rooms: " + said);
                // Cleanup comes last, so the nest and the forced chunks stay until every assertion
                // above has held.
                site.cleanup();
            });
        });
    }

    /**
     * The watched test. Rooms are held back through the commands, then released with a watcher
     * standing in the hall, and some blocks must be counted as dug in sight.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s19211_watched", m_177042_ = 5000)
    public static void roomswatched(GameTestHelper h) {
        setup(h);
        gameOn();
        ZenroVelTests.whenLoaded(h, () -> {
            Site site = Site.build(h);
            Nest n = site.n;
            // With rooms held back, the user's commands must not make any.
            SZConfig.testRoomsAlways = false;
            site.userSteps();
            h.m_246336_(n.extras.isEmpty(), "1.9.2's commands made rooms: " + site.summary());
            // Null lifts the hold and the sight override that gameOn left. The blocks-per-second
            // setting replaces the -1 that gameOn gave it.
            SZConfig.testRoomsAlways = null;
            SZConfig.testRoomsInSight = null;
            SZConfig.testRoomBlocksPerSecond = 40;
            NestLayout layout = NestManager.layout(n);
            // The Great Hall anchor when the layout has one, else the inside of the gate.
            BlockPos hall = layout.anchors().greatHall != null ? layout.anchors().greatHall : layout.anchors().gateInside;
            ServerPlayer watcher = site.watcherAt(hall);
            long t0 = h.m_177100_().m_46467_();
            h.m_177361_(() -> {
                // The watcher must still exist and must still be among the nest's watchers, or the
                // sight count below would mean nothing.
                h.m_246336_(!watcher.m_213877_() && NestManager.watchers(h.m_177100_(), n).contains(watcher),
                    "The watcher is gone");
                site.waitAll(t0);
                // Rooms.testSight must have counted at least one block dug in sight by now.
                h.m_246336_(Rooms.testSight > 0, "Nothing was dug in sight: " + site.summary());
                site.log("watched: every room after %d ticks with a player in the hall, %d blocks dug in sight",
                    h.m_177100_().m_46467_() - t0, Rooms.testSight);
                site.cleanup();
            });
        });
    }

    /**
     * The old-nest test. Late timers and a blocked infirmary at its first candidate must still end
     * with every room done, and the infirmary must be at another place.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s19211_oldnest", m_177042_ = 6000)
    public static void roomsoldnest(GameTestHelper h) {
        setup(h);
        gameOn();
        ZenroVelTests.whenLoaded(h, () -> {
            Site site = Site.build(h);
            Nest n = site.n;
            // Hold the rooms back while the user's steps run.
            SZConfig.testRoomsAlways = false;
            site.userSteps();
            // An old nest: its timers a day ahead and an infirmary already given up at its first place.
            NestLayout layout = NestManager.layout(n);
            long now = h.m_177100_().m_46467_();
            // Every farm timer and the study timer move 24000 ticks past now, one day ahead by the
            // comment above.
            java.util.Arrays.fill(n.secrets.farmAt, now + 24000L);
            n.secrets.studyAt = now + 24000L;
            // The first infirmary candidate for this layout. Its doorway is the place the new
            // infirmary must avoid.
            StudySurveyor.Candidate first = FarmSurveyor.infirmary(layout).get(0);
            Extra given = FarmSurveyor.record("infirmary", first, layout);
            // State 3 is BLOCKED and placed is 1, so the record looks as if it was tried once and
            // given up.
            given.state = 3;
            given.placed = 1;
            // NestExtras.add must report success, or the rest of the test would run without the
            // blocked record.
            h.m_246336_(NestExtras.add(n, given), "The given-up infirmary was not added");
            // Released, the info must say why the rooms wait.
            SZConfig.testRoomsAlways = null;
            String said = site.info();
            // The info must report both the waiting key and the reason key while the timers are
            // still ahead.
            h.m_246336_(said.contains("zenrovel.rooms.waiting") && said.contains("zenrovel.secret.why.wait"),
                "The info does not say why the rooms wait: " + said);
            long t0 = h.m_177100_().m_46467_();
            h.m_177361_(() -> {
                site.waitAll(t0);
                Extra inf = NestExtras.of(n, "infirmary");
                // The infirmary's first cell is compared with the packed doorway of the blocked
                // candidate. Equal means it never moved.
                h.m_246336_(inf != null && inf.cells[0] != first.doorway().m_121878_(),
                    "The infirmary is still at its given-up place");
                site.log("old nest: every room after %d ticks of its own steps: %s",
                    h.m_177100_().m_46467_() - t0, site.summary());
                site.cleanup();
            });
        });
    }

    /**
     * The player-block test. A block goes in the middle cell of up to two candidate rooms per
     * kind, and no room may take, move or empty any of them.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s19211_playerblocks", m_177042_ = 6000)
    public static void roomsplayerblocks(GameTestHelper h) {
        setup(h);
        gameOn();
        ZenroVelTests.whenLoaded(h, () -> {
            Site site = Site.build(h);
            Nest n = site.n;
            ServerLevel level = h.m_177100_();
            NestLayout layout = NestManager.layout(n);
            // A player's block in each room type's first two candidates; HQ's first gets a chest of diamonds.
            Map<BlockPos, BlockState> placed = new LinkedHashMap<>();
            Map<String, List<StudySurveyor.Candidate>> places = new LinkedHashMap<>();
            places.put("study", StudySurveyor.candidates(layout));
            places.put("infirmary", FarmSurveyor.infirmary(layout));
            places.put("hq", FarmSurveyor.hq(layout));
            places.put("slaughter", FarmSurveyor.slaughter(layout));
            places.put("trophy", FarmSurveyor.trophy(layout));
            places.put("mushroom", FarmSurveyor.mushroom(layout));
            for (Map.Entry<String, List<StudySurveyor.Candidate>> e : places.entrySet()) {
                // At most two candidates per kind; a kind with one candidate or none gets that
                // many.
                for (int k = 0; k < Math.min(2, e.getValue().size()); k++) {
                    StudySurveyor.Candidate c = e.getValue().get(k);
                    // The middle entry of the room's cell list at this candidate; a 35-cell list
                    // gives index 17.
                    List<BlockPos> cells = RoomFit.cells(c, Rooms.shape(e.getKey(), layout, c));
                    BlockPos mid = cells.get(cells.size() / 2);
                    // When two candidates share a middle cell, the first block stays, so the map
                    // holds exactly one expected block per position.
                    if (placed.containsKey(mid)) {
                        continue;
                    }
                    // Only the hq's first candidate gets a chest; every other spot gets the same
                    // plain block.
                    BlockState state = "hq".equals(e.getKey()) && k == 0
                        ? net.minecraft.world.level.block.Blocks.f_50087_.m_49966_()
                        : net.minecraft.world.level.block.Blocks.f_50705_.m_49966_();
                    level.m_7731_(mid, state, 3);
                    if (state.m_60713_(net.minecraft.world.level.block.Blocks.f_50087_)) {
                        BlockEntity entity = level.m_7702_(mid);
                        if (entity instanceof net.minecraft.world.Container chest) {
                            // Slot 0 gets three of the item that the later check looks for, so an
                            // emptied or replaced chest is detected.
                            chest.m_6836_(0, new ItemStack(net.minecraft.world.item.Items.f_42415_, 3));
                        }
                    }
                    placed.put(mid, state);
                }
            }
            site.log("player blocks: %d placed", placed.size());
            site.userSteps();
            long t0 = level.m_46467_();
            h.m_177361_(() -> {
                for (Map.Entry<BlockPos, BlockState> e : placed.entrySet()) {
                    // The position must still hold the same block as placed; the state's
                    // properties may differ.
                    h.m_246336_(level.m_8055_(e.getKey()).m_60713_(e.getValue().m_60734_()),
                        "A player's block was replaced at " + e.getKey().m_123344_()
                            + ": " + level.m_8055_(e.getKey()));
                    for (Extra x : n.extras) {
                        // Only a room that gave up may list a player's block among its cells.
                        for (long cell : x.cells) {
                            // A record listing the cell passes only when its state is 3, BLOCKED;
                            // any other state fails.
                            h.m_246336_(cell != e.getKey().m_121878_() || x.state == 3,
                                "The " + x.kind + " takes a player's block");
                        }
                    }
                }
                // The chest's position, or null when hq had no candidate and no chest was placed.
                BlockPos chestAt = placed.entrySet().stream()
                    .filter(e -> e.getValue().m_60713_(net.minecraft.world.level.block.Blocks.f_50087_))
                    .map(Map.Entry::getKey).findFirst().orElse(null);
                if (chestAt != null) {
                    BlockEntity entity = level.m_7702_(chestAt);
                    h.m_246336_(entity instanceof net.minecraft.world.Container c
                            && c.m_8020_(0).m_150930_(net.minecraft.world.item.Items.f_42415_),
                        "The player's chest lost its diamonds");
                }
                // Runs after the block checks, so a replaced block is reported even while rooms
                // are still missing.
                site.waitAll(t0);
                site.log("player blocks: every room after %d ticks, the player's %d blocks untouched: %s",
                    level.m_46467_() - t0, placed.size(), site.summary());
                site.cleanup();
            });
        });
    }

    /** The annex's cells, places, seals and saved record, checked without building anything. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s19211_shape")
    public static void roomsannexshape(GameTestHelper h) {
        // No gameOn and no Site here: only static shapes, records and a synthetic plan are
        // checked, and nothing is placed in the world.
        setup(h);
        // The kinds' order and cell limits.
        h.m_246336_(Extra.KINDS.indexOf("pens") == 14 && Extra.KINDS.indexOf("annex") == 15
                && Extra.KINDS.indexOf("annex2") == 16
                && Extra.maxCells("annex") == 2048 && Extra.maxCells("pens") == 512,
            "The limits: " + Extra.KINDS);
        // One doorway in the test area, another far out on the synthetic hill's plan.
        BlockPos door = h.m_177449_(new BlockPos(1, 2, 1));
        // Seed 42 on the synthetic hill at FAR_ORIGIN supplies a layout whose extraUnit produces
        // the seal ops checked below.
        NestPlan plan = NestPlanner.plan(RockGrid.synthetic(NestTestKit::hill, List.of(), List.of()), SiteCandidate.of(
            NestTestKit.FAR_ORIGIN, net.minecraft.core.Direction.NORTH, com.zenrovel.nest.SiteKind.HILLSIDE), 42L);
        h.m_246336_(plan != null, "No plan on the synthetic hill");
        NestLayout layout = NestLayout.generate(plan);
        // Another doorway, offset from FAR_ORIGIN, for the record whose neighbours are checked
        // against that layout's seals.
        BlockPos far = NestTestKit.FAR_ORIGIN.m_7918_(4000, -20, 4000);
        // Counts stair and turn pairs with no open neighbour; the end asserts 5 of the 9.
        int closed = 0;
        for (int stair = 0; stair < 3; stair++) {
            for (int turn = 0; turn < 3; turn++) {
                // The depth of 10 here matches the Depth of 10 read back from the saved record
                // below.
                List<BlockPos> local = Annex.cells(10, stair, turn, 3);
                // No cell twice, and the doorway's two cells first.
                h.m_246336_(local.size() == new java.util.HashSet<>(local).size()
                        && local.get(0).equals(BlockPos.f_121853_)
                        && local.get(1).equals(new BlockPos(0, 1, 0)),
                    "Cells twice or the doorway not first: " + stair + "/" + turn);
                // The cell count depends only on Annex.length(3), so every stair and turn pair
                // must give the same total.
                h.m_246336_(local.size() == 35 + 9 * Annex.length(3),
                    "Cells " + local.size() + " for " + stair + "/" + turn);
                // The third argument is -1 for both records in this loop. Facing SOUTH puts the
                // host side to the north, which the open count below depends on.
                Extra e = Annex.record("annex", new StudySurveyor.Candidate(door, net.minecraft.core.Direction.SOUTH, -1),
                    10, stair, turn, 3);
                LongOpenHashSet cells = new LongOpenHashSet(e.cells);
                List<StudySurveyor.Candidate> slots = Annex.slots(e);
                // Exactly six places per annex for every stair and turn pair.
                h.m_246336_(slots.size() == 6, "Places: " + slots.size());
                // Each place lies just outside the corridor's wall, 12 apart along a side.
                for (int i = 0; i < slots.size(); i++) {
                    StudySurveyor.Candidate c = slots.get(i);
                    // The doorway lies outside the cells, and one step against its outward
                    // direction lies inside, so each place touches the corridor's wall.
                    h.m_246336_(!cells.contains(c.doorway().m_121878_())
                            && cells.contains(c.doorway().m_121945_(c.out().m_122424_()).m_121878_()),
                        "A place not in the corridor's wall: " + c);
                    // Each place is compared with the one two entries earlier, so the list holds
                    // two interleaved runs, one per side, each spaced 12 apart.
                    if (i >= 2) {
                        StudySurveyor.Candidate prev = slots.get(i - 2);
                        h.m_246336_(prev.doorway().m_123333_(c.doorway()) == 12, "Places not 12 apart");
                    }
                }
                // Every fill lies inside the annex.
                for (Extra.Fill f : e.fill) {
                    h.m_246336_(cells.contains(f.pos()), "A lantern outside the annex");
                }
                // One piece: a flood from the doorway reaches every cell.
                LongOpenHashSet seen = new LongOpenHashSet();
                LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
                queue.enqueue(e.cells[0]);
                seen.add(e.cells[0]);
                while (!queue.isEmpty()) {
                    BlockPos p = BlockPos.m_122022_(queue.dequeueLong());
                    for (net.minecraft.core.Direction d : net.minecraft.core.Direction.values()) {
                        long next = p.m_121945_(d).m_121878_();
                        if (cells.contains(next) && seen.add(next)) {
                            queue.enqueue(next);
                        }
                    }
                }
                // Any cell that the flood did not reach makes the sizes differ.
                h.m_246336_(seen.size() == cells.size(), "The annex is not one piece: " + stair + "/" + turn);
                // Every neighbour outside the annex, bar the doorway's host side, is sealed exactly
                // when the survey takes the shape.
                Extra at = Annex.record("annex", new StudySurveyor.Candidate(far, net.minecraft.core.Direction.SOUTH, -1),
                    10, stair, turn, 3);
                // The layout's ops for the far record; seals are read from these, not from the
                // world.
                NestLayout.ExtraUnit unit = layout.extraUnit(at);
                LongOpenHashSet own = new LongOpenHashSet(at.cells);
                LongOpenHashSet seals = new LongOpenHashSet();
                for (int i = 0; i < unit.ops().size(); i++) {
                    // An op counts as a seal when its kind is 1 and flag bit 8 is set, as in the
                    // seal check below.
                    if (unit.ops().kind(i) == 1 && (unit.ops().flags(i) & 8) != 0) {
                        seals.add(unit.ops().pos(i));
                    }
                }
                int open = 0;
                for (int i = 0; i < at.cells.length; i++) {
                    BlockPos p = BlockPos.m_122022_(at.cells[i]);
                    for (net.minecraft.core.Direction d : net.minecraft.core.Direction.values()) {
                        long next = p.m_121945_(d).m_121878_();
                        // Only the first two cells, the doorway pair, have an exempt face, the
                        // NORTH one toward the host side of a SOUTH-facing record.
                        boolean host = i < 2 && d == net.minecraft.core.Direction.NORTH;
                        // Counts faces, not blocks: an unsealed neighbour that touches two annex
                        // cells adds 2.
                        open += own.contains(next) || host || seals.contains(next) ? 0 : 1;
                    }
                }
                // Annex.shapeOk must accept exactly the pairs with every neighbour sealed and
                // reject the rest.
                h.m_246336_(Annex.shapeOk(stair, turn) == (open == 0),
                    "Stair " + stair + ", turn " + turn + ": " + open
                        + " neighbours not sealed (the survey takes it: " + Annex.shapeOk(stair, turn) + ")");
                if (open == 0) {
                    closed++;
                }
                // The record loads back as it was saved.
                net.minecraft.nbt.CompoundTag tag = e.save();
                Extra back = Extra.load(tag);
                h.m_246336_(back.annex && back.cave && back.cells.length == e.cells.length
                        && back.room.m_128451_("Depth") == 10 && Annex.slots(back).equals(slots)
                        && back.save().equals(tag),
                    "The record does not load as it was");
            }
        }
        // Five of the nine pairs must be closed all round.
        h.m_246336_(closed == 5, "Shapes closed all round: " + closed);
        // The pens' add-on shape.
        h.m_246336_(PensRoom.cells().size() == 335 && PensRoom.fill().size() == 41 && PensRoom.SHAPE.doorway() == 2,
            "The pens' add-on shape");
        // A plain study record with a single cell must save without an Annex key.
        h.m_246336_(!new Extra("study", 0, new long[]{1L}).save().m_128441_("Annex"),
            "A plain room saves an Annex key");
        // Reached only when every assertion above has held.
        h.m_177412_();
    }

    // ---------------------------------------------------------------- the site

    /** The test mountain, its nest, and the helpers that build and check them. */
    static final class Site {
        /**
         * The helper of the test that built this site; command and cleanup use it.
         */
        final GameTestHelper h;
        final ServerLevel level;
        /**
         * Chunks ticketed by build; cleanup releases each of them and empties the list.
         */
        final List<ChunkPos> forced = new ArrayList<>();
        /**
         * Set by build after founding; cleanup dissolves the nest and nulls it.
         */
        Nest n;
        /**
         * Set only by watcherAt; cleanup makes it leave and nulls it.
         */
        @Nullable ServerPlayer watcher;

        private Site(GameTestHelper h) {
            this.h = h;
            this.level = h.m_177100_();
        }

        /**
         * Sets the time, builds the hill 160 blocks south of the test area, tickets the chunks,
         * plans at the gate with seed 42 and founds the nest. The nest is not founded until the
         * hill stands, because the plan reads the placed blocks.
         */
        static Site build(GameTestHelper h) {
            Site s = new Site(h);
            ServerLevel level = h.m_177100_();
            // The game time is set before anything is built.
            NestTestKit.time(h, 1000L);
            BlockPos origin = h.m_177449_(BlockPos.f_121853_);
            // The gate: 160 blocks south of the test area, 30 below the build limit.
            int hx = 0;
            int hz = 160;
            // Local x and z offsets of 0 and 160 from the test origin; the height is 30 below the
            // value m_151558_ gives.
            BlockPos gate = new BlockPos(origin.m_123341_() + hx, level.m_151558_() - 30, origin.m_123343_() + hz);
            // Every local coordinate below, for the grid, the hill and the room boxes, turns into
            // world space through this SOUTH-facing frame.
            LocalFrame frame = LocalFrame.of(gate, net.minecraft.core.Direction.SOUTH);
            // Keep the mountain and 40 blocks round it loaded for the whole test.
            net.minecraft.world.level.levelgen.structure.BoundingBox grid =
                frame.toWorld(new net.minecraft.world.level.levelgen.structure.BoundingBox(-40, -32, -36, 40, 24, 90));
            // The grid grown by 40 on every side; only chunk tickets use this box.
            net.minecraft.world.level.levelgen.structure.BoundingBox loaded = grid.m_191961_(40);
            // Shifting right by 4 turns block x into chunk x and rounds toward negative infinity,
            // so -50 gives -4 and 50 gives 3.
            for (int cx = loaded.m_162395_() >> 4; cx <= loaded.m_162399_() >> 4; cx++) {
                for (int cz = loaded.m_162398_() >> 4; cz <= loaded.m_162401_() >> 4; cz++) {
                    ChunkPos c = new ChunkPos(cx, cz);
                    // Each ticket is recorded in forced at once, so cleanup releases every one of
                    // them, even after a failed plan.
                    level.m_7726_().m_8387_(HILL, c, 2, c);
                    s.forced.add(c);
                    level.m_6325_(cx, cz).m_6141_(0);
                }
            }
            // Clear the space, then build the hill: grass, three of dirt, stone, deepslate below -16.
            net.minecraft.world.level.levelgen.structure.BoundingBox hill = new net.minecraft.world.level.levelgen.structure.BoundingBox(
                grid.m_162395_() - 8, grid.m_162396_() - 8, grid.m_162398_() - 20,
                grid.m_162399_() + 8, grid.m_162400_() + 4, grid.m_162401_());
            // The space is cleared first, from 8 past the grid's sides to 4 above its top and 20
            // beyond its near z edge, so the hill stands in empty space.
            NestTestKit.fill(level, hill, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_());
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            // The same local ranges as the grid box, x from -40 to 40 and z from -36 to 90, so the
            // planner's grid covers the whole hill.
            for (int x = -40; x <= 40; x++) {
                for (int z = -36; z <= 90; z++) {
                    int surface = NestTestKit.hill(x, z);
                    for (int y = -32; y <= surface; y++) {
                        // With a surface at 10: 10 is grass, 7 to 9 dirt, -16 to 6 stone and -32
                        // to -17 deepslate. The dirt test comes first, so dirt still wins when a
                        // low surface sits below -16.
                        BlockState state = y == surface ? net.minecraft.world.level.block.Blocks.f_50440_.m_49966_()
                            : y >= surface - 3 ? net.minecraft.world.level.block.Blocks.f_50493_.m_49966_()
                            : y < -16 ? net.minecraft.world.level.block.Blocks.f_152550_.m_49966_()
                            : net.minecraft.world.level.block.Blocks.f_50069_.m_49966_();
                        level.m_7731_(pos.m_122190_(frame.toWorld(x, y, z)), state, 18);
                    }
                }
            }
            // Zero lets a nest be founded here, right by the test area.
            SZConfig.testNestSpawnDistance = 0;
            SiteCandidate site = new SiteCandidate(gate, net.minecraft.core.Direction.SOUTH,
                com.zenrovel.nest.SiteKind.HILLSIDE, 0.0, "minecraft:plains");
            // The grid is read from the placed blocks through the level probe; seed 42 makes the
            // plan repeatable.
            NestPlan plan = NestPlanner.plan(RockGrid.fromLevel(new LevelSiteProbe(level), site), site, 42L);
            if (plan == null) {
                // Tickets are released before failing, since no caller holds this site yet.
                s.cleanup();
                throw new GameTestAssertException("No fortress fits the test mountain");
            }
            s.n = NestManager.found(level, plan, FoundReason.TEST);
            StringBuilder rooms = new StringBuilder();
            // Logs each room type with the lowest world y of its box, so a failure can be matched
            // to the room levels.
            for (PlannedRoom room : plan.rooms()) {
                rooms.append(room.type()).append(' ')
                    .append(frame.toWorld(room.box()).m_162396_()).append(' ');
            }
            s.log("nest %d founded at %s: %s| claim %s", s.n.id, gate.m_123344_(), rooms, plan.claim());
            return s;
        }

        /** The commands a user runs on a new nest. */
        void userSteps() {
            // Adds 30, grows by 30, then materializes, in the order a user runs them; each result
            // is logged.
            command("zenrovel nest add " + n.id + " 30");
            command("zenrovel nest grow " + n.id + " 30");
            command("zenrovel nest materialize " + n.id);
            log("after the user's steps: %s", summary());
        }

        void command(String c) {
            // Runs as the helper's test source; only the numeric result is logged.
            NestTestKit.CommandRun r = NestTestKit.command(h, c);
            log("/%s -> %d", c, r.result());
        }

        /** The info, as the player reads it. */
        String info() {
            // Joins the farm info and the secrets list with " | ", in the order the player reads
            // them.
            NestTestKit.CommandRun farm = NestTestKit.command(h, "zenrovel nest info " + n.id + " farm");
            NestTestKit.CommandRun secrets = NestTestKit.command(h, "zenrovel nest secrets " + n.id);
            String said = String.join(" | ", farm.said()) + " | " + String.join(" | ", secrets.said());
            log("info: %s", said);
            return said;
        }

        /** Every wanted room not done yet, with its state or why it has none. */
        String missing() {
            // Reads the current layout and mod day at each call, so the list follows the nest as
            // it changes.
            NestLayout layout = NestManager.layout(n);
            long day = ModDays.day(level);
            StringBuilder s = new StringBuilder();
            for (String kind : Rooms.KINDS) {
                // The garden has no Extra record. It is missing only when gardens are on and the
                // nest has no garden position.
                if ("garden".equals(kind)) {
                    if (Garden.on() && n.garden.pos == null) {
                        s.append("garden ");
                    }
                    continue;
                }
                // Kinds that Rooms.wanted rejects for this layout and day never count as missing.
                if (!Rooms.wanted(n, layout, kind, day)) {
                    continue;
                }
                Extra e = NestExtras.of(n, kind);
                if (e != null && e.state == 2) {
                    continue;
                }
                // With no record the entry gives Rooms.why, as "study(none: ...)"; otherwise it
                // gives state and placed, as "infirmary(BLOCKED 1)".
                s.append(kind).append(e == null ? "(none: " + Rooms.why(n, kind) + ")"
                    : "(" + state(e.state) + " " + e.placed + ")").append(' ');
            }
            return s.toString().trim();
        }

        /** Fails with the missing rooms unless every wanted room is done. */
        void waitAll(long t0) {
            // An empty string means every wanted room is DONE.
            String missing = missing();
            if (!missing.isEmpty()) {
                throw new GameTestAssertException("Rooms missing after " + (level.m_46467_() - t0) + " ticks: " + missing);
            }
        }

        /**
         * One entry per record: kind, state name, annex or cave mark, and first cell; then the
         * garden position. It reads cells[0], so it needs every record to have at least one cell.
         */
        String summary() {
            StringBuilder s = new StringBuilder();
            for (Extra e : n.extras) {
                BlockPos at = BlockPos.m_122022_(e.cells[0]);
                s.append(e.kind).append('=').append(state(e.state))
                    .append(e.annex ? "(annex)" : e.cave ? "(cave)" : "")
                    .append('@').append(at.m_123344_()).append(' ');
            }
            return s.append("| garden ").append(n.garden.pos == null ? "none" : n.garden.pos.m_123344_()).toString();
        }

        // ---- water: rock in a ring round each level, clear of the carved cells and of air ----

        int flood(int from, int to) {
            // Each level's carved cells get their own ring, so water lies around each level at
            // that level's height only.
            NestLayout layout = NestManager.layout(n);
            int count = 0;
            // Levels come from a TreeMap and run from the lowest y upward.
            for (Map.Entry<Integer, LongOpenHashSet> lv : levels(layout).entrySet()) {
                Long2IntOpenHashMap dist = ring(lv.getValue(), to);
                for (var d : dist.long2IntEntrySet()) {
                    // Cells nearer than `from` are skipped, which leaves a band from `from` to
                    // `to` wide around the carving.
                    if (d.getIntValue() < from) {
                        continue;
                    }
                    BlockPos p = BlockPos.m_122022_(d.getLongKey());
                    BlockState here = level.m_8055_(p);
                    // Only stone or deepslate changes, so grass, dirt, cleared space and earlier
                    // water stay as they are.
                    if (!here.m_60713_(net.minecraft.world.level.block.Blocks.f_50069_)
                        && !here.m_60713_(net.minecraft.world.level.block.Blocks.f_152550_)) {
                        continue;
                    }
                    // A cell within a 7-block cube (radius 3) of any carved cell, or touching
                    // air-like blocks, stays dry, so no water reaches the carving or spills into
                    // open space.
                    if (near(layout.carveCells(), p, 3) || airBeside(p)) {
                        continue;
                    }
                    level.m_7731_(p, net.minecraft.world.level.block.Blocks.f_49990_.m_49966_(), 18);
                    count++;
                }
            }
            return count;
        }

        // ---- cave: two tall cells on every fourth cell of each level's ring ----

        int caves(int at) {
            // The layout's carved cells give the rings, as in flood.
            NestLayout layout = NestManager.layout(n);
            int count = 0;
            int k = 0;
            for (Map.Entry<Integer, LongOpenHashSet> lv : levels(layout).entrySet()) {
                Long2IntOpenHashMap dist = ring(lv.getValue(), at);
                for (var d : dist.long2IntEntrySet()) {
                    // Short-circuiting means k advances only on cells exactly at distance `at`. It
                    // runs on across levels, so the 0th, 4th, 8th such cell overall is tried, in
                    // hash-map order.
                    if (d.getIntValue() != at || k++ % 4 != 0) {
                        continue;
                    }
                    BlockPos p = BlockPos.m_122022_(d.getLongKey());
                    // Both the cell and the one above it must be stone, more than 2 blocks from
                    // every carved cell, and free of liquid on all six faces, or the cell is
                    // skipped.
                    if (near(layout.carveCells(), p, 2) || near(layout.carveCells(), p.m_7494_(), 2)
                        || !level.m_8055_(p).m_60713_(net.minecraft.world.level.block.Blocks.f_50069_)
                        || !level.m_8055_(p.m_7494_()).m_60713_(net.minecraft.world.level.block.Blocks.f_50069_)
                        || wetBeside(p) || wetBeside(p.m_7494_())) {
                        continue;
                    }
                    level.m_7731_(p, net.minecraft.world.level.block.Blocks.f_50627_.m_49966_(), 18);
                    level.m_7731_(p.m_7494_(), net.minecraft.world.level.block.Blocks.f_50627_.m_49966_(), 18);
                    // Two cells per spot, so the count is always even.
                    count += 2;
                }
            }
            return count;
        }

        private static Map<Integer, LongOpenHashSet> levels(NestLayout layout) {
            // Carved cells grouped by their y, sorted low to high.
            Map<Integer, LongOpenHashSet> levels = new TreeMap<>();
            for (long c : layout.carveCells()) {
                levels.computeIfAbsent(BlockPos.m_122008_(c), y -> new LongOpenHashSet()).add(c);
            }
            return levels;
        }

        /**
         * Breadth-first search on one horizontal layer, starting from every given cell at distance
         * 0, with the eight neighbours plus the cell itself. Distance is the larger of the x and z
         * gaps, up to max.
         */
        private static Long2IntOpenHashMap ring(LongSet cells, int max) {
            Long2IntOpenHashMap dist = new Long2IntOpenHashMap();
            LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
            for (long c : cells) {
                dist.put(c, 0);
                queue.enqueue(c);
            }
            while (!queue.isEmpty()) {
                long c = queue.dequeueLong();
                int d = dist.get(c);
                // Cells at max are kept but not expanded. From one cell with max 2, the map holds
                // the 25 cells of a 5x5 square.
                if (d >= max) {
                    continue;
                }
                int x = BlockPos.m_121983_(c);
                int y = BlockPos.m_122008_(c);
                int z = BlockPos.m_122015_(c);
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        long next = BlockPos.m_121882_(x + dx, y, z + dz);
                        // A cell keeps the distance of its first visit, which is its smallest one
                        // in breadth-first order.
                        if (!dist.containsKey(next)) {
                            dist.put(next, d + 1);
                            queue.enqueue(next);
                        }
                    }
                }
            }
            return dist;
        }

        /**
         * Scans the full cube of side 2r+1 around p; radius 3 means 343 lookups.
         */
        private static boolean near(LongSet cells, BlockPos p, int r) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dy = -r; dy <= r; dy++) {
                    for (int dz = -r; dz <= r; dz++) {
                        if (cells.contains(BlockPos.m_121882_(p.m_123341_() + dx, p.m_123342_() + dy, p.m_123343_() + dz))) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        /**
         * Checks the six face neighbours with OpSafety.airLike; any hit keeps flood from placing
         * water there.
         */
        private boolean airBeside(BlockPos p) {
            for (net.minecraft.core.Direction d : net.minecraft.core.Direction.values()) {
                if (OpSafety.airLike(level.m_8055_(p.m_121945_(d)))) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Checks the six face neighbours; any hit makes caves skip the cell, so no cave cell
         * touches the water.
         */
        private boolean wetBeside(BlockPos p) {
            for (net.minecraft.core.Direction d : net.minecraft.core.Direction.values()) {
                if (!level.m_8055_(p.m_121945_(d)).m_60819_().m_76178_()) {
                    return true;
                }
            }
            return false;
        }

        // ---- watching ----

        ServerPlayer watcherAt(BlockPos at) {
            // Set before the fake player is made, so the nest may count it as a watcher.
            SZConfig.testNestFakePlayers = true;
            ServerPlayer player = net.minecraftforge.common.util.FakePlayerFactory.get(level,
                new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), "sz-rooms-watcher"));
            // Stands at the centre of the block's top face, half a block in on x and z.
            player.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0.0F, 0.0F);
            level.m_8834_(player);
            ZenroVelTests.track(player);
            player.m_143403_(GameType.CREATIVE);
            // Stored so that cleanup makes it leave even when the test fails later.
            watcher = player;
            return player;
        }

        void cleanup() {
            // Undoes in order: the watcher leaves, the nest is dissolved, the tickets are
            // released. Nulling each field leaves a second call nothing to undo.
            if (watcher != null) {
                ZenroVelTests.leave(h, watcher);
                watcher = null;
            }
            if (n != null) {
                NestManager.dissolve(level, n);
                n = null;
            }
            for (ChunkPos c : forced) {
                level.m_7726_().m_8438_(HILL, c, 2, c);
            }
            forced.clear();
        }

        void log(String format, Object... args) {
            // The fixed prefix tags every line of this test in the server log; Locale.ROOT keeps
            // number formatting the same on every system.
            ZenroVel.LOGGER.info("ROOMS19211 {}", String.format(java.util.Locale.ROOT, format, args));
        }
    }

    /** A seal flagged 8 replaces water; a plain place leaves it. */
    static void sealCheck(GameTestHelper h, Site site) {
        // Puts water at a fixed local spot and at 3 blocks lower world z, then applies the same
        // cobble op to each: flagged 8 at the first, flagged 0 at the second.
        ServerLevel level = h.m_177100_();
        NestLayout layout = NestManager.layout(site.n);
        // A fixed local point near the far edge of the hill grid, at y -28 inside the deepslate
        // layer.
        BlockPos pos = layout.frame.toWorld(37, -28, 87);
        BlockPos dry = pos.m_7918_(0, 0, -3);
        level.m_7731_(pos, net.minecraft.world.level.block.Blocks.f_49990_.m_49966_(), 3);
        level.m_7731_(dry, net.minecraft.world.level.block.Blocks.f_49990_.m_49966_(), 3);
        BlockState cobble = net.minecraft.world.level.block.Blocks.f_50652_.m_49966_();
        // Kind 1, flag 8: it must return APPLIED and leave cobble in place of the water.
        OpResult wet = OpSafety.apply(level, site.n, layout, new Op(pos.m_121878_(), cobble, (byte) 1, (byte) 8), NestManager.phantom(level));
        // Kind 1, flag 0: it must return ALREADY and leave the water.
        OpResult plain = OpSafety.apply(level, site.n, layout, new Op(dry.m_121878_(), cobble, (byte) 1, (byte) 0), NestManager.phantom(level));
        h.m_246336_(wet == OpResult.APPLIED && level.m_8055_(pos).m_60713_(net.minecraft.world.level.block.Blocks.f_50652_),
            "A WET seal left " + level.m_8055_(pos) + " (" + wet + ")");
        h.m_246336_(plain == OpResult.ALREADY && level.m_8055_(dry).m_60713_(net.minecraft.world.level.block.Blocks.f_49990_),
            "A plain seal took the water (" + plain + ")");
        // Only the dry spot is reset to stone; the first spot keeps its cobble.
        level.m_7731_(dry, net.minecraft.world.level.block.Blocks.f_50069_.m_49966_(), 3);
    }

    /**
     * Names the four record states 0 to 3; any other value prints as "?" and the number.
     */
    static String state(byte s) {
        return switch (s) {
            case 0 -> "PENDING";
            case 1 -> "BUILDING";
            case 2 -> "DONE";
            case 3 -> "BLOCKED";
            default -> "?" + s;
        };
    }

    /**
     * Logs, for two synthetic grids, how many of 60 seeds plan the pens, second burrows and mine
     * entry and which rooms take the Great Hall's ports, then why seed 42 has no pens.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s19211_probe_plans", m_177045_ = false)
    public static void roomprobeplans(GameTestHelper h) {
        // Only logs; it asserts nothing, and its annotation passes false as m_177045_.
        setup(h);
        Map<String, IntBinaryOperator> grids = new LinkedHashMap<>();
        grids.put("hill", NestTestKit::hill);
        // A flat grid: height -1 where z is negative and 24 elsewhere.
        grids.put("solid", (x, z) -> z < 0 ? -1 : 24);
        for (Map.Entry<String, IntBinaryOperator> g : grids.entrySet()) {
            RockGrid grid = RockGrid.synthetic(g.getValue(), List.of(), List.of());
            int total = 0;
            int pens = 0;
            int burrows2 = 0;
            int mine = 0;
            Map<String, Integer> ports = new TreeMap<>();
            // Seeds 0 to 59. A seed with no plan is skipped and does not count in total.
            for (long seed = 0L; seed < 60L; seed++) {
                NestPlan plan = NestPlanner.plan(grid,
                    SiteCandidate.of(NestTestKit.FAR_ORIGIN, Direction.NORTH, SiteKind.HILLSIDE), seed);
                if (plan == null) {
                    continue;
                }
                total++;
                // -1 when the plan has no Great Hall; the guard below then skips the port count.
                int hall = roomIndex(plan, RoomType.GREAT_HALL);
                for (PlannedRoom r : plan.rooms()) {
                    if (r.parent() == hall && hall >= 0) {
                        // Keys such as a type, "@" and a port number count how often each room
                        // takes each of the hall's ports.
                        ports.merge(r.type() + "@" + r.port(), 1, Integer::sum);
                    }
                    // Counts rooms, not plans, so a plan with two pens adds 2.
                    pens += RoomType.byName(r.type()) == RoomType.PENS ? 1 : 0;
                    burrows2 += RoomType.byName(r.type()) == RoomType.BURROWS_2 ? 1 : 0;
                    mine += RoomType.byName(r.type()) == RoomType.MINE_ENTRY ? 1 : 0;
                }
            }
            ZenroVel.LOGGER.info("ROOMPROBE [plans] {}: {} plans of 60 seeds; pens {}, second burrows {}, mine entry {}; the Great Hall's ports {}",
                g.getKey(), total, pens, burrows2, mine, ports);
            // Seed 42 is planned again so that its reasons can be logged.
            NestPlan plan = NestPlanner.plan(grid,
                SiteCandidate.of(NestTestKit.FAR_ORIGIN, Direction.NORTH, SiteKind.HILLSIDE), 42L);
            if (plan != null) {
                ZenroVel.LOGGER.info("ROOMPROBE [plans] {} seed 42: why no pens: {}", g.getKey(),
                    pensWhy(grid, plan));
            }
        }
        h.m_177412_();
    }

    /** The index of the plan's first room of the type, or -1. */
    static int roomIndex(NestPlan plan, RoomType type) {
        for (int i = 0; i < plan.rooms().size(); i++) {
            if (RoomType.byName(plan.rooms().get(i).type()) == type) {
                return i;
            }
        }
        return -1;
    }

    /** Counts, per Great Hall side port, drop and corridor length, what keeps the pens out. */
    static Map<String, Integer> pensWhy(RockGrid grid, NestPlan plan) {
        // Sorted tallies of reasons. For each free port, two drops times seven corridor lengths
        // add 14 entries.
        Map<String, Integer> why = new TreeMap<>();
        int hallIdx = roomIndex(plan, RoomType.GREAT_HALL);
        int throne = roomIndex(plan, RoomType.THRONE);
        PlannedRoom hall = plan.rooms().get(hallIdx);
        LocalFrame hf = NestLayout.roomFrame(hall, RoomType.GREAT_HALL);
        BoundingBox in = RoomType.GREAT_HALL.interior(hall.variant());
        // Only ports 3 and 1 of the hall are tried, in that order.
        for (int p : new int[]{3, 1}) {
            String taken = null;
            for (PlannedRoom r : plan.rooms()) {
                // No break, so when several rooms sit on the port, the last one in plan order is
                // named.
                if (r.parent() == hallIdx && r.port() == p) {
                    taken = r.type();
                }
            }
            if (taken != null) {
                why.merge("port " + p + " taken by " + taken, 1, Integer::sum);
                continue;
            }
            RoomType.Port port = RoomType.GREAT_HALL.ports(hall.variant()).get(p);
            // The corridor starts one block outside the hall interior's min x on side A, or one
            // past its max x otherwise, at the port's position along the side.
            BlockPos start = port.side() == RoomType.Side.A ? new BlockPos(in.m_162395_() - 1, 0, port.along())
                : new BlockPos(in.m_162399_() + 1, 0, port.along());
            LocalFrame corridor = hf.child(new LocalFrame(start,
                LocalFrame.quarter(port.side() == RoomType.Side.A ? 1 : 3)));
            for (int drop : new int[]{-4, -8}) {
                // Lengths start at the larger of 2 and the drop's depth: 4 to 10 for a drop of 4,
                // and 8 to 14 for a drop of 8.
                int min = Math.max(2, -drop);
                for (int length = min; length <= min + 6; length++) {
                    BoundingBox passage = corridor.toWorld(CorridorKit.localBox(length, drop, port.width(), 4));
                    String w = fitsWhy(grid, passage);
                    if (w.isEmpty()) {
                        // The passage is checked against the plan only when it fits the rock, with
                        // a gap of 1 that ignores the hall it leaves and the throne.
                        w = clearWhy(plan, passage, 1, hallIdx, throne);
                    }
                    if (!w.isEmpty()) {
                        why.merge("port " + p + " drop " + drop + " corridor: " + w, 1, Integer::sum);
                        continue;
                    }
                    // The pens sit at the corridor's end, at its drop and length, facing the same
                    // way.
                    LocalFrame frame = corridor.child(new LocalFrame(new BlockPos(0, drop, length),
                        LocalFrame.quarter(0)));
                    BoundingBox box = frame.toWorld(RoomType.PENS.footprint(0));
                    w = fitsWhy(grid, box);
                    if (w.isEmpty()) {
                        // Gap 2 with no room excepted other than the throne, so here even the hall
                        // counts.
                        w = clearWhy(plan, box, 2, -1, throne);
                    }
                    why.merge("port " + p + " drop " + drop + " room: " + (w.isEmpty() ? "FITS" : w), 1,
                        Integer::sum);
                }
            }
        }
        return why;
    }

    /** Empty if the box fits the rock, else the first reason it does not. */
    static String fitsWhy(RockGrid grid, BoundingBox box) {
        // The reasons are tested in a fixed order, and the first that fails is returned.
        if (box.m_162396_() < grid.floorY()) {
            return "floor";
        }
        // Bad and sky cells are looked for in the box grown by 1, so the rock around it counts
        // too.
        if (grid.bad(box.m_191961_(1)) > 0) {
            return "bad";
        }
        if (grid.sky(box.m_191961_(1)) > 0) {
            return "sky";
        }
        // Products are taken as long, so large boxes cannot overflow int.
        long volume = (long) box.m_71056_() * box.m_71057_() * box.m_71058_();
        BoundingBox shell = box.m_191961_(1);
        long shellVolume = (long) shell.m_71056_() * shell.m_71057_() * shell.m_71058_() - volume;
        int cave = grid.cave(box);
        // Fails when cave fills more than 20% of the box or more than 15% of the shell around it.
        // For a 5x4x5 box: 21 of 100 cave cells fail, and the 7x6x7 shell minus the box is 194
        // cells, so 30 shell cave cells fail.
        if (cave * 5L > volume || (grid.cave(shell) - cave) * 100L > shellVolume * 15L) {
            return "cave";
        }
        // Samples every second column in x and z, starting from the box's min corner.
        for (int x = box.m_162395_(); x <= box.m_162399_(); x += 2) {
            for (int z = box.m_162398_(); z <= box.m_162401_(); z += 2) {
                // Needs at least 4 blocks from the box's top to the rock's top: a top of 20 over a
                // box top of 17 gives 3 and fails.
                if (grid.top(x, z) - box.m_162400_() < 4) {
                    return "cover";
                }
            }
        }
        return "";
    }

    /** Empty if the grown box keeps clear of every room and corridor but the excepted ones. */
    static String clearWhy(NestPlan plan, BoundingBox box, int gap, int exceptRoom, int throne) {
        // Grows the box by the gap on every side, so touching within the gap counts as a clash.
        BoundingBox grown = box.m_191961_(gap);
        for (int i = 0; i < plan.rooms().size(); i++) {
            // Rooms are tested before corridors, and the first clash found is named.
            if (i != exceptRoom && i != throne && grown.m_71049_(plan.rooms().get(i).box())) {
                return "near " + plan.rooms().get(i).type();
            }
        }
        for (Corridor c : plan.corridors()) {
            // Corridors leading to the throne are skipped, as the throne room is.
            if (c.to() != throne && grown.m_71049_(c.box())) {
                return "near the corridor to " + plan.rooms().get(c.to()).type();
            }
        }
        return "";
    }

    /** Turns every public static test setting of the config, bar three, off. */
    static void gameOn() {
        // Only public static fields whose names start with "test" are touched, and the three named
        // here are left as they are.
        for (Field f : SZConfig.class.getDeclaredFields()) {
            int mod = f.getModifiers();
            if (!Modifier.isStatic(mod) || !Modifier.isPublic(mod) || !f.getName().startsWith("test")
                || f.getName().equals("testStudyOut") || f.getName().equals("testGiggles")
                || f.getName().equals("testChops")) {
                continue;
            }
            try {
                Class<?> t = f.getType();
                // Final fields cannot be set, so only a Map or Collection they hold is emptied;
                // any other final value stays.
                if (Modifier.isFinal(mod)) {
                    Object v = f.get(null);
                    if (v instanceof Map<?, ?> m) {
                        m.clear();
                    } else if (v instanceof Collection<?> c) {
                        c.clear();
                    }
                } else if (t == int.class) {
                    f.setInt(null, -1);
                } else if (t == long.class) {
                    f.setLong(null, -1L);
                } else if (t == double.class) {
                    f.setDouble(null, -1.0);
                } else if (t == float.class) {
                    f.setFloat(null, -1.0F);
                } else if (t == boolean.class) {
                    f.setBoolean(null, false);
                } else if (!t.isPrimitive()) {
                    f.set(null, null);
                }
            } catch (IllegalAccessException e) {
                // Any refused access stops the test rather than leaving a setting unreset.
                throw new IllegalStateException(e);
            }
        }
        // These two are set to false after the loop, overriding the null or false that the loop
        // gave them.
        SZConfig.testNestFounding = false;
        SZConfig.testScout = false;
    }

}
