/*
 * Game tests for nest crows, the Blood Moon ramp and raid Collectors, run by the Forge game-test
 * framework under the "zenrovel" namespace on the "arena" template. Every test first calls setup,
 * which runs the shared ZenroVelTests setup and then puts this class's SZConfig test overrides
 * back to unset, so an override one test makes does not carry into the next. World tests build a
 * scene, drive it with a GameTestHelper sequence of waits and checks, and end through tidy or
 * RaidDirector calls that remove crows, stop raids and give back the chunk tickets simulate took.
 * The ramp and collector-count tests instead compare computed compositions and succeed at once.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.ZenroVel;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.CollectorZombie;
import com.zenrovel.entity.CrowEntity;
import com.zenrovel.entity.goal.CollectGoal;
import com.zenrovel.event.BloodMoon;
import com.zenrovel.event.BloodMoonData;
import com.zenrovel.event.BloodMoonWaves;
import com.zenrovel.event.TowerWatch;
import com.zenrovel.nest.FoundReason;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMemory;
import com.zenrovel.nest.NestSim;
import com.zenrovel.nest.NestState;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.SimEnv;
import com.zenrovel.nest.crow.CrowBodies;
import com.zenrovel.nest.crow.CrowDirector;
import com.zenrovel.nest.crow.CrowFlock;
import com.zenrovel.nest.crow.CrowJob;
import com.zenrovel.nest.crow.CrowOuting;
import com.zenrovel.nest.crow.CrowSettings;
import com.zenrovel.nest.crow.CrowTree;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidEnd;
import com.zenrovel.nest.raid.RaidPlanner;
import com.zenrovel.nest.raid.RaidRole;
import com.zenrovel.nest.raid.RaidScouting;
import com.zenrovel.nest.raid.RaidSettings;
import com.zenrovel.nest.raid.RaidStage;
import com.zenrovel.nest.raid.RaidView;
import com.zenrovel.registry.ModEntities;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the crow, Blood Moon ramp and Collector fixes.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class CrowFixTests {

    /**
     * Template every test names. With the class-level prefix switched off, the name is used as
     * written rather than prefixed with the class name.
     */
    private static final String ARENA = "arena";
    /**
     * Half-width in blocks of the square that simulate ticketed around the test origin: 96 blocks
     * is six chunks each way.
     */
    private static final int SIMULATED = 96;
    /**
     * Ticket type for the chunks simulate holds, ordered by the chunk's packed long position so
     * tickets on different chunks compare as distinct.
     */
    private static final TicketType<ChunkPos> SIMULATION = TicketType.m_9462_("zenrovel_test_simulation",
            Comparator.comparingLong(ChunkPos::m_45588_));

    /**
     * Every chunk simulate has ticketed and release has not yet freed. Static, so all tests of the
     * class share it, and release frees every entry no matter which test added it.
     */
    private static final List<ChunkPos> HELD = new ArrayList<>();

    /**
     * Must run first in every test: the shared setup, then defaults, so the overrides below start
     * unset even when an earlier test stopped before restoring them.
     */
    static void setup(GameTestHelper helper) {
        ZenroVelTests.setup(helper);
        defaults();
    }

    /**
     * Each number override goes back to -1 and each object override to null, the same values tests
     * such as the per-raid Collector comparison restore after setting one.
     */
    private static void defaults() {
        SZConfig.testCrows = null;
        SZConfig.testFixes1841 = null;
        SZConfig.testBloodMoonRampMoons = -1;
        SZConfig.testExtraCollectors = -1;
        SZConfig.testCollectorsPerRaid = -1;
        SZConfig.testCollectorRange = -1;
        SZConfig.testCollectorSweep = -1;
        SZConfig.testCollectorsBold = null;
    }

    /**
     * Hands then to ZenroVelTests.whenLoaded together with CrowTestKit.SKY_COLUMNS; the crow and
     * sweep tests build their whole scene inside this callback rather than on the test's first
     * tick.
     */
    private static void whenSky(GameTestHelper helper, Runnable then) {
        ZenroVelTests.whenLoaded(helper, CrowTestKit.SKY_COLUMNS, then);
    }

    /** Holds region tickets on the chunks around the arena until {@link #release}. */
    private static void simulate(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Relative corners become absolute positions, which applies the test's rotation, so either
        // corner may hold the smaller coordinate; the min and max below handle that. Relative x
        // and z run from -96 to 111, 208 blocks.
        BlockPos a = helper.m_177449_(new BlockPos(-SIMULATED, 0, -SIMULATED));
        BlockPos b = helper.m_177449_(new BlockPos(SIMULATED + 15, 0, SIMULATED + 15));
        // Shifting by 4 turns block coordinates into chunk coordinates, flooring negatives: with
        // the origin at block 0 both loops cover chunks -6 to 6, 13 by 13 = 169 tickets.
        for(int cx = Math.min(a.m_123341_(), b.m_123341_()) >> 4; cx <= Math.max(a.m_123341_(), b.m_123341_()) >> 4; cx++) {
            for(int cz = Math.min(a.m_123343_(), b.m_123343_()) >> 4; cz <= Math.max(a.m_123343_(), b.m_123343_()) >> 4; cz++) {
                ChunkPos chunk = new ChunkPos(cx, cz);
                // Region ticket at distance 2 keyed by the chunk itself; release removes it with
                // the same type, distance and key, which removal must match.
                level.m_7726_().m_8387_(SIMULATION, chunk, 2, chunk);
                // Recorded so release can find and remove this ticket later.
                HELD.add(chunk);
            }
        }
    }

    static void release(ServerLevel level) {
        // Each ticket is removed with the very arguments it was added with; clearing the list
        // afterwards makes a second release do nothing.
        HELD.forEach(chunk -> level.m_7726_().m_8438_(SIMULATION, chunk, 2, chunk));
        HELD.clear();
    }

    /** A cold test nest at stage 2. */
    private static Nest nest(GameTestHelper helper, int offset) {
        // The kit's cold nest gets stage 2 forced after it is built; the hunt test sizes its
        // expected sortie from the stage-2 flock cap.
        Nest nest = CrowTestKit.coldNest(helper, offset);
        nest.stage = 2;
        return nest;
    }

    /** Removes all crows, clears the sky, resets the time and releases the chunk tickets. */
    private static void tidy(GameTestHelper helper, CrowTestKit.Sky sky) {
        // Nest id 0 selects crows with no nest, such as the Blood Moon crows. Each list is copied
        // first so discarding bodies never runs while bodiesOf's own collection is being iterated.
        new ArrayList<>(CrowBodies.bodiesOf(0, -1)).forEach(Entity::m_146870_);
        // Then every nest the manager knows in this level, so crows of nests the test created are
        // removed too.
        for(Nest near : NestManager.nests(helper.m_177100_())) {
            new ArrayList<>(CrowBodies.bodiesOf(near.id, -1)).forEach(Entity::m_146870_);
        }
        sky.clear();
        // Time of day goes back to 6000 before the tickets are dropped, after the sky has been
        // cleared.
        NestTestKit.time(helper, 6000);
        release(helper.m_177100_());
    }

    /**
     * Failure-message text: the count of nestless crows, live crows within 64 blocks of the
     * player, and the live total.
     */
    private static String bodies(ServerPlayer player) {
        return CrowBodies.bodiesOf(0, -1).size() + " of no nest, near him "
                + CrowBodies.liveNear(player.m_20182_(), 64.0) + ", live " + CrowBodies.liveTotal();
    }

    /** A stage-2 nest grows its crows and builds their tree. */
    @GameTest(
            m_177046_ = ARENA,
            m_177043_ = "sz_fix1841_tree",
            m_177042_ = 1600
    )
    public static void stageTwoNestHasCrowsAndATree(GameTestHelper helper) {
        setup(helper);
        whenSky(helper, () -> {
            ServerLevel level = helper.m_177100_();
            simulate(helper);
            NestTestKit.time(helper, 6000);
            CrowTestKit.Sky sky = CrowTestKit.sky(helper);
            // A 29 by 29 floor at relative height 0, x and z from -6 to 22, under the area the
            // nest and its tree use.
            for(int x = -6; x <= 22; x++) {
                for(int z = -6; z <= 22; z++) {
                    sky.set(x, 0, z, Blocks.f_50440_.m_49966_());
                }
            }
            // Gate on the floor's east edge at height 1; the final check requires the tree to
            // stand at the gate's height.
            BlockPos gate = sky.at(22, 1, 8);
            // A real nest founded through the manager; its state, stage and temperature are then
            // forced so it does not have to grow there, and layout is called after those fields
            // are set.
            Nest nest = NestManager.found(level, NestTestKit.dataPlan(gate, Direction.EAST, 24),
                    FoundReason.TEST);
            nest.state = NestState.ACTIVE;
            nest.stage = 2;
            NestTestKit.forceTemp(nest, NestTemp.WARM);
            NestManager.layout(nest);

            // A fresh nest must hold no crows, or the growth over the next two days would prove
            // nothing.
            helper.m_246336_(nest.crows.total() == 0, "A new nest has crows: " + nest.crows.total());

            // Two days on, the flock is at its stage-2 cap and at home.
            NestTestKit.days(helper, nest, 2);
            // The cap comes from the current crow settings, so the check follows whatever the
            // stage-2 cap is; both the total and the home count must reach it.
            int cap = CrowFlock.cap(2, CrowSettings.get());
            helper.m_246336_(nest.crows.total() >= cap && nest.crows.home >= cap,
                    "Two days at stage 2: " + nest.crows.total() + " crows, not " + cap
                            + " or more (stage " + nest.stage + ")");

            // Wait for a spot, then for the whole tree.
            helper.m_177425_()
                    .m_177552_(() -> helper.m_246336_(nest.crows.tree.pos != null, "No spot for the tree yet: "
                            + CrowTree.lastMisfit + ", retry day " + nest.crows.tree.retryDay))
                    .m_177552_(() -> helper.m_246336_(nest.crows.tree.complete, "The tree is not up yet: "
                            + Integer.bitCount(nest.crows.tree.placed) + " cells"))
                    .m_177562_(() -> {
                        // Every tree cell not marked skipped must be standing: 29 cells less the
                        // skipped bits, so 3 skipped bits require 26 standing blocks.
                        CrowFlock.Tree tree = nest.crows.tree;
                        helper.m_246336_(CrowTestKit.standing(helper, nest)
                                        == 29 - Integer.bitCount(tree.skipped)
                                        && tree.pos.m_123342_() == gate.m_123342_(),
                                "The tree's cells: " + CrowTestKit.standing(helper, nest) + " standing, skipped "
                                        + Integer.bitCount(tree.skipped) + ", at " + tree.pos);
                        // The tree is cleared at its position and turn before tidy removes crows,
                        // clears the sky and frees the chunks.
                        CrowTestKit.clearTree(helper, tree.pos, tree.turn);
                        tidy(helper, sky);
                    })
                    .m_177543_();
        });
    }

    /** At night the flock dives at a player in the open, and stops once he is roofed over. */
    @GameTest(
            m_177046_ = ARENA,
            m_177043_ = "sz_fix1841_hunt",
            m_177042_ = 2400
    )
    public static void nightHuntDivesAtAPlayerInTheOpen(GameTestHelper helper) {
        setup(helper);
        whenSky(helper, () -> {
            ServerLevel level = helper.m_177100_();
            simulate(helper);
            // 14000 is a night time of day, when the flock hunts.
            NestTestKit.time(helper, 14000);
            CrowTestKit.Sky sky = CrowTestKit.sky(helper);
            ServerPlayer player = CrowTestKit.player(helper, sky.stand(8.5, 1, 8.5), true);
            // The nest sits at offset 120 from the arena.
            Nest nest = nest(helper, 120);
            // One-element arrays hold values one step of the sequence writes and a later step
            // reads, since lambdas can only capture effectively final locals.
            final CrowOuting[] sortie = {null};
            final long[] roofAt = {0L};

            helper.m_177425_()
                    .m_177552_(() -> {
                        // The sortie is looked up again on each tick until the director has one
                        // aimed at this player.
                        sortie[0] = CrowDirector.sortieOf(nest, player.m_20148_());
                        helper.m_246336_(sortie[0] != null,
                                "No sortie for him in the open at night: crows home " + nest.crows.home
                                        + ", in the open " + TowerWatch.open(player) + ", out of reach "
                                        + TowerWatch.outOfReach(player));
                    })
                    .m_177552_(() -> helper.m_246336_(TowerWatch.lastPeck(player)[1] == 1, "No peck has hit him yet: pecks "
                            + TowerWatch.lastPeck(player)[3] + ", Live " + sortie[0].live + ", N "
                            + sortie[0].n + ", done " + sortie[0].done + ", bodies " + bodies(player)))
                    .m_177562_(() -> {
                        // If the player counted as out of reach or hunted, a hit would not show
                        // the open-ground hunt, so the test fails with that message.
                        helper.m_277053_(TowerWatch.outOfReach(player) || TowerWatch.hunted(player),
                                "He was on a tower: the test proves nothing");
                        // The sortie must be the stage-2 cap but no more than 6: a cap of 8
                        // requires 6, a cap of 4 requires 4. The player must also have lost health
                        // and the nest logged a hit.
                        helper.m_246336_(sortie[0].size == Math.min(CrowFlock.cap(2, CrowSettings.get()), 6)
                                        && player.m_21223_() < player.m_21233_()
                                        && nest.crows.stats.hits >= 1,
                                "The sortie: size " + sortie[0].size + ", health " + player.m_21223_()
                                        + ", hits " + nest.crows.stats.hits);
                        // A roof over his head.
                        for(int x = 7; x <= 9; x++) {
                            // A 3 by 3 roof at height 3, x and z from 7 to 9, over the cell the
                            // player stands in at 8.5, 8.5.
                            for(int z = 7; z <= 9; z++) {
                                sky.set(x, 3, z, Blocks.f_50058_.m_49966_());
                            }
                        }
                        // Game time the roof went up, the base for both time checks after the
                        // sortie ends.
                        roofAt[0] = level.m_46467_();
                    })
                    .m_177552_(() -> helper.m_246336_(sortie[0].done, "The sortie goes on under the roof: open "
                            + TowerWatch.open(player)))
                    .m_177562_(() -> {
                        // Index 0 of lastPeck is compared with game time, so it holds the tick of
                        // the last peck.
                        long last = TowerWatch.lastPeck(player)[0];
                        // A peck up to 60 ticks after the roof still passes; any later one fails.
                        helper.m_246336_(last <= roofAt[0] + 60L, "A crow pecked him under the roof: "
                                + (last - roofAt[0]) + " ticks after it was set");
                        // At least 180 ticks must have gone by since the roof, or the sortie may
                        // have ended for another reason before the roof could matter.
                        helper.m_246336_(level.m_46467_() - roofAt[0] >= 180L,
                                "The sortie ended before the roof could count");
                        tidy(helper, sky);
                    })
                    .m_177543_();
        });
    }

    /** The second wave of a Blood Moon brings crows to a player in the open. */
    @GameTest(
            m_177046_ = ARENA,
            m_177043_ = "sz_fix1841_moon",
            m_177042_ = 1600
    )
    public static void moonWaveTwoBringsCrowsToAPlayerInTheOpen(GameTestHelper helper) {
        setup(helper);
        whenSky(helper, () -> {
            ServerLevel level = helper.m_177100_();
            simulate(helper);
            CrowTestKit.Sky sky = CrowTestKit.sky(helper);
            ServerPlayer player = CrowTestKit.player(helper, sky.stand(8.5, 1, 8.5), true);

            // The moon is forced to rise; if it will not, the test fails at once.
            helper.m_246336_(BloodMoon.forceStart(level), "The Blood Moon would not rise");
            BloodMoonData data = BloodMoonData.get(level);
            // The test sets wave 1 by hand and pushes the next wave far into the future, so waves
            // change only when the test sets them.
            data.wave = 1;
            data.waveStart = level.m_46467_();
            data.nextWaveAt = Long.MAX_VALUE / 4;

            // Expected moon crows: tower is 1 plus the moon number, capped at moonMax, and want is
            // half of it, at least 1. Moon number 1 gives tower 2 and want 1; moon number 3 with
            // moonMax 6 gives tower 4 and want 2.
            int tower = Math.min(1 + data.moonNumber(), CrowSettings.get().moonMax());
            int want = Math.max(1, tower / 2);
            helper.m_177425_()
                    .m_177544_(120)
                    .m_177562_(() -> {
                        // After 120 idle ticks of wave 1 there must be no nestless crows: only the
                        // second wave brings moon crows.
                        helper.m_246336_(CrowBodies.bodiesOf(0, -1).isEmpty(),
                                "The first wave brought crows: " + bodies(player));
                        // Wave 2 starts now, by hand, with its start time set to the current tick.
                        data.wave = 2;
                        data.waveStart = level.m_46467_();
                    })
                    .m_177552_(() -> helper.m_246336_(CrowBodies.bodiesOf(0, -1).size() == want,
                            "Moon crows: " + bodies(player) + ", not " + want + " (moon "
                                    + data.moonNumber() + ", in the open " + TowerWatch.open(player) + ")"))
                    .m_177562_(() -> {
                        // Every nestless body must be on the moon job and aimed at this player's
                        // UUID.
                        for(CrowEntity crow : CrowBodies.bodiesOf(0, -1)) {
                            helper.m_246336_(crow.job() == CrowJob.MOON
                                            && player.m_20148_().equals(crow.target()),
                                    "A moon crow is " + crow.job());
                        }
                        // Out of reach would mean the crows could not properly reach him, and the
                        // test says it proves nothing.
                        helper.m_277053_(TowerWatch.outOfReach(player), "He was out of reach: the test proves nothing");
                    })
                    .m_177552_(() -> helper.m_246336_(TowerWatch.lastPeck(player)[1] == 1, "No moon crow has hit him yet: pecks "
                            + TowerWatch.lastPeck(player)[3] + ", bodies " + bodies(player)))
                    .m_177562_(() -> {
                        // The moon is stopped before tidy clears the crows and the sky.
                        BloodMoon.forceStop(level);
                        tidy(helper, sky);
                    })
                    .m_177543_();
        });
    }

    /** Every raid takes an escort of crows, and they come home when it ends. */
    @GameTest(
            m_177046_ = ARENA,
            m_177043_ = "sz_fix1841_raid",
            m_177042_ = 2000
    )
    public static void everyRaidTakesCrows(GameTestHelper helper) {
        setup(helper);
        // Arena scale for the raid kit, then both live caps set to 0; defaults does not reset
        // these two, and collectorScale sets the same values.
        RaidTestKit.arenaScale();
        SZConfig.testNestMaxLive = 0;
        SZConfig.testRaidMaxAlive = 0;

        whenSky(helper, () -> {
            ServerLevel level = helper.m_177100_();
            simulate(helper);
            // 18000 is midnight, when the raid is set up.
            NestTestKit.time(helper, 18000);
            CrowTestKit.Sky sky = CrowTestKit.sky(helper);
            ServerPlayer owner = CrowTestKit.player(helper, sky.stand(8.5, 1, 8.5), true);
            // The owner is registered as living where he stands, both with the crow kit and with
            // the raid kit.
            CrowTestKit.lives(helper, owner.m_20148_(), owner.m_20183_());
            RaidTestKit.livesHere(owner, owner.m_20183_());

            Nest nest = RaidTestKit.raidNest(helper, 150, 0, NestTemp.COLD);
            NestTestKit.sleeper(helper, nest, Items.f_42383_, Job.FORAGER, -1);
            NestTestKit.sleeper(helper, nest, Items.f_42383_, Job.FORAGER, -1);
            // Seven crows, so an escort of e leaves 7 - e at home: 5 for an escort of 2, 4 for an
            // escort of 3.
            CrowTestKit.flock(nest, 7);

            NestMemory.TargetMemory target = RaidTestKit.target(helper, nest, owner.m_20183_(),
                    new UUID[] { owner.m_20148_() });
            // The fresh target must carry no lessons.
            helper.m_246336_(target.lessons == 0, "The base taught lessons: " + target.lessons);
            Raid raid = RaidTestKit.inCamp(helper, nest, target);
            RaidTestKit.campAt(helper, nest, raid, 21, 8);

            // Both halves of the claim: the outing exists, and it is sized at the escort default.
            CrowOuting out = CrowDirector.raidOuting(nest, raid.id);
            // The escort default is read, not overridden, and the check accepts 2 or 3; the raid's
            // crow count, the outing's n and the crows left home must all agree with it.
            int escort = SZConfig.CROWS_RAID_ESCORT.getDefault();
            helper.m_246336_(escort >= 2 && escort <= 3
                            && raid.crows == escort && out != null
                            && out.n == escort && nest.crows.home == 7 - escort,
                    "The raid took " + raid.crows + " crows (default escort " + escort
                            + "), home " + nest.crows.home);

            // One fighter without AI stands in for the party.
            Zombie fighter = EntityType.f_20501_.m_20615_(level);
            Vec3 foot = sky.stand(5.5, 1, 8.5);
            fighter.m_7678_(foot.f_82479_, foot.f_82480_, foot.f_82481_, 0, 0);
            // No AI, so it stays where it is put, and persistent so it is not despawned during the
            // test.
            fighter.m_21557_(true);
            fighter.m_21530_();
            level.m_7967_(fighter);
            // Enlisted as a fighter before the raid is moved into its assault.
            RaidTestKit.member(helper, nest, raid, fighter, RaidRole.FIGHTER);
            RaidTestKit.assault(helper, nest, raid);

            helper.m_177425_()
                    .m_177552_(() -> helper.m_246336_(out.hits >= 1, "No raid crow hit him yet: Live " + out.live
                            + ", N " + out.n + ", pecks " + TowerWatch.lastPeck(owner)[3]
                            + ", stage " + raid.stage + ", in the open " + TowerWatch.open(owner)))
                    .m_177562_(() -> {
                        helper.m_277053_(TowerWatch.outOfReach(owner), "He was out of reach: the test proves nothing");
                        // A hit on a player in the open must leave the raid's tower-dive count at
                        // 0.
                        helper.m_246336_(raid.dives == 0, "A hit in the open counted as a tower dive: " + raid.dives);
                        // The raid must still be in assault, the owner hurt, and the outing aimed
                        // at him.
                        helper.m_246336_(raid.stage == RaidStage.ASSAULT
                                        && owner.m_21223_() < owner.m_21233_()
                                        && owner.m_20148_().equals(out.target),
                                "The raid's crows: health " + owner.m_21223_() + ", target " + out.target);
                        // Sending the nest home must end the outing, checked straight after.
                        RaidDirector.home(level, nest);
                        helper.m_246336_(out.done, "The finish left the crows out");
                        fighter.m_146870_();
                        tidy(helper, sky);
                    })
                    .m_177543_();
        });
    }

    /** By day a scout circles over a known home base, and its day is kept. */
    @GameTest(
            m_177046_ = ARENA,
            m_177043_ = "sz_fix1841_scout",
            m_177042_ = 3000
    )
    public static void dayScoutCirclesAHomeBase(GameTestHelper helper) {
        setup(helper);
        whenSky(helper, () -> {
            ServerLevel level = helper.m_177100_();
            simulate(helper);
            // 2000 is morning, when scouts fly.
            NestTestKit.time(helper, 2000);
            CrowTestKit.Sky sky = CrowTestKit.sky(helper);
            ServerPlayer owner = CrowTestKit.owner(helper, sky, 8, 8);
            Nest nest = nest(helper, 120);

            // Whole days elapsed on the day clock: day time 2000 gives day 0, 26000 gives day 1.
            long day = level.m_46468_() / 24000L;
            BlockPos base = owner.m_20183_();
            // Teaches the nest the base at the owner's feet as seen today; the check requires the
            // returned memory's seenDay to equal that day.
            NestMemory.TargetMemory known = RaidScouting.note(level, nest, base,
                    List.of(owner.m_20148_()), 100, 9, 16, "census", day);
            helper.m_246336_(known != null && known.seenDay == day, "The nest did not learn the base");

            helper.m_177425_()
                    .m_177552_(() -> {
                        CrowEntity scout = null;
                        // A scout counts when it is within 16 blocks horizontally of the base
                        // block's centre and at least 10 blocks above the base, 12 less 2 of
                        // slack. The last match found is kept.
                        for(CrowEntity crow : CrowBodies.bodiesOf(nest.id, -1)) {
                            double dx = crow.m_20185_() - (base.m_123341_() + 0.5);
                            double dz = crow.m_20189_() - (base.m_123343_() + 0.5);
                            if(crow.job() == CrowJob.SCOUT && Math.sqrt(dx * dx + dz * dz) <= 16.0
                                    && crow.m_20186_() >= base.m_123342_() + 12.0 - 2) {
                                scout = crow;
                            }
                        }
                        // Shown only in the failure message: the nest's scouting outing, if any.
                        CrowOuting out = CrowTestKit.errand(nest, CrowJob.SCOUT);
                        helper.m_246336_(scout != null, "No scout circling over his base: outing "
                                + (out == null ? "none" : "N " + out.n + ", Live " + out.live
                                        + ", shown " + out.shown) + ", crows home " + nest.crows.home);
                    })
                    .m_177562_(() -> {
                        // Exactly one scouting record, dated the day computed at the start.
                        helper.m_246336_(nest.crows.scouted.size() == 1 && nest.crows.scouted.get(0).day == day,
                                "The scout's day was not kept");
                        tidy(helper, sky);
                    })
                    .m_177543_();
        });
    }

    /** A ripe farm at a home base is pecked bare down to the farmland. */
    @GameTest(
            m_177046_ = ARENA,
            m_177043_ = "sz_fix1841_crops",
            m_177042_ = 2400
    )
    public static void ripeFarmAtAHomeBaseIsPecked(GameTestHelper helper) {
        setup(helper);
        whenSky(helper, () -> {
            simulate(helper);
            // 9500 is a daytime time of day.
            NestTestKit.time(helper, 9500);
            CrowTestKit.Sky sky = CrowTestKit.sky(helper);
            List<BlockPos> field = CrowTestKit.field(sky, 1, 1, 3);
            // The owner stands at 21.5, 21.5, away from the field, while the next two calls
            // register his home at 1, 1, 7 beside it.
            ServerPlayer owner = CrowTestKit.player(helper, sky.stand(21.5, 1, 21.5), false);
            CrowTestKit.lives(helper, owner.m_20148_(), sky.at(1, 1, 7));
            RaidTestKit.livesHere(owner, sky.at(1, 1, 7));
            Nest nest = nest(helper, 120);

            helper.m_177425_()
                    .m_177552_(() -> helper.m_246336_(CrowTestKit.wheat(helper, field) == 0,
                            "The field is not bare: wheat " + CrowTestKit.wheat(helper, field)
                                    + ", gleaners out " + (CrowTestKit.errand(nest, CrowJob.GLEAN) != null)
                                    + ", started " + CrowTestKit.started(CrowJob.GLEAN)
                                    + ", crows home " + nest.crows.home))
                    .m_177562_(() -> {
                        // Every field cell must be farmland again and each one counted as a single
                        // peck, so a field of n cells needs n farmland blocks and pecked = n.
                        helper.m_246336_(CrowTestKit.farmland(helper, field) == field.size()
                                        && nest.crows.stats.pecked == field.size(),
                                "Farmland " + CrowTestKit.farmland(helper, field) + ", pecked "
                                        + nest.crows.stats.pecked);
                        tidy(helper, sky);
                    })
                    .m_177543_();
        });
    }

    /** The base of an absent owner is left alone: no pecking, snatching or errands. */
    @GameTest(
            m_177046_ = ARENA,
            m_177043_ = "sz_fix1841_absent",
            m_177042_ = 1600
    )
    public static void absentOwnersBaseIsUntouched(GameTestHelper helper) {
        setup(helper);
        whenSky(helper, () -> {
            simulate(helper);
            NestTestKit.time(helper, 9500);
            CrowTestKit.Sky sky = CrowTestKit.sky(helper);
            List<BlockPos> field = CrowTestKit.field(sky, 1, 1, 3);
            // A random UUID with no player behind it stands in as the base's owner, so the owner
            // is never present.
            UUID owner = UUID.randomUUID();
            CrowTestKit.lives(helper, owner, sky.at(4, 1, 7));
            // Two drops lying at the base, to show whether anything is snatched.
            ItemEntity diamonds = CrowTestKit.drop(helper, sky.stand(6.5, 1, 4.5),
                    new ItemStack(Items.f_42415_, 3), null);
            ItemEntity beef = CrowTestKit.drop(helper, sky.stand(7.5, 1, 4.5),
                    new ItemStack(Items.f_42579_, 2), null);
            // A visitor near the base shows that a player being near is not enough; only the
            // owner's presence counts.
            ServerPlayer visitor = CrowTestKit.player(helper, sky.stand(8.5, 1, 9.5), false);
            Nest nest = nest(helper, 120);

            helper.m_177425_()
                    .m_177544_(1200)
                    .m_177562_(() -> {
                        // A nest without crows could not have pecked anything, so this
                        // precondition is checked first.
                        helper.m_246336_(nest.crows.total() > 0, "The nest has no crows: the test proves nothing");
                        helper.m_246336_(CrowTestKit.wheat(helper, field) == field.size()
                                        && nest.crows.stats.pecked == 0,
                                "His field was pecked: wheat " + CrowTestKit.wheat(helper, field));
                        // Both drops must still be alive and no snatch may have started.
                        helper.m_246336_(diamonds.m_6084_() && beef.m_6084_()
                                        && CrowTestKit.started(CrowJob.SNATCH) == 0,
                                "His things were snatched");
                        helper.m_246336_(CrowTestKit.started(CrowJob.GLEAN) == 0
                                        && CrowTestKit.started(CrowJob.SCOUT) == 0,
                                "Errands set out: glean " + CrowTestKit.started(CrowJob.GLEAN)
                                        + ", scout " + CrowTestKit.started(CrowJob.SCOUT));
                        diamonds.m_146870_();
                        beef.m_146870_();
                        // The visitor is removed through the shared kit before tidying.
                        ZenroVelTests.leave(helper, visitor);
                        tidy(helper, sky);
                    })
                    .m_177543_();
        });
    }

    /** A wave's spawns as type/role strings, composed from a fixed seed. */
    private static List<String> wave(int moon, int wave, int carriers, BloodMoonWaves.Ramp ramp) {
        // Seeds the generator with 7 × moon + wave, so moon 1 wave 3 uses seed 10; a ramped and an
        // unramped call for the same moon and wave draw the same numbers, which lets their lists
        // be compared.
        List<String> list = new ArrayList<>();
        for(BloodMoonWaves.Spawn spawn : BloodMoonWaves.compose(moon, wave,
                RandomSource.m_216335_(7L * moon + wave), carriers, ramp)) {
            // Each entry reads type key, a slash, the role, and "/carrier" for carriers.
            list.add(EntityType.m_20613_(spawn.type()) + "/" + spawn.role() + (spawn.carrier() ? "/carrier" : ""));
        }
        return list;
    }

    private static long count(List<String> wave, EntityType<?> type) {
        // The trailing slash keeps one key from matching a longer one: "minecraft:zombie/" never
        // matches "minecraft:zombie_villager/".
        String key = EntityType.m_20613_(type) + "/";
        return wave.stream().filter(s -> s.startsWith(key)).count();
    }

    private static long plain(List<String> wave) {
        // Plain entries are those of the vanilla zombie type, whatever their role.
        return count(wave, EntityType.f_20501_);
    }

    /**
     * The first Blood Moon is lighter: fewer plain zombies, no Brutes or Sappers, and the
     * Screamer and Warriors a wave later.
     *
     * This compares wave compositions rather than spawned mobs.
     */
    @GameTest(
            m_177046_ = ARENA,
            m_177043_ = "sz_fix1841_ramp1",
            m_177042_ = 100
    )
    public static void firstBloodMoonIsLighter(GameTestHelper helper) {
        setup(helper);
        // Guards the defaults the numbers below assume: two ramped moons and a first-moon strength
        // of 0.75.
        helper.m_246336_(SZConfig.BLOOD_MOON_RAMP_MOONS.getDefault() == 2
                        && SZConfig.BLOOD_MOON_FIRST_STRENGTH.getDefault() == 0.75,
                "The ramp's defaults are not 2 and 0.75");

        BloodMoonWaves.Ramp ramp = BloodMoonWaves.ramp(1);
        // Strength is compared with a tolerance of 1e-9 rather than by equality.
        helper.m_246336_(ramp.on() && Math.abs(ramp.strength() - 0.75) < 1.0E-9, "Moon 1: " + ramp);

        // Plain zombies per wave on the first moon; waves past the sixth stay at its count.
        int[] want = { 7, 9, 9, 10, 10, 12 };
        for(int w = 1; w <= 8; w++) {
            List<String> light = wave(1, w, 0, ramp);
            List<String> full = wave(1, w, 0, BloodMoonWaves.Ramp.NONE);
            // Waves past six reuse the last entry: wave 8 reads index min(8, 6) - 1 = 5, which
            // holds 12. The unramped wave must have more, so the ramp really removes zombies.
            helper.m_246336_(plain(light) == want[Math.min(w, 6) - 1] && plain(full) > plain(light),
                    "Wave " + w + ": " + plain(light) + " plain, not " + want[Math.min(w, 6) - 1]
                            + " (full moon " + plain(full) + ")");
            // No Brutes or Sappers on the first moon.
            helper.m_246336_(count(light, ModEntities.BRUTE.get()) == 0
                            && count(light, ModEntities.SAPPER.get()) == 0,
                    "Wave " + w + " of the first moon: " + light);
        }

        // The Screamer comes a wave later.
        helper.m_246336_(count(wave(1, 3, 0, BloodMoonWaves.Ramp.NONE), ModEntities.SCREAMER.get()) == 1
                        && count(wave(1, 3, 0, ramp), ModEntities.SCREAMER.get()) == 0
                        && count(wave(1, 4, 0, ramp), ModEntities.SCREAMER.get()) == 1,
                "The Screamer is not a wave later");
        // ...and so do the Warriors.
        helper.m_246336_(count(wave(1, 2, 0, ramp), ModEntities.SCREAMER.get()) == 0
                        && wave(1, 2, 0, ramp).stream().noneMatch(s -> s.endsWith("/WARRIOR")),
                "Warriors in the light moon's second wave (they come a wave later)");

        // The caps scale with the ramp.
        helper.m_246336_(ramp.scale(50) == 38 && ramp.scale(4) == 3,
                "The caps at the defaults: " + ramp.scale(50) + ", " + ramp.scale(4));
        // Caps follow the ramp: 50 × 0.75 = 37.5, expected as 38, and 4 × 0.75 = 3. Moon 1's
        // zombie cap is the ramped config cap and strictly below it, and its carrier cap is the
        // ramped water-per-wave count.
        helper.m_246336_(BloodMoon.zombieCap(1) == ramp.scale(SZConfig.BLOOD_MOON_MAX_ZOMBIES.get())
                        && BloodMoon.zombieCap(1) < SZConfig.BLOOD_MOON_MAX_ZOMBIES.get()
                        && BloodMoon.carrierCap(1) == ramp.scale(SZConfig.waterPerWave()),
                "The moon's caps: " + BloodMoon.zombieCap(1) + ", " + BloodMoon.carrierCap(1));

        // With 2 carriers asked for, the ramped wave 3 still holds both.
        helper.m_246336_(wave(1, 3, 2, ramp).stream().filter(s -> s.endsWith("/carrier")).count() == 2,
                "The carriers go first as before");
        helper.m_177412_();
    }

    /** The second Blood Moon lies between the first and a full one. */
    @GameTest(
            m_177046_ = ARENA,
            m_177043_ = "sz_fix1841_ramp2",
            m_177042_ = 100
    )
    public static void secondBloodMoonIsBetween(GameTestHelper helper) {
        setup(helper);
        BloodMoonWaves.Ramp first = BloodMoonWaves.ramp(1);
        BloodMoonWaves.Ramp second = BloodMoonWaves.ramp(2);
        // 0.875 lies halfway between the first moon's 0.75 and a full 1.0.
        helper.m_246336_(second.on() && Math.abs(second.strength() - 0.875) < 1.0E-9, "Moon 2: " + second);

        // Heavier than the first moon, never heavier than a full one, and lighter at least once.
        boolean less = false;
        // For each of the six waves, moon 2 must carry strictly more plain zombies than moon 1 and
        // no more than an unramped moon 2.
        for(int w = 1; w <= 6; w++) {
            long one = plain(wave(1, w, 0, first));
            long two = plain(wave(2, w, 0, second));
            long full = plain(wave(2, w, 0, BloodMoonWaves.Ramp.NONE));
            helper.m_246336_(one < two && two <= full, "Wave " + w + ": moon 1 " + one
                    + ", moon 2 " + two + ", full moon 2 " + full);
            // Or-assignment: once any wave is strictly lighter than the full one, less stays true.
            less |= two < full;
        }
        helper.m_246336_(less, "The second moon is never lighter than a full one");

        // 50 × 0.875 = 43.75, expected as 44, and 4 × 0.875 = 3.5, expected as 4; moon 1's cap of
        // 50 must lie below 44.
        helper.m_246336_(first.scale(50) < second.scale(50) && second.scale(50) == 44 && second.scale(4) == 4,
                "Moon 2's caps: " + second.scale(50) + ", " + second.scale(4));

        // One Sapper and one Brute in its last wave.
        helper.m_246336_(count(wave(2, 6, 0, second), ModEntities.SAPPER.get()) == 1
                        && count(wave(2, 6, 0, second), ModEntities.BRUTE.get()) == 1,
                "The second moon's last wave: " + wave(2, 6, 0, second));
        helper.m_177412_();
    }

    /** From the third moon on, or with rampMoons at 0, the waves are unramped. */
    @GameTest(
            m_177046_ = ARENA,
            m_177043_ = "sz_fix1841_ramp3",
            m_177042_ = 100
    )
    public static void rampEndsWithTheThirdMoon(GameTestHelper helper) {
        setup(helper);
        // Moons 3 to 5 must be unramped, with both caps equal to their config values.
        for(int moon = 3; moon <= 5; moon++) {
            BloodMoonWaves.Ramp ramp = BloodMoonWaves.ramp(moon);
            helper.m_246336_(!ramp.on() && BloodMoon.zombieCap(moon) == SZConfig.BLOOD_MOON_MAX_ZOMBIES.get()
                            && BloodMoon.carrierCap(moon) == SZConfig.waterPerWave(),
                    "Moon " + moon + " is ramped: " + ramp);
            // Same seed, so the waves must match the unramped ones.
            for(int w = 1; w <= 7; w++) {
                // Same seed and one carrier in both calls, so an inactive ramp must yield
                // identical lists for waves 1 to 7.
                helper.m_246336_(wave(moon, w, 1, ramp).equals(wave(moon, w, 1, BloodMoonWaves.Ramp.NONE)),
                        "Moon " + moon + " wave " + w + " differs from 1.8.4's");
            }
        }

        // With rampMoons at 0 there is no ramp at all.
        SZConfig.testBloodMoonRampMoons = 0;
        // With the ramp-moon override at 0, moons 1 and 2 must be unramped too; the next test's
        // setup puts the override back to -1.
        for(int moon = 1; moon <= 2; moon++) {
            BloodMoonWaves.Ramp ramp = BloodMoonWaves.ramp(moon);
            helper.m_246336_(!ramp.on()
                            && BloodMoon.zombieCap(moon) == SZConfig.BLOOD_MOON_MAX_ZOMBIES.get(),
                    "rampMoons 0: moon " + moon + " is ramped");
            for(int w = 1; w <= 7; w++) {
                helper.m_246336_(wave(moon, w, 0, ramp).equals(wave(moon, w, 0, BloodMoonWaves.Ramp.NONE)),
                        "rampMoons 0: moon " + moon + " wave " + w + " differs from 1.8.4's");
            }
        }
        helper.m_177412_();
    }

    /**
     * Shared by the Collector tests: arena scale, both live caps at 0, and the out-of-sight
     * override at -1.
     */
    private static void collectorScale() {
        RaidTestKit.arenaScale();
        SZConfig.testNestMaxLive = 0;
        SZConfig.testRaidMaxAlive = 0;
        SZConfig.testOutOfSight = -1;
    }

    /** A raid on the base, camped and in its assault with the breach made. */
    private static Raid collectingRaid(GameTestHelper helper, Nest nest, ServerPlayer owner, BlockPos base) {
        // The target is built from the base and the owner's UUID, and the raid is put in camp at
        // 13, 13 before being moved into assault.
        Raid raid = RaidTestKit.inCamp(helper, nest, RaidTestKit.target(helper, nest, base,
                new UUID[] { owner.m_20148_() }));
        RaidTestKit.campAt(helper, nest, raid, 13, 13);
        RaidTestKit.assault(helper, nest, raid);
        // The breach is marked made before sync, so sync runs after every raid field set here.
        raid.breach = true;
        RaidTestKit.sync(nest, raid);
        return raid;
    }

    private static Nest collectorNest(GameTestHelper helper) {
        // A cold raid nest at offset 150 with two foragers asleep in it.
        Nest nest = RaidTestKit.raidNest(helper, 150, 0, NestTemp.COLD);
        NestTestKit.sleeper(helper, nest, Items.f_42383_, Job.FORAGER, -1);
        NestTestKit.sleeper(helper, nest, Items.f_42383_, Job.FORAGER, -1);
        return nest;
    }

    private static CollectorZombie collector(GameTestHelper helper, Nest nest, Raid raid, Vec3 at) {
        // A fresh Collector, made persistent so it is not despawned, then enlisted in the raid
        // with the Collector role; what member returns is handed back.
        CollectorZombie collector = ModEntities.COLLECTOR.get().m_20615_(helper.m_177100_());
        collector.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
        collector.m_21530_();
        helper.m_177100_().m_7967_(collector);
        return RaidTestKit.member(helper, nest, raid, collector, RaidRole.COLLECTOR);
    }

    /** An item lying still that can be picked up at once. */
    private static ItemEntity lying(GameTestHelper helper, Vec3 at, ItemStack stack) {
        ItemEntity item = new ItemEntity(helper.m_177100_(), at.f_82479_, at.f_82480_, at.f_82481_, stack,
                0.0, 0.0, 0.0);
        // Pickup delay 0, so the item can be taken on the first tick instead of after the usual
        // delay.
        item.m_32010_(0);
        helper.m_177100_().m_7967_(item);
        return item;
    }

    /** What the Collector is up to, for failure messages. */
    private static String doing(GameTestHelper helper, CollectorZombie collector) {
        // The mind may be absent, in which case task prints as null.
        ZombieMind mind = ZombieMind.get(collector);
        return " [collector at " + RaidTestKit.rel(helper, collector.m_20183_()) + ", sack " + collector.m_35311_()
                + ", wanted " + (collector.wanted() != null
                        ? collector.wanted().m_32055_() + " at " + RaidTestKit.rel(helper, collector.wanted().m_20183_())
                        : null)
                + ", collecting " + collector.collecting() + ", escaping " + collector.isEscaping()
                + ", task " + (mind != null ? mind.task : null)
                + ", goals " + collector.f_21345_.m_25386_()
                        .map(goal -> goal.m_26015_().getClass().getSimpleName()).toList() + "]";
    }

    private static Nest simNest(GameTestHelper helper, int id, long gameTime, long day) {
        // Built directly from a test plan at relative 7, 2, 7 facing east, not founded through the
        // manager, and used only for the simulation calls.
        Nest nest = new Nest(id, NestTestKit.dataPlan(helper.m_177449_(new BlockPos(7, 2, 7)), Direction.EAST, 24));
        // Each stage end is a fixed tick count.
        nest.stageEnd = new int[] { 1000000, 2000000, 3000000, 4000000 };
        nest.state = NestState.ACTIVE;
        nest.stage = 2;
        // Six normal zombies in the virtual pool.
        nest.virtual.put("minecraft:zombie#normal", 6);
        // lastSim and lastDay start at the given game time and day, so the first advance covers
        // one step from there; the nest counts as founded ten days earlier.
        nest.lastSim = gameTime;
        nest.lastDay = day;
        nest.founded = day - 10L;
        return nest;
    }

    /** A stage-two nest grows two Collectors, one a night. */
    @GameTest(
            m_177046_ = ARENA,
            m_177043_ = "sz_fix1841_col_nest",
            m_177042_ = 100
    )
    public static void stageTwoNestGrowsTwoCollectors(GameTestHelper helper) {
        setup(helper);
        // The default extra Collector of 1 is why stage n wants n Collectors here; the key-value
        // test sets the extra to 0 and then expects n - 1.
        helper.m_246336_(SZConfig.RAIDS_EXTRA_COLLECTORS.getDefault() == 1,
                "raids.extraCollectors is not 1 by default");
        helper.m_246336_(NestSim.collectorsWanted(2) == 2 && NestSim.collectorsWanted(3) == 3
                        && NestSim.collectorsWanted(4) == 4,
                "Collectors by stage: " + NestSim.collectorsWanted(2) + ", "
                        + NestSim.collectorsWanted(3) + ", " + NestSim.collectorsWanted(4));

        long g = 7100000L;
        long day = 400L;
        Nest nest = simNest(helper, 9400, g, day);
        NestBank bank = new NestBank();
        // Environment for the simulation: nights(0, 0, false) and one bank shared by every nest.
        SimEnv env = SimEnv.of(helper.m_177100_()).withNights(0, 0, false).withBanks(n -> bank);
        // Nests must start raising Collectors from stage 2, or this nest at stage 2 would grow
        // none.
        helper.m_246336_(env.collectorsFrom() == 2, "The game's nests raise no Collectors: from stage "
                + env.collectorsFrom());

        // One Collector a night up to the stage's want; stage 3 from the fourth night.
        int[] want = { 1, 2, 2, 3, 3 };
        // Night n jumps to game time g + n × 24000 and day time (day + n) × 24000 + 1000, one full
        // day a step. Stage 2 caps the count at 2 after nights 1 and 2; stage 3 from night 4
        // allows a third, and night 5 stays at 3.
        for(int night = 1; night <= want.length; night++) {
            if(night == 4) nest.stage = 3;
            NestSim.advance(nest, env.at(g + night * 24000L, (day + night) * 24000L + 1000L));
            helper.m_246336_(NestSim.collectors(nest, bank) == want[night - 1],
                    "Night " + night + " (stage " + nest.stage + "): "
                            + NestSim.collectors(nest, bank) + " Collectors, not " + want[night - 1]
                            + ": " + nest.virtual);
        }

        helper.m_177412_();
    }

    /** A loot raid takes five Collectors, a Blood Moon raid all of them. */
    @GameTest(
            m_177046_ = ARENA,
            m_177043_ = "sz_fix1841_col_raid",
            m_177042_ = 200
    )
    public static void lootRaidTakesFiveAndAMoonRaidAll(GameTestHelper helper) {
        setup(helper);
        collectorScale();
        ZenroVelTests.whenLoaded(helper, () -> {
            // The per-raid Collector default must be 5, which the loot count below assumes.
            helper.m_246336_(SZConfig.RAIDS_COLLECTORS_PER_RAID.getDefault() == 5,
                    "raids.collectorsPerRaid is not 5 by default");
            // Seven Collectors, ten warriors and two Griefers to choose from.
            List<RaidPlanner.Candidate> pool = new ArrayList<>(RaidTestKit.virtual("zenrovel:collector#-", 7));
            pool.addAll(RaidTestKit.virtual("minecraft:zombie#warrior:iron", 10));
            pool.addAll(RaidTestKit.virtual("zenrovel:griefer#-", 2));
            RaidSettings s = RaidSettings.current();
            // The loot and moon parties are composed from the same pool with the same arguments
            // except the second-to-last flag, the moon flag as the variable names read.
            List<RaidPlanner.Pick> loot = RaidPlanner.compose(pool, 12, 0, false, true, true, 1, 2, false, false, s);
            List<RaidPlanner.Pick> moon = RaidPlanner.compose(pool, 12, 0, false, true, true, 1, 2, false, true, s);
            // Per-raid override at 0 for a comparison party, put back to -1 at once so later
            // compositions use the default.
            SZConfig.testCollectorsPerRaid = 0;
            List<RaidPlanner.Pick> old = RaidPlanner.compose(pool, 12, 0, false, true, true, 1, 2, false, false, s);
            SZConfig.testCollectorsPerRaid = -1;

            // Five where 1.8.4 took three, and the two extra ones added on top of the fighters.
            long fighters = loot.size() - RaidTestKit.count(loot, RaidRole.COLLECTOR);
            long oldFighters = old.size() - RaidTestKit.count(old, RaidRole.COLLECTOR);
            helper.m_246336_(RaidTestKit.count(loot, RaidRole.COLLECTOR) == 5
                            && RaidTestKit.count(old, RaidRole.COLLECTOR) == 3,
                    "A loot raid of 12 takes " + RaidTestKit.count(loot, RaidRole.COLLECTOR)
                            + " Collectors (1.8.4: " + RaidTestKit.count(old, RaidRole.COLLECTOR) + ")");
            // Equal fighters and a party 2 larger mean the extra Collectors came on top: if old
            // holds 3 Collectors and 9 fighters, loot must hold 5 and 9, 14 in all.
            helper.m_246336_(fighters == oldFighters && loot.size() == old.size() + 2,
                    "The extra Collectors took fighters' places: " + loot);

            // A Blood Moon raid takes every Collector.
            helper.m_246336_(RaidTestKit.count(moon, RaidRole.COLLECTOR) == 7,
                    "A Blood Moon raid takes " + RaidTestKit.count(moon, RaidRole.COLLECTOR) + " of 7");

            // A nest with only two sends both.
            List<RaidPlanner.Candidate> few = new ArrayList<>(RaidTestKit.virtual("zenrovel:collector#-", 2));
            few.addAll(RaidTestKit.virtual("minecraft:zombie#warrior:iron", 10));
            // Only two Collectors in the pool, so a loot party must take both.
            List<RaidPlanner.Pick> solo = RaidPlanner.compose(few, 12, 0, false, true, true, 1, 2, false, false, s);
            helper.m_246336_(RaidTestKit.count(solo, RaidRole.COLLECTOR) == 2,
                    "A nest with 2 does not send both");

            // The muster sends five of the nest's six Collectors.
            ServerLevel level = helper.m_177100_();
            NestTestKit.time(helper, 18000);
            Nest nest = collectorNest(helper);
            // The nest's pool: 12 normal zombies and 6 Collectors.
            nest.virtual.addTo("minecraft:zombie#normal", 12);
            nest.virtual.addTo("zenrovel:collector#-", 6);
            ServerPlayer owner = RaidTestKit.owner(helper, 7, 7);
            Raid raid = RaidTestKit.paperRaid(helper, nest, RaidTestKit.target(helper, nest, 7, 7,
                    new UUID[] { owner.m_20148_() }));
            // Counts Collectors in the mustered reserve; the nest must keep 1 of its 6 behind and
            // the raid must be a loot raid, not a moon raid.
            long went = raid.reserve.stream().filter(k -> k.role() == RaidRole.COLLECTOR).count();
            helper.m_246336_(raid.loot && !raid.moon && went == 5 && nest.virtual.getInt("zenrovel:collector#-") == 1,
                    "The muster sent " + went + " of 6 Collectors (loot " + raid.loot + ", moon "
                            + raid.moon + "): " + raid.reserve);
            // The raid is stopped and the nest sent home before the test succeeds.
            RaidDirector.stop(level, nest);
            RaidDirector.home(level, nest);
            helper.m_177412_();
        });
    }

    /** A Collector picks up a thing 25 blocks away. */
    @GameTest(
            m_177046_ = ARENA,
            m_177043_ = "sz_fix1841_col_far",
            m_177042_ = 800
    )
    public static void collectorPicksUpAThingTwentyFiveBlocksAway(GameTestHelper helper) {
        setup(helper);
        collectorScale();
        whenSky(helper, () -> {
            simulate(helper);
            NestTestKit.time(helper, 18000);
            CrowTestKit.Sky sky = CrowTestKit.sky(helper);
            ServerPlayer owner = CrowTestKit.player(helper, sky.stand(8.5, 1, 8.5), false);
            CrowTestKit.lives(helper, owner.m_20148_(), owner.m_20183_());
            RaidTestKit.livesHere(owner, owner.m_20183_());

            Nest nest = collectorNest(helper);
            Raid raid = collectingRaid(helper, nest, owner, owner.m_20183_());
            // The Collector stands at z -3.5 and the diamond at z 21.5 on the same x, 25 blocks
            // apart.
            CollectorZombie collector = collector(helper, nest, raid, sky.stand(8.5, 1, -3.5));
            // 25 blocks south of it.
            ItemEntity gem = lying(helper, sky.stand(8.5, 1, 21.5), new ItemStack(Items.f_42415_));

            // The default range is 28 blocks, wider than the 25-block gap.
            helper.m_246336_(SZConfig.RAIDS_COLLECTOR_RANGE.getDefault() == 28 && CollectGoal.range() == 28.0,
                    "raids.collectorRange is not 28");
            double far = collector.m_20182_().m_82554_(gem.m_20182_());
            // At least 24.5 allows for small placement differences, and more than 16 puts the
            // diamond beyond the range the key-value test sets.
            helper.m_246336_(far >= 24.5 && far > 16.0,
                    "The diamond lies " + far + " away");
            helper.m_177425_()
                    .m_177552_(() -> helper.m_246336_(collector.m_35311_().m_18947_(Items.f_42415_) == 1,
                            "(not picked up yet)" + doing(helper, collector)))
                    .m_177562_(() -> {
                        // The diamond must be gone and the raid still in assault, so the pickup
                        // happened during the raid.
                        helper.m_246336_(!gem.m_6084_() && raid.stage == RaidStage.ASSAULT,
                                "The diamond still lies, or the raid ended: " + raid.stage);
                        collector.m_146870_();
                        RaidDirector.stop(helper.m_177100_(), nest);
                        RaidDirector.home(helper.m_177100_(), nest);
                        tidy(helper, sky);
                    })
                    .m_177543_();
        });
    }

    /** A Collector takes a thing lying at a player's feet without running from him. */
    @GameTest(
            m_177046_ = ARENA,
            m_177043_ = "sz_fix1841_col_bold",
            m_177042_ = 600
    )
    public static void collectorTakesAThingByAPlayer(GameTestHelper helper) {
        setup(helper);
        collectorScale();
        ZenroVelTests.whenLoaded(helper, () -> {
            NestTestKit.time(helper, 18000);
            Nest nest = collectorNest(helper);
            ServerPlayer owner = RaidTestKit.owner(helper, 3, 7);
            // The owner must be in survival mode.
            helper.m_246336_(owner.f_8941_.m_9294_(), "The owner is not in survival");
            Raid raid = collectingRaid(helper, nest, owner, owner.m_20183_());
            // Collector at relative 11, 2, 7 and gold at 4, 2, 7, one block from the owner at 3,
            // 7.
            CollectorZombie collector = collector(helper, nest, raid, Vec3.m_82539_(helper.m_177449_(new BlockPos(11, 2, 7))));
            ItemEntity gold = lying(helper, Vec3.m_82539_(helper.m_177449_(new BlockPos(4, 2, 7))),
                    new ItemStack(Items.f_42417_, 3));

            // The gold lies at his feet, and by default a Collector keeps no distance from players.
            helper.m_246336_(gold.m_20270_(owner) <= 1.1 && CollectGoal.playerClear() == 0.0,
                    "The gold lies " + gold.m_20270_(owner) + " from him");
            // Checked on every tick of the test: any tick on which the Collector's mind shows the
            // escape activity fails it.
            helper.m_177423_(() -> {
                ZombieMind mind = ZombieMind.get(collector);
                helper.m_246336_(mind == null || mind.task != ZombieMind.Activity.ESCAPE,
                        "It ran from him" + doing(helper, collector));
            });
            helper.m_177425_()
                    .m_177552_(() -> helper.m_246336_(collector.m_35311_().m_18947_(Items.f_42417_) == 3,
                            "(not taken yet)" + doing(helper, collector)))
                    .m_177562_(() -> {
                        // At the end the Collector must be within 3 blocks of the owner and the
                        // gold gone.
                        helper.m_246336_(collector.m_20270_(owner) < 3.0 && !gold.m_6084_(),
                                "It did not take it at his feet: " + collector.m_20270_(owner));
                        collector.m_146870_();
                        RaidDirector.stop(helper.m_177100_(), nest);
                        RaidDirector.home(helper.m_177100_(), nest);
                    })
                    .m_177543_();
        });
    }

    /** A hit Collector keeps collecting and calls its squad for help. */
    @GameTest(
            m_177046_ = ARENA,
            m_177043_ = "sz_fix1841_col_hit",
            m_177042_ = 600
    )
    public static void hitCollectorKeepsCollecting(GameTestHelper helper) {
        setup(helper);
        collectorScale();
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            NestTestKit.time(helper, 18000);
            Nest nest = collectorNest(helper);
            ServerPlayer owner = RaidTestKit.owner(helper, 3, 3);
            Raid raid = collectingRaid(helper, nest, owner, owner.m_20183_());
            CollectorZombie collector = collector(helper, nest, raid, Vec3.m_82539_(helper.m_177449_(new BlockPos(4, 2, 5))));
            // A squadmate zombie at 11, 2, 2 enlisted as a fighter; without AI its mind shows only
            // what the Collector's hit sets.
            Zombie stripes = RaidTestKit.member(helper, nest, raid,
                    helper.m_177168_(EntityType.f_20501_, 11, 2, 2), RaidRole.FIGHTER);
            stripes.m_21557_(true);

            // The emerald at 12, 2, 12 is the thing the Collector should go for.
            ItemEntity emerald = lying(helper, Vec3.m_82539_(helper.m_177449_(new BlockPos(12, 2, 12))),
                    new ItemStack(Items.f_42616_, 2));

            // The goal's scan is run directly, so wanted is set before the blow without waiting a
            // tick.
            CollectGoal.lookAround(collector);
            helper.m_246336_(collector.wanted() == emerald,
                    "It is not going for the emerald" + doing(helper, collector));
            float health = collector.m_21223_();
            // One point of player-attack damage credited to the owner.
            collector.m_6469_(level.m_269111_().m_269075_(owner), 1.0F);
            // The squadmate's mind is read right after the blow, before any tick can change it.
            ZombieMind called = ZombieMind.get(stripes);
            // The blow must have cost health without killing the Collector.
            helper.m_246336_(collector.m_21223_() < health && collector.m_6084_(),
                    "The blow did not hurt it");
            // It does not run, it does not let go of the emerald, and the hit called its squad.
            helper.m_246336_(!collector.isEscaping() && collector.wanted() == emerald,
                    "It ran, or let go of the emerald" + doing(helper, collector));
            helper.m_246336_(called != null && called.interest() == ZombieMind.Interest.HELP,
                    "Its squad was not called: "
                            + (called == null ? null : called.interest()));
            // Every later tick must also show no escape, in the entity or in its mind.
            helper.m_177423_(() -> {
                ZombieMind after = ZombieMind.get(collector);
                helper.m_246336_(!collector.isEscaping()
                                && (after == null || after.task != ZombieMind.Activity.ESCAPE),
                        "It ran" + doing(helper, collector));
            });
            helper.m_177425_()
                    .m_177552_(() -> helper.m_246336_(collector.m_35311_().m_18947_(Items.f_42616_) == 2,
                            "(not taken yet)" + doing(helper, collector)))
                    .m_177562_(() -> {
                        // The Collector and its squadmate are discarded before the raid is stopped
                        // and the nest sent home.
                        collector.m_146870_();
                        stripes.m_146870_();
                        RaidDirector.stop(level, nest);
                        RaidDirector.home(level, nest);
                    })
                    .m_177543_();
        });
    }

    /** Before dawn the sweep collects what is left in the raid's area, and the sack goes home. */
    @GameTest(
            m_177046_ = ARENA,
            m_177043_ = "sz_fix1841_col_sweep",
            m_177042_ = 1200
    )
    public static void preDawnSweepCollectsWhatIsLeft(GameTestHelper helper) {
        setup(helper);
        collectorScale();
        whenSky(helper, () -> {
            ServerLevel level = helper.m_177100_();
            simulate(helper);
            NestTestKit.time(helper, 18000);
            CrowTestKit.Sky sky = CrowTestKit.sky(helper);
            ServerPlayer owner = CrowTestKit.player(helper, sky.stand(8.5, 1, 8.5), false);
            CrowTestKit.lives(helper, owner.m_20148_(), owner.m_20183_());
            RaidTestKit.livesHere(owner, owner.m_20183_());

            Nest nest = collectorNest(helper);
            Raid raid = collectingRaid(helper, nest, owner, owner.m_20183_());
            // Collector at -2.5, -2.5 and diamond at 12.5, 22.5, far enough apart for the range
            // check below.
            CollectorZombie collector = collector(helper, nest, raid, sky.stand(-2.5, 1, -2.5));
            ItemEntity gem = lying(helper, sky.stand(12.5, 1, 22.5), new ItemStack(Items.f_42415_));
            helper.m_246336_(SZConfig.RAIDS_COLLECTOR_SWEEP.getDefault() == 2400,
                    "raids.collectorSweepTicks is not 2400");

            // The raid's view, which both the sweep check and the sweep area take.
            RaidView view = RaidDirector.view(nest.id, raid.id);
            // At midnight the sweep must be off, yet its area must already hold the diamond.
            helper.m_246336_(view != null && !CollectGoal.sweeping(view, level)
                            && CollectGoal.sweepArea(view).m_82390_(gem.m_20182_()),
                    "The sweep's area misses the diamond, or the sweep is on at 18000");
            // The diamond must lie beyond the Collector's range, so only the sweep can bring it
            // in.
            helper.m_246336_(collector.m_20270_(gem) > CollectGoal.range(),
                    "The diamond lies within its sight: " + collector.m_20270_(gem));

            long day = level.m_46468_() / 24000L;
            helper.m_177425_()
                    .m_177559_(100, () -> helper.m_246336_(gem.m_6084_() && collector.wanted() != gem,
                            "It went for the diamond before the sweep" + doing(helper, collector)))
                    .m_177562_(() -> {
                        // Into the sweep window before dawn.
                        level.m_8615_(day * 24000L + 21800L - 2300L);
                        // Day time was set to the current day's start plus 19500. Dawn is 21800
                        // and the sweep default is 2400 ticks, so a window opening at 19400 would
                        // include 19500.
                        helper.m_246336_(CollectGoal.sweeping(view, level), "No sweep at 19500");
                    })
                    .m_177552_(() -> helper.m_246336_(collector.m_35311_().m_18947_(Items.f_42415_) == 1,
                            "(not swept up yet)" + doing(helper, collector)))
                    .m_177562_(() -> {
                        // Time of day from the day clock; floorMod keeps it in 0 to 23999.
                        long tod = Math.floorMod(level.m_46468_(), 24000L);
                        // The pickup must have come while the raid was still in assault, before
                        // 21800.
                        helper.m_246336_(!gem.m_6084_() && raid.stage == RaidStage.ASSAULT && tod < 21800L,
                                "Swept after the retreat: " + raid.stage + " at " + tod);

                        // Discard any other drops left around the sweep area.
                        AABB around = CollectGoal.sweepArea(view).m_82367_(collector.m_20191_().m_82400_(CollectGoal.range()));
                        // Live drops in the sweep area merged with the Collector's box grown by
                        // its range; any found are logged and discarded.
                        List<ItemEntity> strays = level.m_6443_(ItemEntity.class, around, Entity::m_6084_);
                        if(!strays.isEmpty()) {
                            ZenroVel.LOGGER.info("preDawnSweepCollectsWhatIsLeft: {} stray drops discarded: {}",
                                    strays.size(), strays.stream().map(e -> e.m_32055_().toString()).toList());
                            strays.forEach(Entity::m_146870_);
                        }

                        // Dawn: the raid retreats.
                        level.m_8615_(day * 24000L + 21800L);
                        // A raid step at the new time, so the director handles dawn before the
                        // checks below.
                        RaidTestKit.step(helper, nest, level.m_46467_());
                        // The raid must now be retreating with dawn as its end.
                        helper.m_246336_(raid.stage == RaidStage.RETREAT
                                        && raid.end == RaidEnd.DAWN,
                                "No dawn retreat: " + raid.stage + " " + raid.end);
                        // In the retreat the Collector must hand its sack in.
                        helper.m_246336_(collector.handsIn(RaidStage.RETREAT),
                                "In the retreat it does not take its sack along");
                        collector.m_146870_();
                        RaidDirector.home(level, nest);
                        tidy(helper, sky);
                    })
                    .m_177543_();
        });
    }

    /** With the Collector keys at their 1.8.4 values, Collectors behave as in 1.8.4. */
    @GameTest(
            m_177046_ = ARENA,
            m_177043_ = "sz_fix1841_col_old",
            m_177042_ = 300
    )
    public static void collectorKeysAt184ValuesGive184(GameTestHelper helper) {
        setup(helper);
        collectorScale();
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            // These override values are the ones the test compares against its expected counts,
            // range and player-clear distance.
            SZConfig.testExtraCollectors = 0;
            SZConfig.testCollectorsPerRaid = 0;
            SZConfig.testCollectorRange = 16;
            SZConfig.testCollectorSweep = 0;
            SZConfig.testCollectorsBold = false;
            // With no extra Collector, stage n wants n - 1.
            helper.m_246336_(NestSim.collectorsWanted(2) == 1 && NestSim.collectorsWanted(3) == 2
                            && NestSim.collectorsWanted(4) == 3, "Not 1, 2, 3 by stage");

            List<RaidPlanner.Candidate> pool = new ArrayList<>(RaidTestKit.virtual("zenrovel:collector#-", 7));
            pool.addAll(RaidTestKit.virtual("minecraft:zombie#warrior:iron", 10));
            RaidSettings s = RaidSettings.current();
            for(boolean moon : new boolean[] { false, true }) {
                for(int size : new int[] { 6, 12 }) {
                    // Each party takes min(3, 1 + size / 6) Collectors, with or without a moon:
                    // size 6 takes 2, size 12 takes 3.
                    long took = RaidTestKit.count(RaidPlanner.compose(pool, size, 0, false, true, true, 1, 2, false, moon, s), RaidRole.COLLECTOR);
                    helper.m_246336_(took == Math.min(3, 1 + size / 6),
                            "A party of " + size + (moon ? " on a moon" : "") + " took " + took);
                }
            }
            // Range 16 and a player-clear distance of 3 are what these overrides must produce.
            helper.m_246336_(CollectGoal.range() == 16.0 && CollectGoal.playerClear() == 3.0,
                    "Not 1.8.4's look");

            NestTestKit.time(helper, 18000);
            Nest nest = collectorNest(helper);
            ServerPlayer owner = RaidTestKit.owner(helper, 3, 7);
            Raid raid = collectingRaid(helper, nest, owner, owner.m_20183_());
            RaidView view = RaidDirector.view(nest.id, raid.id);
            // Day time becomes 21700, 100 ticks before dawn at 21800; with the sweep key at 0
            // there must be no sweep.
            level.m_8615_(level.m_46468_() / 24000L * 24000L + 21800L - 100L);
            helper.m_246336_(view != null && !CollectGoal.sweeping(view, level),
                    "A sweep with the key 0");

            // Gold at his feet is left alone, and a blow sends it running.
            CollectorZombie collector = collector(helper, nest, raid, Vec3.m_82539_(helper.m_177449_(new BlockPos(9, 2, 7))));
            // Gold at 4, 2, 7, one block from the owner at 3, 7.
            lying(helper, Vec3.m_82539_(helper.m_177449_(new BlockPos(4, 2, 7))), new ItemStack(Items.f_42417_));

            // With a player-clear distance of 3, the scan must leave gold one block from the
            // player unwanted.
            CollectGoal.lookAround(collector);
            helper.m_246336_(collector.wanted() == null,
                    "It went for the gold at his feet" + doing(helper, collector));
            // Under these overrides the same one-point blow that the hit test survives must set it
            // escaping.
            collector.m_6469_(level.m_269111_().m_269075_(owner), 1.0F);
            helper.m_246336_(collector.isEscaping(),
                    "It does not run from a blow" + doing(helper, collector));

            collector.m_146870_();
            RaidDirector.stop(level, nest);
            RaidDirector.home(level, nest);
            helper.m_177412_();
        });
    }
}
