/*
 * Game tests that check which mobs come up out of the ground and which stand from the start: blood
 * moon wave mobs, the trickle after the last wave, pack members and the blood moon mutant. Each
 * test first calls setup for the shared test overrides, then changes any further SZConfig or
 * BloodMoon test fields itself before its body runs inside ZenroVelTests.whenLoaded. Mobs come
 * from the mod's own entry points (BloodMoon.tick, BloodMoon.spawnMutant, PackSpawner.member), and
 * each is judged through emerging and standing, with state giving a readable dump for failure
 * messages. Static counters such as Emerge.started, EmergeGoal.digs and MutantSlamGoal.slams are
 * read as evidence of what did or did not happen during a test.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.MutantRock;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.entity.goal.EmergeGoal;
import com.zenrovel.entity.goal.MutantChargeGoal;
import com.zenrovel.entity.goal.MutantSlamGoal;
import com.zenrovel.event.BloodMoon;
import com.zenrovel.event.BloodMoonData;
import com.zenrovel.event.ModDays;
import com.zenrovel.horde.Emerge;
import com.zenrovel.horde.MutantArrival;
import com.zenrovel.horde.PackSpawner;
import com.zenrovel.horde.Packs;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Emerging from the ground: blood moon waves, the trickle, front-line packs
 * and the mutant dig up out of the ground instead of appearing standing.
 * Planks are no ground to dig out of.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class EmergeTests {

    private static final String ARENA = "arena";

    /**
     * ZenroVelTests.setup runs first, so the emerge and spawn-distance overrides below are applied
     * on top of whatever it sets. Tests that need other values must change them after calling
     * this; trickleEmergesToo, for example, lowers testSpawnMax from 7.0 to 6.0.
     */
    private static void setup(GameTestHelper helper) {
        ZenroVelTests.setup(helper);
        SZConfig.testEmerge = true;
        SZConfig.testBloodMoonWaves = -1;
        SZConfig.testMutantArrival = 13_000;
        BloodMoon.testSpawnMin = 3.0;
        BloodMoon.testSpawnMax = 7.0;
    }

    /** Lays the given block at floor level over the rectangle. */
    private static void floor(GameTestHelper helper, int x0, int z0, int x1,
            int z1, Block block) {
        // Both bounds are inclusive, so floor(helper, 10, 10, 13, 13, ...) lays a 4 by 4 patch of
        // 16 blocks at y 1. As everywhere in this class, each BlockPos goes through
        // helper.m_177449_ before it reaches the level.
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                helper.m_177100_().m_7731_(helper.m_177449_(
                        new BlockPos(x, 1, z)), block.m_49966_(), 2);
            }
        }
    }

    /** The spawn box one above the floor over the rectangle. */
    private static BoundingBox spots(GameTestHelper helper, int x0, int z0, int x1, int z1) {
        // Spawn spots sit at y 2, one above the floor at y 1. spots(11, 11, 12, 12) is a 2 by 2
        // area inside the 10..13 floor patch, so every spot has a floor block under it with one
        // block of margin on each side.
        return BoundingBox.m_162375_(helper.m_177449_(new BlockPos(x0, 2, z0)),
                helper.m_177449_(new BlockPos(x1, 2, z1)));
    }

    /**
     * Resolves each id in data.waveMobs through level.m_8791_ and keeps only results that are a
     * Mob passing m_6084_. An id that resolves to nothing fails the instanceof test and is
     * skipped. The result is empty when no wave mob is found.
     */
    private static List<Mob> wave(ServerLevel level, BloodMoonData data) {
        List<Mob> out = new ArrayList<>();
        for (UUID id : data.waveMobs) {
            if (level.m_8791_(id) instanceof Mob mob && mob.m_6084_()) {
                out.add(mob);
            }
        }
        return out;
    }

    /**
     * All three markers must agree: the EMERGING pose, the SzEmergeUntil persistent tag and
     * Emerge.emerging. This is not the negation of standing; a mob with the pose but no tag fails
     * both checks.
     */
    private static boolean emerging(Mob mob) {
        return mob.m_20089_() == Pose.EMERGING
                && mob.getPersistentData().m_128441_("SzEmergeUntil")
                && Emerge.emerging(mob);
    }

    /** Out of the ground: no emerging pose, no emerge tag and no emerge goal. */
    private static boolean standing(Mob mob) {
        // Requires all emergence traces to be gone. A mob that has left the pose but still carries
        // the tag, or still holds an EmergeGoal in mob.f_21345_, does not count as standing.
        return mob.m_20089_() != Pose.EMERGING
                && !mob.getPersistentData().m_128441_("SzEmergeUntil")
                && mob.f_21345_.m_148105_().stream()
                        .noneMatch(goal -> goal.m_26015_() instanceof EmergeGoal);
    }

    /**
     * Builds a failure-message summary: type key and pose, plus " tag" when SzEmergeUntil is
     * present and " goal" when an EmergeGoal is still registered. A mob stuck half-way might print
     * its type, EMERGING and " tag" with no " goal".
     */
    private static String state(Mob mob) {
        return mob.m_6095_().m_147048_()
                + " " + mob.m_20089_()
                + (mob.getPersistentData().m_128441_("SzEmergeUntil") ? " tag" : "")
                + (mob.f_21345_.m_148105_().stream()
                        .anyMatch(goal -> goal.m_26015_() instanceof EmergeGoal) ? " goal" : "");
    }

    /** The arena template's floor has to be stone. */
    private static void stoneFloor(GameTestHelper helper) {
        // Samples the single block at (7, 1, 7) and requires it to be f_50069_. Tests that count
        // on the template's own floor as ground call this first, so a changed template fails here
        // with the block named, not later as a missing emergence.
        helper.m_246336_(helper.m_177100_().m_8055_(
                helper.m_177449_(new BlockPos(7, 1, 7))).m_60713_(Blocks.f_50069_),
                "The arena's floor is not stone: "
                + helper.m_177100_().m_8055_(
                        helper.m_177449_(new BlockPos(7, 1, 7))));
    }

    // ------------------------------------------------------------------
    // The wave out of the ground
    // ------------------------------------------------------------------

    /**
     * A wave zombie on grass starts emerging for 40 ticks, its dig is heard
     * at least as far as the wave spawns, a blow hurts it without stopping
     * the emergence, and it bites only once it stands.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_196_emerge_grass", m_177042_ = 400)
    public static void waveZombieDigsOutOfGrass(GameTestHelper helper) {
        // setup runs before whenLoaded, so every override is in place by the time the body spawns
        // anything.
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            stoneFloor(helper);
            // The grass patch covers x and z 10..13, fully under the 11..12 spawn box set next.
            floor(helper, 10, 10, 13, 13, Blocks.f_50440_);
            BloodMoon.testSpawnBox = spots(helper, 11, 11, 12, 12);

            ServerPlayer player = HordeTestKit.player(helper, new Vec3(11.5, 2.0, 4.5), true);

            BloodMoonData data = HordeTestKit.moon(helper, 1);
            // Setting nextWaveAt to the current game time makes the wave due now. BloodMoon.tick
            // is then called directly, so wave 1 spawns within this tick.
            data.nextWaveAt = level.m_46467_();
            BloodMoon.tick(level);
            List<Mob> fresh = wave(level, data);
            // BloodMoon.lastSpawnFailure is added so that an empty wave reports why nothing
            // spawned.
            helper.m_246336_(data.wave == 1 && !fresh.isEmpty(),
                    "No wave 1: wave " + data.wave + ", " + fresh.size()
                            + " (why: " + BloodMoon.lastSpawnFailure + ")");
            // Every mob of the wave must be emerging, not just one of them.
            helper.m_246336_(fresh.stream().allMatch(EmergeTests::emerging),
                    "Not digging out of the grass: "
                            + fresh.stream().map(EmergeTests::state).toList());

            Mob zombie = fresh.get(0);
            // The dig sound carries at least as far as the wave spawns.
            float zombieRange = SoundType.f_56740_.m_56778_().m_215668_(3.5F);
            // The zombie range uses volume 3.5F and the mutant range 4.0F. The zombie's must reach
            // both the configured BLOOD_MOON_SPAWN_MAX and a fixed 56.0; the mutant's only the
            // configured maximum.
            float mutantRange = SoundType.f_56742_.m_56778_().m_215668_(4.0F);
            helper.m_246336_(zombieRange >= SZConfig.BLOOD_MOON_SPAWN_MAX.get()
                            && zombieRange >= 56.0
                            && mutantRange >= SZConfig.BLOOD_MOON_SPAWN_MAX.get(),
                    "The dig is heard only " + zombieRange + " (mutant " + mutantRange
                            + ") blocks off, they come up to "
                            + SZConfig.BLOOD_MOON_SPAWN_MAX.get() + " / 56.0");
            // SzEmergeUntil holds an absolute game time. Subtracting the current time gives the
            // remaining ticks, which must be exactly 40 on the tick the wave spawned.
            long until = zombie.getPersistentData().m_128454_("SzEmergeUntil");
            helper.m_246336_(until - level.m_46467_() == 40L,
                    "Its emergence lasts " + (until - level.m_46467_()));

            // The player right beside it; a blow hurts it but the emergence goes on.
            player.m_6021_(zombie.m_20185_() - 1.5, zombie.m_20186_(), zombie.m_20189_());
            // Baseline for the two bite checks: unchanged while it digs, lower once it stands.
            float health = player.m_21223_();
            // Start time for measuring how long the emergence took.
            long start = level.m_46467_();
            // The blow must both return true and lower health. Afterwards the zombie must still
            // pass emerging and still have a running EmergeGoal. EmergeGoal.digs above zero shows
            // the dig sound has played at least once by then.
            helper.m_177425_().m_177546_(5, () -> {
                float before = zombie.m_21223_();
                helper.m_246336_(zombie.m_6469_(level.m_269111_()
                                .m_269075_(player), 2.0F)
                        && zombie.m_21223_() < before,
                        "Not hurt by a blow while emerging: "
                                + zombie.m_21223_() + " of " + before);
                helper.m_246336_(emerging(zombie) && EmergeGoal.digs > 0
                        && zombie.f_21345_.m_25386_()
                                .anyMatch(goal -> goal.m_26015_() instanceof EmergeGoal),
                        "The blow stopped it emerging, or no dig sound: "
                                + state(zombie) + ", digs " + EmergeGoal.digs);
            })
                    // No bite while it is still in the ground.
                    .m_177559_(30, () -> helper.m_246336_(
                            player.m_21223_() == health && player.m_6084_(),
                            "Hurt by one still in the ground: " + player.m_21223_() + " of "
                                    + health + ", "
                                    + wave(level, data).stream().map(EmergeTests::state).toList()))
                    .m_177552_(() -> helper.m_246336_(
                            zombie.m_20089_() != Pose.EMERGING,
                            "Still in the ground at " + (level.m_46467_() - start)))
                    .m_177546_(1, () -> {
                        // Accepts 38 to 44 ticks from start, so a 40-tick emergence passes with a
                        // few ticks of tolerance on either side.
                        long took = level.m_46467_() - start;
                        helper.m_246336_(took >= 38L && took <= 44L,
                                "It took " + took + " ticks");
                        // standing also demands that the tag and goal are gone, so a mob that only
                        // changed pose fails here.
                        helper.m_246336_(standing(zombie),
                                "Not standing as before: " + state(zombie));
                    })
                    // Once up, it bites.
                    .m_177552_(() -> helper.m_246336_(
                            player.m_21223_() < health || !player.m_6084_(),
                            "Out of the ground, still no bite: " + player.m_21223_() + ", "
                                    + wave(level, data).stream().map(EmergeTests::state).toList()))
                    .m_177562_(() -> {
                        // The final step tears down the moon and the player that this test set up.
                        HordeTestKit.clearMoon(helper);
                        ZenroVelTests.leave(helper, player);
                    })
                    .m_177543_();
        });
    }

    /**
     * Planks are no ground: the wave stands up at once. A snow layer on
     * natural ground is ground, and a pack member put there digs out of it
     * unless it rides.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_196_emerge_planks", m_177042_ = 300)
    public static void noEmergingOutOfPlanks(GameTestHelper helper) {
        // No stoneFloor check here, since the spawn area is paved over at once.
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            // Planks under the whole 10..13 patch; the spawn box above them is 11..12.
            floor(helper, 10, 10, 13, 13, Blocks.f_50705_);
            BloodMoon.testSpawnBox = spots(helper, 11, 11, 12, 12);
            RaidTestKit.Ear player = HordeTestKit.ear(helper, 11, 4);

            BloodMoonData data = HordeTestKit.moon(helper, 1);
            data.nextWaveAt = level.m_46467_();
            // As in the grass test, a due wave is forced through one direct tick.
            BloodMoon.tick(level);

            helper.m_177425_().m_177546_(10, () -> {
                List<Mob> fresh = wave(level, data);
                helper.m_246336_(!fresh.isEmpty(), "No wave 1 (why: "
                        + BloodMoon.lastSpawnFailure + ")");
                // Emerge.started at zero shows that no emergence began at all, not only that any
                // emergence had already ended.
                helper.m_246336_(fresh.stream().allMatch(EmergeTests::standing)
                        && Emerge.started == 0,
                        "Out of the planks: " + fresh.stream().map(EmergeTests::state).toList()
                                + ", started " + Emerge.started);

                // Emerge.ground is asked about the spawn spot at y 2, one above the planks, the
                // same height a wave mob stands at.
                helper.m_246336_(!Emerge.ground(level, helper.m_177449_(new BlockPos(11, 2, 11))),
                        "Planks are natural ground");

                // Then a snow layer on natural ground.
                MoonWaveTests.beat(level, data);
                // The floor is swapped for f_50493_ before the snow goes down, so the snow lies on
                // natural ground, not on planks.
                floor(helper, 10, 10, 13, 13, Blocks.f_50493_);
                // The snow takes the spawn spot itself at y 2, not the floor below it.
                BlockPos snow = helper.m_177449_(new BlockPos(11, 2, 11));
                // One snow layer, with SnowLayerBlock.f_56581_ set to 1, placed into that spot.
                level.m_7731_(snow, Blocks.f_50125_.m_49966_()
                        .m_61124_(SnowLayerBlock.f_56581_, 1), 2);
                // The snow layer counts as ground and is itself the ground state.
                helper.m_246336_(Emerge.ground(level, snow)
                        && Emerge.groundState(level, snow).m_60713_(Blocks.f_50125_),
                        "The snow layer is no ground to dig out of: "
                                + Emerge.groundState(level, snow));

                // setup leaves testEmergePacks alone, so it is turned on here just before the pack
                // member spawns.
                SZConfig.testEmergePacks = true;
                // A fresh pack id from Packs.newId and the same two trailing flags that members
                // passes to its first member.
                Zombie snowy = PackSpawner.member(level, EntityType.f_20501_,
                        snow, Packs.newId(level.f_46441_), ModDays.day(level),
                        true, true);
                // A member that is riding (m_20159_) is accepted without emerging; any other
                // member must be emerging from the snow.
                helper.m_246336_(snowy != null && (snowy.m_20159_() || emerging(snowy)),
                        "Not out of the snow: "
                                + (snowy == null ? "none" : state(snowy)));
                // Removed at once so it does not outlive the test's cleanup.
                snowy.m_146870_();

                HordeTestKit.clearMoon(helper);
                ZenroVelTests.leave(helper, player);
            }).m_177543_();
        });
    }

    // ------------------------------------------------------------------
    // Front-line packs out of the ground
    // ------------------------------------------------------------------

    private static List<Zombie> members(GameTestHelper helper, int n) {
        // Every member shares the one pack id made here.
        ServerLevel level = helper.m_177100_();
        int id = Packs.newId(level.f_46441_);
        List<Zombie> out = new ArrayList<>();
        // Members are spaced two blocks apart along x at z 12. With n = 4 they stand at x 4, 6, 8
        // and 10; only i == 0 gets true for the first flag.
        for (int i = 0; i < n; i++) {
            Zombie z = PackSpawner.member(level, EntityType.f_20501_,
                    helper.m_177449_(new BlockPos(4 + 2 * i, 2, 12)), id,
                    ModDays.day(level), i == 0, true);
            // A null member fails with its index. It is still added, so the list always has n
            // entries.
            helper.m_246336_(z != null, "Member " + i + " not made");
            out.add(z);
        }
        return out;
    }

    /**
     * Pack members dig up out of the ground too and end up standing; with
     * emerge.packs off they stand from the start.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_196_emerge_pack", m_177042_ = 200)
    public static void packMembersEmerge(GameTestHelper helper) {
        // Riders and toggles are checked on the template's own floor, confirmed stone next.
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            stoneFloor(helper);
            SZConfig.testEmergePacks = true;
            // Checks the shipped defaults of both config values, independent of the test overrides
            // set here.
            helper.m_246336_(SZConfig.EMERGE_PACKS.getDefault()
                    && SZConfig.EMERGE_ENABLED.getDefault(),
                    "emerge's defaults are not on");

            // Four members on the stone floor at x 4 to 10, z 12.
            List<Zombie> pack = members(helper, 4);
            // Riders are left out.
            helper.m_246336_(pack.stream().filter(z -> !z.m_20159_())
                            .allMatch(EmergeTests::emerging),
                    "A pack member standing: "
                            + pack.stream().map(EmergeTests::state).toList());
            // The chained steps first wait until every member, riders included, passes standing.
            // Only then is the toggle turned off for a second batch.
            helper.m_177425_()
                    .m_177552_(() -> helper.m_246336_(
                            pack.stream().allMatch(EmergeTests::standing),
                            "Still in the ground: " + pack.stream().map(EmergeTests::state).toList()))
                    // And the toggle is what gates it.
                    .m_177562_(() -> {
                        // The first pack is removed before the second is made at the same four
                        // positions.
                        pack.forEach(Entity::m_146870_);
                        SZConfig.testEmergePacks = false;
                        // testEmergePacks is off from here on, so these four must stand the moment
                        // they appear.
                        List<Zombie> again = members(helper, 4);
                        helper.m_246336_(again.stream().allMatch(EmergeTests::standing),
                                "emerge.packs false, still out of the ground: "
                                        + again.stream().map(EmergeTests::state).toList());
                        // Removes the second batch; this test leaves no moon or player to clear.
                        again.forEach(Entity::m_146870_);
                    })
                    .m_177543_();
        });
    }

    // ------------------------------------------------------------------
    // The trickle
    // ------------------------------------------------------------------

    /**
     * After the last wave retreats, the trickle comes up out of the ground
     * as well.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_196_emerge_trickle", m_177042_ = 400)
    public static void trickleEmergesToo(GameTestHelper helper) {
        // The trickle and spawn overrides come after setup so they are not overwritten;
        // testSpawnMax drops from setup's 7.0 to 6.0.
        setup(helper);
        SZConfig.testTrickle = -1;
        SZConfig.testTrickleTicks = 20;
        BloodMoon.testSpawnMax = 6.0;
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            stoneFloor(helper);
            // The listening player stands in the middle of the stone floor at (7, 7).
            RaidTestKit.Ear player = HordeTestKit.ear(helper, 7, 7);

            BloodMoonData data = HordeTestKit.moon(helper, 1);
            // MoonWaveTests.due with 5, then one tick, must leave data.lastWave at 6.
            MoonWaveTests.due(level, data, 5);
            BloodMoon.tick(level);
            helper.m_246336_(data.lastWave == 6, "No last wave: wave " + data.wave
                    + " (why: " + BloodMoon.lastSpawnFailure + ")");

            // One beat and one tick must start the retreat and leave no wave mob near the player.
            // The later trickle can then be told apart from the wave.
            helper.m_177425_().m_177546_(10, () -> {
                MoonWaveTests.beat(level, data);
                BloodMoon.tick(level);
                helper.m_246336_(data.retreat, "No retreat: wave mobs "
                        + data.waveMobs.size() + " of " + data.waveSize);
                helper.m_246336_(MoonWaveTests.mobsOf(level, data, player).isEmpty(),
                        "Some of the wave left");
            })
                    .m_177552_(() -> helper.m_246336_(
                            !MoonWaveTests.mobsOf(level, data, player).isEmpty(),
                            "No trickle yet (why: " + BloodMoon.lastSpawnFailure + ")"))
                    .m_177562_(() -> {
                        // Every newcomer must be emerging and absent from data.waveMobs, which
                        // proves it is trickle and not a wave mob left behind.
                        List<Mob> came = MoonWaveTests.mobsOf(level, data, player);
                        helper.m_246336_(came.stream().allMatch(m -> emerging(m)
                                        && !data.waveMobs.contains(m.m_20148_())),
                                "The trickle does not dig out: "
                                        + came.stream().map(EmergeTests::state).toList());

                        // Cleanup runs only after the trickle check has passed.
                        HordeTestKit.clearMoon(helper);
                        ZenroVelTests.leave(helper, player);
                    })
                    .m_177543_();
        });
    }

    // ------------------------------------------------------------------
    // The mutant
    // ------------------------------------------------------------------

    /**
     * The blood moon mutant emerges for 60 ticks, dealing no blow and no
     * special meanwhile while his boss bar is already shown, then fights.
     * On planks, from an egg or from the command he stands from the start.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_196_emerge_mutant", m_177042_ = 600)
    public static void mutantBigEmergence(GameTestHelper helper) {
        setup(helper);
        // The mutant toggle is switched on after setup.
        SZConfig.testMutant = true;
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            stoneFloor(helper);
            // A 4 by 3 spawn box over x 6..9 and z 11..13 on the stone floor.
            BloodMoon.testSpawnBox = spots(helper, 6, 11, 9, 13);
            ServerPlayer player = HordeTestKit.player(helper, new Vec3(7.5, 2.0, 4.5), true);

            // Moon on day 3; its data.moonDay is passed on to every spawnMutant call below.
            BloodMoonData data = HordeTestKit.moon(helper, 3);
            // The mutant is spawned for this player through the blood moon path, the same path
            // whose emergence is under test.
            MutantZombie mutant = BloodMoon.spawnMutant(level, player, data.moonDay, 1);
            helper.m_246336_(mutant != null, "No mutant (why: "
                    + BloodMoon.lastSpawnFailure + ")");
            // The remaining emergence time must be exactly 60 ticks, against 40 for a wave zombie.
            helper.m_246336_(mutant.act() == MutantZombie.Act.EMERGE
                            && emerging(mutant)
                            && mutant.getPersistentData().m_128454_("SzEmergeUntil")
                                    - level.m_46467_() == 60L,
                    "Not his big emergence: act " + mutant.act() + ", " + state(mutant));

            // The player right in front of him.
            Vec3 front = Vec3.m_82498_(0.0F, mutant.m_146908_()).m_82490_(2.6);
            // The player is put 2.6 blocks out along the mutant's yaw, so it stands right in front
            // of him while he is still in the ground.
            player.m_6021_(mutant.m_20185_() + front.f_82479_, mutant.m_20186_(), mutant.m_20189_() + front.f_82481_);
            // Baseline health for the no-blow and later must-fight checks.
            float health = player.m_21223_();
            long start = level.m_46467_();
            // These checks, given 55, come before his 60-tick emergence ends. The act must stay
            // EMERGE, health must not change and the static slam, charge and rock counters must
            // stay at zero. The boss bar check allows a grace of under 2 ticks after start.
            helper.m_177425_().m_177559_(55, () -> {
                helper.m_246336_(mutant.act() == MutantZombie.Act.EMERGE
                                && mutant.m_20089_() == Pose.EMERGING,
                        "His emergence cut short at " + (level.m_46467_() - start) + ": act "
                                + mutant.act() + ", " + state(mutant));
                helper.m_246336_(player.m_21223_() == health
                                && MutantSlamGoal.slams == 0
                                && MutantChargeGoal.charges == 0
                                && MutantRock.thrown == 0,
                        "A blow or a special in the ground: health " + player.m_21223_()
                                + ", slams " + MutantSlamGoal.slams + ", charges "
                                + MutantChargeGoal.charges + ", rocks " + MutantRock.thrown);
                // The boss bar shows while he digs out.
                helper.m_246336_(level.m_46467_() - start < 2L
                                || mutant.bar().m_8324_().contains(player),
                        "No boss bar while he digs out");
            })
                    .m_177562_(() -> helper.m_246336_(
                            EmergeGoal.starts == 1 && EmergeGoal.roars == 1,
                            "The Warden's start " + EmergeGoal.starts + ", the roar at 50: "
                                    + EmergeGoal.roars))
                    .m_177552_(() -> helper.m_246336_(
                            mutant.act() != MutantZombie.Act.EMERGE,
                            "Still in the ground at " + (level.m_46467_() - start)))
                    .m_177546_(1, () -> {
                        // Accepts 58 to 64 ticks for a 60-tick emergence. He must also pass
                        // standing and be back in Act.IDLE.
                        long took = level.m_46467_() - start;
                        helper.m_246336_(took >= 58L && took <= 64L
                                        && standing(mutant) && mutant.act() == MutantZombie.Act.IDLE,
                                "Out after " + took + ": act " + mutant.act() + ", " + state(mutant));
                    })
                    .m_177552_(() -> helper.m_246336_(
                            player.m_21223_() < health || !player.m_6084_(),
                            "Out of the ground, he does not fight: act "
                                    + mutant.act() + ", target " + mutant.m_5448_()))
                    .m_177562_(() -> {
                        // The first mutant is removed before the planks test so it cannot
                        // interfere with it.
                        mutant.m_146870_();
                        // On planks he stands up at once.
                        floor(helper, 5, 10, 10, 14, Blocks.f_50705_);
                        // A second player, made with false in place of true and placed at z 3.5,
                        // for the remaining spawns.
                        ServerPlayer far = HordeTestKit.player(helper, new Vec3(7.5, 2.0, 3.5), false);
                        // The planks laid just before cover x 5..10 and z 10..14, around the whole
                        // 6..9 by 11..13 spawn box.
                        MutantZombie planked = BloodMoon.spawnMutant(level, far, data.moonDay, 1);
                        helper.m_246336_(planked != null, "No mutant on the planks (why: "
                                + BloodMoon.lastSpawnFailure + ")");
                        // On planks he must neither be in Act.EMERGE nor show any emergence trace.
                        helper.m_246336_(planked.act() != MutantZombie.Act.EMERGE
                                        && standing(planked),
                                "Out of the planks: " + state(planked));
                        planked.m_146870_();

                        // A mutant from an egg stands from the start.
                        MutantZombie egg = HordeTestKit.mutant(helper, 3, 4, false);
                        // A mutant from HordeTestKit.mutant must be standing and idle as soon as
                        // it exists.
                        helper.m_246336_(standing(egg) && egg.act() == MutantZombie.Act.IDLE,
                                "An egg's mutant emerges: " + state(egg));
                        egg.m_146870_();

                        // So does one brought by the command.
                        MutantZombie command = MutantArrival.command(level, far);
                        // MutantArrival.command may return null, and null passes; only a mutant it
                        // actually brings must stand idle.
                        helper.m_246336_(command == null || (standing(command)
                                        && command.act() == MutantZombie.Act.IDLE),
                                "The command's mutant emerges: "
                                        + (command == null ? "-" : state(command)));
                        if (command != null) {
                            command.m_146870_();
                        }

                        // Both players are removed, the first player and the one added for the
                        // planks test.
                        HordeTestKit.clearMoon(helper);
                        ZenroVelTests.leave(helper, player);
                        ZenroVelTests.leave(helper, far);
                    })
                    .m_177543_();
        });
    }

    /**
     * With emerge.enabled off, wave, packs and mutant all stand from the
     * start and no emergence is started.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_196_emerge_off", m_177042_ = 300)
    public static void emergeOffIsOneNineFive(GameTestHelper helper) {
        // setup turned emerge on; turning it off here, while packs and mutant stay on, shows the
        // master toggle alone decides.
        setup(helper);
        SZConfig.testEmerge = false;
        SZConfig.testEmergePacks = true;
        SZConfig.testMutant = true;
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            stoneFloor(helper);
            BloodMoon.testSpawnBox = spots(helper, 6, 11, 9, 13);
            RaidTestKit.Ear player = HordeTestKit.ear(helper, 7, 4);

            // Moon on day 3, so the same moon also yields the mutant below.
            BloodMoonData data = HordeTestKit.moon(helper, 3);
            // A wave forced due now and spawned through one direct tick, as in the grass test.
            data.nextWaveAt = level.m_46467_();
            BloodMoon.tick(level);

            // One step holds all checks, after the wave has had time to act.
            helper.m_177425_().m_177546_(10, () -> {
                List<Mob> fresh = wave(level, data);
                // The wave must be non-empty, so an empty list cannot pass the standing check
                // vacuously.
                helper.m_246336_(!fresh.isEmpty() && fresh.stream().allMatch(EmergeTests::standing),
                        "emerge.enabled false, a wave out of the ground: "
                                + fresh.stream().map(EmergeTests::state).toList()
                                + " (why: " + BloodMoon.lastSpawnFailure + ")");

                // Packs stand too, though emerge.packs is on.
                MoonWaveTests.beat(level, data);
                // Three members at x 4, 6 and 8 along z 12.
                List<Zombie> pack = members(helper, 3);
                helper.m_246336_(pack.stream().allMatch(EmergeTests::standing),
                        "A pack out of the ground: "
                                + pack.stream().map(EmergeTests::state).toList());
                pack.forEach(Entity::m_146870_);

                // And the mutant.
                MutantZombie mutant = BloodMoon.spawnMutant(level, player, data.moonDay, 1);
                // The mutant must be idle and standing; when none spawns, the message carries
                // lastSpawnFailure.
                helper.m_246336_(mutant != null && mutant.act() == MutantZombie.Act.IDLE
                                && standing(mutant),
                        "The mutant: "
                                + (mutant == null ? "none (" + BloodMoon.lastSpawnFailure + ")"
                                        : mutant.act() + ", " + state(mutant)));
                // Removed before the counter check and cleanup.
                mutant.m_146870_();
                // A zero Emerge.started covers the wave, the pack and the mutant together: not one
                // emergence began.
                helper.m_246336_(Emerge.started == 0,
                        "Emergences started: " + Emerge.started);

                HordeTestKit.clearMoon(helper);
                ZenroVelTests.leave(helper, player);
            }).m_177543_();
        });
    }
}
