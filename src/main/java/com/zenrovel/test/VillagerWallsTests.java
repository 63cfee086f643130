/*
 * Game tests that check how villagers on a player's base are kept inside its walls. Each test runs
 * setup and then, once the structure is loaded, builds a walled yard through yard, places extra
 * blocks, and spawns villagers two ticks later before calling VillagerWalls.learn. It waits until
 * known passes and then asserts on walk targets, paths, positions and the counters that
 * VillagerWalls, BaseInside and WayHome expose. The tests steer behaviour through static test
 * fields on SZConfig and BaseInside, so yard sets them before anything is spawned and some tests
 * change them again mid-run.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.command.DefenceCommands;
import com.zenrovel.defence.VillagerWalls;
import com.zenrovel.merc.BaseInside;
import com.zenrovel.merc.WayHome;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.schedule.Activity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests of villagers keeping to their base's walls.
 *
 * @see MercTestKit
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class VillagerWallsTests {
    /**
     * Structure name that every test's annotation below passes as its first attribute, so all
     * tests run in the same arena.
     */
    private static final String ARENA = "arena";
    /** The fill bound these tests use. */
    private static final double BOUND = 9.5;

    /**
     * Each test calls this first, before whenLoaded, so the shared ZenroVelTests setup runs ahead
     * of any config change made by yard.
     */
    static void setup(GameTestHelper helper) {
        ZenroVelTests.setup(helper);
    }

    /**
     * Every other defence off and the villager keys on; a player at the base, a walled yard with a
     * door on its east side, opened when asked.
     */
    private static BlockPos yard(GameTestHelper h, long time, boolean open) {
        // Sets the base up with the given time: most tests pass 1000, the return-home test 3000,
        // and the campfire test 13000 for its night.
        MastersTestKit.on197(h, time);
        // Turns off the other defences and the six named villager job behaviours, so a dropped or
        // kept walk can only come from the wall logic being tested.
        SZConfig.testDefenceOff.addAll(SZConfig.DEFENCE_197);
        SZConfig.testDefenceOff.addAll(List.of("farmerFeeds", "weaponsmithFights", "clericHeals",
                "cartographerMap", "librarianWarns", "toolsmithLoads"));
        // Both villager keys start on; villagerKeysOffAndNoWalls turns them off straight after
        // this call to test the off case.
        SZConfig.testVillagersInside = true;
        SZConfig.testVillagerFooting = true;
        BaseInside.testBound = BOUND;
        MercTestKit.owner(h, 3, 7, 4, 7);
        // Wall and door are built before the returned base position is computed, so learn later
        // sees a closed ring with one gap at relative x 9, z 7.
        FortTestKit.wall(h, 9, 9, 1, 14, 5);
        BlockPos door = FortTestKit.door(h, 9, 7, Direction.EAST, DoorHingeSide.LEFT);
        // The door is opened through the block's own method with the level and its current state,
        // so a walk toward relative x 13 has a real gap to take.
        if (open) {
            BlockState s = h.m_177100_().m_8055_(door);
            ((DoorBlock) s.m_60734_())
                    .m_153165_(null, h.m_177100_(), s, door, true);
        }
        // Returns the base's position for relative (4, 7); every later ours, known and inside call
        // keys on this value.
        return MastersTestKit.at(h, 4, 7);
    }

    /**
     * Spawns a villager at relative coordinates, sets the given profession at level 1 on his data
     * and rebuilds his brain for the level. A null bed leaves him with no home memory, which is
     * how the hut test makes its bedless passer-by.
     */
    private static Villager resident(GameTestHelper h, double x, int y, double z,
                                     VillagerProfession profession, @Nullable BlockPos bed) {
        Villager v = h.m_177173_(EntityType.f_20492_, new Vec3(x, y, z));
        v.m_21530_();
        v.m_34375_(v.m_7141_().m_35565_(profession).m_35561_(1));
        v.m_35483_(h.m_177100_());
        if (bed != null) {
            ServerLevel level = h.m_177100_();
            // Stores the bed as his home memory and then claims the place of interest at exactly
            // that position in the level's manager, so the bed is both remembered and taken.
            v.m_6274_().m_21879_(MemoryModuleType.f_26359_,
                    GlobalPos.m_122643_(level.m_46472_(), bed));
            level.m_8904_().m_217946_(t -> t.m_203565_(PoiTypes.f_218060_), (t, p) -> p.equals(bed),
                    bed, 1);
        }
        return v;
    }

    private static BlockPos abs(GameTestHelper h, int x, int y, int z) {
        // Converts a relative position to an absolute one; the VillagerWalls and BaseInside calls
        // take absolute positions.
        return h.m_177449_(new BlockPos(x, y, z));
    }

    private static String at(GameTestHelper h, @Nullable BlockPos pos) {
        // Formats a position relative to the test for failure messages, or "none" when there is no
        // position, such as when he has no walk target.
        return pos == null ? "none" : h.m_177452_(pos).m_123344_();
    }

    private static Vec3 rel(GameTestHelper h, Villager v) {
        // Relative position of the villager, used only in failure messages.
        return h.m_247203_(v.m_20182_());
    }

    /** The base's inside must be known. */
    private static void known(GameTestHelper h, BlockPos base) {
        // Fails with the build count, the building state and BaseInside.testWhy, so a timed-out
        // wait shows why the inside was not learned.
        h.m_246336_(BaseInside.known(h.m_177100_(), base), "The base's inside is not known yet"
                + " (builds " + BaseInside.testBuilds + ", building "
                + BaseInside.building(h.m_177100_(), base) + ", why: " + BaseInside.testWhy + ")");
    }

    private static boolean ours(GameTestHelper h, BlockPos base, BlockPos at) {
        // Whether an absolute position is the base's own ground, as BaseInside judges it for this
        // base.
        return BaseInside.ours(h.m_177100_(), base, at);
    }

    /** The place his walk takes him. */
    @Nullable
    private static BlockPos target(Villager v) {
        // Reads his walk target memory and maps it to a block position; with no walk target it
        // gives null, which callers treat as staying on the base.
        return v.m_6274_().m_21952_(MemoryModuleType.f_26370_)
                .map(t -> t.m_26420_().m_6675_()).orElse(null);
    }

    private static void walkTo(Villager v, BlockPos to, float speed) {
        // Sets his walk target memory with a close-enough distance of 0; the farmer walks in
        // stuckOutsideComesHomeToBed use 1 instead.
        v.m_6274_().m_21879_(MemoryModuleType.f_26370_,
                new WalkTarget(to, speed, 0));
    }

    /**
     * Whether he is in lava, burning, or standing on or in magma.
     */
    private static boolean hurtByHeat(GameTestHelper h, Villager v) {
        // Because && binds tighter than ||, the third term counts magma below only while he is on
        // the ground, and the last term counts magma at his own block.
        return v.m_20077_()
                || v.m_20094_() > 0
                || v.m_20096_()
                && h.m_177100_().m_8055_(v.m_20183_().m_7495_()).m_60713_(Blocks.f_50450_)
                || h.m_177100_().m_8055_(v.m_20183_()).m_60713_(Blocks.f_50450_);
    }

    /**
     * The first node of his path from the next one on that is fire or lava; fire danger counts
     * only off his own walk.
     */
    @Nullable
    private static Node hotNode(Villager v) {
        // Reads his navigation's current path; with no path there is nothing to check and the
        // result is null.
        Path path = v.m_21573_().m_26570_();
        if (path == null) {
            return null;
        }
        // Fire danger counts only when VillagerWalls does not mark his walk as his own, matching
        // the malus rule asserted in noLavaNoMagmaForBaseVillagers.
        boolean own = VillagerWalls.ownWalk(v);
        // Starts at his next node index but at least 1, so the start node and nodes already passed
        // are skipped; a fresh path with next index 0 is checked from node 1.
        for (int i = Math.max(1, path.m_77399_()); i < path.m_77398_(); i++) {
            Node n = path.m_77375_(i);
            if (n.f_77282_ == BlockPathTypes.DAMAGE_FIRE
                    || !own && n.f_77282_ == BlockPathTypes.DANGER_FIRE
                    || n.f_77282_ == BlockPathTypes.LAVA) {
                return n;
            }
        }
        return null;
    }

    /**
     * Without a merc on the base the villagers still learn its inside, are watched, and the
     * defence report counts them.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1996_villa_learn", m_177042_ = 300)
    public static void villagersLearnTheInsideWithoutMercs(GameTestHelper h) {
        // learn runs inside the same step that spawns both villagers, so both are present when the
        // base is learned.
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            BlockPos base = yard(h, 1000L, false);
            // Held in an array so the lambdas below can read it; ownerOf throws at once if no
            // player stands within two blocks of the base.
            ServerPlayer[] owner = {ownerOf(h, base)};
            BlockPos bedA = MercTestKit.bed(h, 2, 11);
            BlockPos bedB = MercTestKit.bed(h, 6, 11);
            ServerLevel level = h.m_177100_();
            Villager[] v = {null, null};
            h.m_177425_().m_177546_(2, () -> {
                v[0] = resident(h, 3.5, 2, 4.5, VillagerProfession.f_35585_, bedA);
                v[1] = resident(h, 6.5, 2, 4.5, VillagerProfession.f_35585_, bedB);
                VillagerWalls.learn(level, base);
            }).m_177552_(() -> known(h, base)).m_177562_(() -> {
                // With the door closed, (5, 2, 7) inside the yard must be the base's ground and
                // (12, 2, 7) past the door must not be.
                h.m_246336_(ours(h, base, abs(h, 5, 2, 7)),
                        "The yard by the beds is not the base's own ground");
                h.m_246336_(!ours(h, base, abs(h, 12, 2, 7)),
                        "The yard past the door counts as the base's own ground");
                h.m_246336_(BaseInside.inside(level, base, bedA) && BaseInside.inside(level, base, bedB),
                        "A bed is not inside");
                // Both must be watched and the base's watched count must be exactly 2, so no
                // villager is counted twice.
                h.m_246336_(VillagerWalls.watched(v[0]) && VillagerWalls.watched(v[1])
                        && VillagerWalls.watchedAt(base) == 2,
                        "Not both villagers are watched: " + VillagerWalls.watchedAt(base));
                // Builds the defence report lines for the owner using the server's command source,
                // the same lines the command would send.
                List<Component> lines = DefenceCommands.lines(
                        level.m_7654_().m_129893_(), owner[0]);
                // Searches the report recursively for the walls line; its first two arguments must
                // read 2 and 0, and String.valueOf lets numbers and strings compare alike.
                TranslatableContents walls = find(lines, "zenrovel.cmd.defence.walls");
                h.m_246336_(walls != null
                                && "2".equals(String.valueOf(walls.m_237523_()[0]))
                                && "0".equals(String.valueOf(walls.m_237523_()[1])),
                        "The defence report's walls line: "
                                + (walls == null ? "none" : String.valueOf(walls.m_237523_()[0])
                                + ", " + walls.m_237523_()[1]));
            }).m_177543_();
        });
    }

    /**
     * His walk past the open door is dropped and his wandering stays on the base's ground.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1996_villa_wander", m_177042_ = 900)
    public static void wanderStaysInside(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            // The door is open here, so the dropped walk proves the walls logic acts even with a
            // gap in the wall.
            BlockPos base = yard(h, 1000L, true); //door open
            BlockPos bed = MercTestKit.bed(h, 2, 11);
            ServerLevel level = h.m_177100_();
            Villager[] v = {null};
            // Four blocks east of the door, outside the wall.
            BlockPos out = abs(h, 13, 2, 7); //past the door
            h.m_177425_().m_177546_(2, () -> {
                v[0] = resident(h, 5.5, 2, 7.5, VillagerProfession.f_35585_, bed);
                // His walk out is set only after known passes, so a drop cannot be missed because
                // the inside was still unknown.
                VillagerWalls.learn(level, base);
            }).m_177552_(() -> known(h, base)).m_177562_(() -> walkTo(v[0], out, 0.5f))
                    .m_177546_(10, () -> h.m_246336_(
                            !out.equals(target(v[0])) && VillagerWalls.dropped(v[0]) >= 1,
                            "His walk past the open door was not dropped: target "
                                    + at(h, target(v[0])) + ", dropped " + VillagerWalls.dropped(v[0])))
                    .m_177559_(600, () -> {
                        // Checks that later walk targets, when present, are on the base's ground,
                        // so wandering picked after the drop also stays inside.
                        BlockPos to = target(v[0]);
                        h.m_246336_(to == null || ours(h, base, to),
                                "A walk target off the base's ground: " + at(h, to));
                        // Also checks his own block, so a target that keeps inside while he stands
                        // outside still fails.
                        h.m_246336_(ours(h, base, v[0].m_20183_()),
                                "He wandered off the base's ground: at " + rel(h, v[0]));
                    })
                    .m_177543_();
        });
    }

    /**
     * He panics at a zombie and his flight stays on the base's ground.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1996_villa_panic", m_177042_ = 500)
    public static void panicFlightStaysInside(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            // The door is open, so the open gap is the way a flight could leave the base.
            BlockPos base = yard(h, 1000L, true);
            BlockPos bed = MercTestKit.bed(h, 6, 11);
            ServerLevel level = h.m_177100_();
            Villager[] v = {null};
            Zombie[] z = {null};
            // One-element arrays let the sequence lambdas keep updating these values between
            // steps.
            double[] start = {0.0};
            double[] best = {0.0};
            boolean[] panicked = {false};
            h.m_177425_().m_177546_(2, () -> {
                v[0] = resident(h, 5.5, 2, 5.5, VillagerProfession.f_35585_, bed);
                VillagerWalls.learn(level, base);
            }).m_177552_(() -> known(h, base)).m_177562_(() -> {
                // The zombie is placed at relative (3, 4) through FortTestKit.still; his distance
                // to it right then is the baseline.
                z[0] = FortTestKit.still(h, EntityType.f_20501_, 3, 4, 20.0F);
                start[0] = v[0].m_20270_(z[0]);
                best[0] = start[0];
            }).m_177559_(200, () -> {
                // The OR keeps the flag true once the panic activity was seen on any check, even
                // after he calms down.
                panicked[0] |= v[0].m_6274_().m_21954_(Activity.f_37984_);
                // Keeps the farthest distance reached; with a start of 2.5 he must reach 6.5 for
                // the final check to pass.
                best[0] = Math.max(best[0], v[0].m_20270_(z[0]));
                h.m_246336_(ours(h, base, v[0].m_20183_()),
                        "He fled off the base's ground: at " + rel(h, v[0]));
                BlockPos to = target(v[0]);
                h.m_246336_(to == null || ours(h, base, to),
                        "A flight target off the base's ground: " + at(h, to));
            }).m_177562_(() -> {
                h.m_246336_(panicked[0], "He never panicked at the zombie");
                // Requires a gain of four blocks, so staying put inside the walls does not count
                // as fleeing.
                h.m_246336_(best[0] >= start[0] + 4, "He got no farther than "
                        + best[0] + " from the zombie (from " + start[0] + ")");
            }).m_177543_();
        });
    }

    /**
     * His walk across the yard never steps on the magma nor into the lava, and he is not hurt.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1996_villa_heat", m_177042_ = 500)
    public static void noLavaNoMagmaForBaseVillagers(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            // Door closed, so the magma and lava are inside the yard and the walk must find a way
            // around them.
            BlockPos base = yard(h, 1000L, false);
            BlockPos bed = MercTestKit.bed(h, 1, 12);
            //a strip of magma across the yard, lava beside it
            for (int x = 5; x <= 6; x++)
                for (int z = 3; z <= 11; z++) h.m_177245_(new BlockPos(x, 1, z), Blocks.f_50450_);
            // Lava beside the magma at x 7, z 6 to 8, also at the floor's level.
            for (int z = 6; z <= 8; z++) h.m_177245_(new BlockPos(7, 1, z), Blocks.f_49991_);
            ServerLevel level = h.m_177100_();
            Villager[] v = {null};
            Vec3[] from = {null};
            h.m_177425_().m_177546_(2, () -> {
                v[0] = resident(h, 3.5, 2, 7.5, VillagerProfession.f_35585_, bed);
                VillagerWalls.learn(level, base);
            }).m_177552_(() -> known(h, base)).m_177562_(() -> {
                //fire damage is closed to him; fire danger too unless he is on his own walk
                h.m_246336_(v[0].m_21439_(BlockPathTypes.DAMAGE_FIRE) < 0
                                && (v[0].m_21439_(BlockPathTypes.DANGER_FIRE) < 0
                                || VillagerWalls.ownWalk(v[0])),
                        "His fire maluses are not -1 (on his own walk: "
                                + VillagerWalls.ownWalk(v[0]) + ")");
                // Starting position, compared at the end to prove he actually moved.
                from[0] = v[0].m_20182_();
                // The target (8, 2, 10) lies across the heat strip from his start at x 3.5.
                walkTo(v[0], abs(h, 8, 2, 10), 0.5f);
            }).m_177559_(300, () -> {
                h.m_246336_(!hurtByHeat(h, v[0]), "He stepped on magma or into the lava: at "
                        + rel(h, v[0]));
                // Fails on the first fire or lava node ahead on his path, printing its relative
                // position and type.
                Node hot = hotNode(v[0]);
                h.m_246336_(hot == null, "His path goes on or beside magma or lava: "
                        + (hot == null ? "" : h.m_177452_(hot.m_77288_()) + " " + hot.f_77282_));
                // Health at its maximum proves that neither magma nor lava reached him.
                h.m_246336_(v[0].m_21223_() >= v[0].m_21233_(), "He got hurt: " + v[0].m_21223_());
            }).m_177562_(() -> h.m_246336_(
                    v[0].m_20182_().m_82554_(from[0]) >= 2.0, "He never walked: at " + rel(h, v[0])))
                    .m_177543_();
        });
    }

    /**
     * On the wall's top, his walk down to the ground outside is dropped and his path never drops
     * more than three blocks at a step.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1996_villa_drop", m_177042_ = 400)
    public static void noDropOffTheWall(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            // Door closed, so the only way out is down off the wall.
            BlockPos base = yard(h, 1000L, false);
            BlockPos bed = MercTestKit.bed(h, 2, 11);
            ServerLevel level = h.m_177100_();
            Villager[] v = {null};
            // Ground outside, three blocks east of the wall.
            BlockPos below = abs(h, 12, 2, 4); //the ground outside below the wall
            h.m_177425_().m_177546_(2, () -> {
                //on the wall's top
                v[0] = resident(h, 9.5, 6, 4.5, VillagerProfession.f_35585_, bed);
                VillagerWalls.learn(level, base);
            }).m_177552_(() -> known(h, base)).m_177562_(() -> {
                // The wall's top must itself be the base's ground, or the walk off it would be
                // judged from outside.
                h.m_246336_(ours(h, base, v[0].m_20183_()), "The wall's top is not the base's"
                        + " own ground: " + rel(h, v[0]));
                walkTo(v[0], below, 0.5f);
            }).m_177546_(10, () -> h.m_246336_(
                    !below.equals(target(v[0])) && VillagerWalls.dropped(v[0]) >= 1,
                    "His walk down off the wall was not dropped: target "
                            + at(h, target(v[0])) + ", dropped " + VillagerWalls.dropped(v[0])))
                    .m_177559_(200, () -> {
                        //no step of his path drops more than three blocks
                        Path path = v[0].m_21573_().m_26570_();
                        if (path != null) {
                            // Compares each node's y to the one before; a step from y 6 to y 2 is
                            // a drop of 4 and fails, 6 to 3 passes.
                            for (int i = 1; i < path.m_77398_(); i++) {
                                h.m_246336_(path.m_77375_(i - 1).f_77272_
                                                - path.m_77375_(i).f_77272_ <= 3,
                                        "His path drops " + (path.m_77375_(i - 1).f_77272_
                                        - path.m_77375_(i).f_77272_) + " at "
                                        + h.m_177452_(path.m_77375_(i).m_77288_()));
                            }
                        }
                        // If no walk target is left, this passes; any target must be on the base's
                        // ground.
                        BlockPos to = target(v[0]);
                        h.m_246336_(to == null || ours(h, base, to),
                                "A walk target off the base's ground: " + at(h, to));
                    })
                    .m_177543_();
        });
    }

    /**
     * A villager penned outside is put back by his bed; the farmer's walks to his composter and
     * field outside are kept and he is not put back.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1996_villa_home", m_177042_ = 500)
    public static void stuckOutsideComesHomeToBed(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            // Time 3000 with the door open, and return ticks lowered to 40 so the penned villager
            // is put back within the test's time.
            BlockPos base = yard(h, 3000L, true);
            SZConfig.testVillagerReturnTicks = 40;
            BlockPos bedP = MercTestKit.bed(h, 2, 11);
            BlockPos bedF = MercTestKit.bed(h, 6, 11);
            ServerLevel level = h.m_177100_();
            //a closed fence pen outside, its gate on the south side
            int[][] ring = {{11, 2}, {12, 2}, {13, 2}, {11, 3}, {13, 3}, {11, 4}, {13, 4}};
            // Placed fences have their default state; the loop below joins them.
            for (int[] c : ring) h.m_177245_(new BlockPos(c[0], 2, c[1]), Blocks.f_50132_);
            // The gate is placed facing south in its default state.
            h.m_177252_(new BlockPos(12, 2, 4), Blocks.f_50192_.m_49966_()
                    .m_61124_(FenceGateBlock.f_54117_, Direction.SOUTH));
            //the fences joined to their neighbours
            for (int[] c : ring) {
                // Recomputes each fence from its neighbours' shapes and sets it with flag 3, so
                // the posts join into a closed pen.
                BlockPos at = abs(h, c[0], 2, c[1]);
                level.m_7731_(at, Block
                        .m_49931_(Blocks.f_50132_.m_49966_(), level, at), 3);
            }
            //the farmer's composter, outside the walls
            h.m_177245_(new BlockPos(12, 2, 11), Blocks.f_50715_);
            BlockPos composter = abs(h, 12, 2, 11);
            Villager[] penned = {null};
            Villager[] farmer = {null};
            h.m_177425_().m_177546_(2, () -> {
                // Spawned inside the pen, at its middle cell.
                penned[0] = resident(h, 12.5, 2, 3.5, VillagerProfession.f_35585_, bedP);
                //the job site set by hand
                farmer[0] = resident(h, 12.5, 2, 8.5, VillagerProfession.f_35590_, bedF);
                // His job site memory and the claimed place of interest at the composter are both
                // set here, since no work search picks it.
                farmer[0].m_6274_().m_21879_(MemoryModuleType.f_26360_,
                        GlobalPos.m_122643_(level.m_46472_(), composter));
                level.m_8904_().m_217946_(t -> t.m_203565_(PoiTypes.f_218051_),
                        (t, p) -> p.equals(composter), composter, 1);
                VillagerWalls.learn(level, base);
            }).m_177552_(() -> known(h, base)).m_177562_(() -> {
                // Both must be off the base's ground first, or the later kept and put-back counts
                // would prove nothing.
                h.m_246336_(!ours(h, base, penned[0].m_20183_())
                                && !ours(h, base, farmer[0].m_20183_()),
                        "The pen or the composter counts as the base's own ground");
                //his walk to his composter must be kept
                farmer[0].m_6274_().m_21879_(MemoryModuleType.f_26370_,
                        new WalkTarget(composter, 0.5f, 1));
            }).m_177546_(2, () -> h.m_246336_(
                    VillagerWalls.kept(farmer[0]) >= 1 && VillagerWalls.dropped(farmer[0]) == 0,
                    "The farmer's walk to his composter was not kept: kept "
                            + VillagerWalls.kept(farmer[0]) + ", dropped "
                            + VillagerWalls.dropped(farmer[0]) + " ("
                            + VillagerWalls.testWhy + "); the composter's place of interest "
                            + level.m_8904_().m_27177_(composter)
                            .flatMap(t -> t.m_203543_()).map(k -> k.m_135782_().toString())
                            .orElse("none") + ", his job site "
                            + farmer[0].m_6274_().m_21952_(MemoryModuleType.f_26360_)
                            + ", his trade " + farmer[0].m_7141_().m_35571_()))
                    .m_177562_(() -> {
                        //then a walk to his field
                        farmer[0].m_6274_().m_21879_(MemoryModuleType.f_26370_,
                                new WalkTarget(abs(h, 12, 2, 6), 0.5f, 1));
                    })
                    .m_177546_(2, () -> {
                        // Kept must have risen to at least 2, one for the composter and one for
                        // the field, still with nothing dropped.
                        h.m_246336_(VillagerWalls.kept(farmer[0]) >= 2
                                        && VillagerWalls.dropped(farmer[0]) == 0,
                                "The farmer's walk to his field was not kept: kept "
                                        + VillagerWalls.kept(farmer[0]) + ", dropped "
                                        + VillagerWalls.dropped(farmer[0]) + " ("
                                        + VillagerWalls.testWhy + ")");
                        //and back to his composter
                        farmer[0].m_6274_().m_21879_(MemoryModuleType.f_26370_,
                                new WalkTarget(composter, 0.5f, 1));
                    })
                    .m_177552_(() -> h.m_246336_(
                            penned[0].m_20238_(Vec3.m_82539_(bedP)) < 6.25, "The penned villager"
                                    + " is not back at his bed: at " + rel(h, penned[0])
                                    + ", put back " + VillagerWalls.testHomes))
                    .m_177546_(60, () -> {
                        // Exactly one put back in both VillagerWalls and WayHome, so the farmer
                        // working outside was never sent home.
                        h.m_246336_(VillagerWalls.testHomes == 1 && WayHome.testHomes == 1,
                                "Put back " + VillagerWalls.testHomes
                                        + " (the way home's count " + WayHome.testHomes
                                        + "): only the penned one should be");
                        // 36 is 6 squared: the farmer must still be within six blocks of the
                        // composter's centre.
                        h.m_246336_(farmer[0].m_20238_(Vec3.m_82512_(composter)) < 36,
                                "The farmer left his composter: at " + rel(h, farmer[0]));
                        // The base's own count of returned villagers must also be exactly 1.
                        h.m_246336_(VillagerWalls.returned(base) == 1, "The base's count of"
                                + " the ones put back: " + VillagerWalls.returned(base));
                    })
                    .m_177543_();
        });
    }

    /**
     * With both keys off his walk out stays and he is not watched; with them on but a fill that
     * finds no inside within its bound, his walk out stays too and his path keeps off the magma.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1996_villa_off", m_177042_ = 500)
    public static void villagerKeysOffAndNoWalls(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            BlockPos base = yard(h, 1000L, true);
            // Turned off after yard set them on, so learn runs with both keys off.
            SZConfig.testVillagersInside = false;
            SZConfig.testVillagerFooting = false;
            BlockPos bed = MercTestKit.bed(h, 2, 11);
            ServerLevel level = h.m_177100_();
            Villager[] v = {null};
            BlockPos out = abs(h, 13, 2, 7);
            h.m_177425_().m_177546_(2, () -> {
                v[0] = resident(h, 5.5, 2, 7.5, VillagerProfession.f_35585_, bed);
                VillagerWalls.learn(level, base);
            }).m_177546_(5, () -> walkTo(v[0], out, 0.5f)).m_177546_(5, () -> {
                // With keys off he must not be watched and the walk out must stay as set.
                h.m_246336_(!VillagerWalls.watched(v[0]) && out.equals(target(v[0])),
                        "With both keys off his walk outside did not stay: target "
                                + at(h, target(v[0])) + ", watched " + VillagerWalls.watched(v[0]));
                //keys on, open sky and a bound too small for the fill to find an inside
                SZConfig.testVillagersInside = true;
                SZConfig.testVillagerFooting = true;
                BaseInside.clear();
                BaseInside.testSky = true;
                BaseInside.testBound = 2;
                // Erases his walk target and stops navigation so the earlier walk out does not
                // carry over.
                v[0].m_6274_().m_21936_(MemoryModuleType.f_26370_);
                v[0].m_21573_().m_26573_();
                //back inside the yard
                BlockPos back = abs(h, 5, 2, 7);
                // Teleports him to the middle of the yard cell (5, 2, 7).
                v[0].m_6021_(back.m_123341_() + 0.5, back.m_123342_(), back.m_123343_() + 0.5);
                //magma outside the door
                for (int x = 11; x <= 12; x++) {
                    for (int z = 1; z <= 14; z++) h.m_177245_(new BlockPos(x, 1, z), Blocks.f_50450_);
                }
                // Second learn with the new settings; testBuilds counts finished fills.
                VillagerWalls.learn(level, base);
            }).m_177552_(() -> h.m_246336_(
                            BaseInside.testBuilds >= 1, "The fill never ended"))
                    .m_177562_(() -> {
                        // The fill ended but found no inside, yet he must still be watched.
                        h.m_246336_(!BaseInside.known(level, base),
                                "A fill past its bound still found an inside");
                        h.m_246336_(VillagerWalls.watched(v[0]),
                                "Not watched with the keys on");
                        walkTo(v[0], out, 0.5f);
                    })
                    .m_177546_(10, () -> h.m_246336_(
                            out.equals(target(v[0])) && VillagerWalls.dropped(v[0]) == 0,
                            "With no inside known his walk outside did not stay: target "
                                    + at(h, target(v[0])) + ", dropped "
                                    + VillagerWalls.dropped(v[0])))
                    .m_177559_(150, () -> {
                        h.m_246336_(!hurtByHeat(h, v[0]),
                                "He stepped on the magma: at " + rel(h, v[0]));
                        Node hot = hotNode(v[0]);
                        h.m_246336_(hot == null, "His path goes on or beside the magma: "
                                + (hot == null ? "" : h.m_177452_(hot.m_77288_()) + " "
                                + hot.f_77282_));
                    })
                    .m_177543_();
        });
    }

    /**
     * A roofed hut outside the walls whose door leads out is not the base's ground: only the yard
     * villager's walk out is dropped, not the hut villager's nor a bedless passer-by's.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1996_villa_hut", m_177042_ = 400)
    public static void aHutOutsideAndAPasserByAreNotTheBase(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            // Door closed: the yard is the base, the hut is built outside the walls.
            BlockPos base = yard(h, 1000L, false);
            BlockPos bedA = MercTestKit.bed(h, 2, 11);
            //a roofed stone hut outside the walls
            for (int x = 10; x <= 13; x++) {
                for (int z = 9; z <= 12; z++) {
                    // Inner cells x 11 to 12, z 10 to 11 are left hollow for y 2 to 3; every cell
                    // at y 4 is stone, forming the roof.
                    boolean in = x >= 11 && x <= 12 && z >= 10 && z <= 11;
                    for (int y = 2; y <= 4; y++) {
                        if (!in || y == 4) h.m_177245_(new BlockPos(x, y, z), Blocks.f_50069_);
                    }
                }
            }
            // The hut's bed sits in its hollow.
            BlockPos bedB = MercTestKit.bed(h, 11, 10); //the hut's bed
            //the hut's door leads out; only the hut is under a roof
            FortTestKit.door(h, 12, 9, Direction.NORTH, DoorHingeSide.LEFT);
            // Open sky everywhere outside the hut's footprint of x 10 to 13, z 9 to 12, so only
            // the hut counts as roofed.
            BaseInside.testSkyAt = p -> {
                BlockPos r = h.m_177452_(p);
                return r.m_123341_() < 10 || r.m_123341_() > 13
                        || r.m_123343_() < 9 || r.m_123343_() > 12;
            };
            ServerLevel level = h.m_177100_();
            Villager[] v = {null, null, null};
            BlockPos out = abs(h, 13, 2, 6);
            h.m_177425_().m_177546_(2, () -> {
                v[0] = resident(h, 3.5, 2, 5.5, VillagerProfession.f_35585_, bedA);
                v[1] = resident(h, 12.5, 2, 10.5, VillagerProfession.f_35585_, bedB);
                // Null bed makes a passer-by with no home memory.
                v[2] = resident(h, 5.5, 2, 7.5, VillagerProfession.f_35585_, null);
                VillagerWalls.learn(level, base);
            }).m_177552_(() -> known(h, base)).m_177562_(() -> {
                h.m_246336_(BaseInside.inside(level, base, bedA), "The yard's bed is not inside");
                // The hut bed and the hut's inside must not be inside or the base's ground even
                // though they are roofed.
                h.m_246336_(!BaseInside.inside(level, base, bedB)
                                && !ours(h, base, bedB) && !ours(h, base, abs(h, 12, 2, 10)),
                        "The roofed hut whose door leads out counts as the base's own ground"
                                + " (why: " + BaseInside.testWhy + ")");
                // All three must be watched, including the hut villager and the passer-by.
                h.m_246336_(VillagerWalls.watched(v[0]) && VillagerWalls.watched(v[1])
                                && VillagerWalls.watched(v[2]),
                        "Not all three are watched: " + VillagerWalls.watchedAt(base));
                // All three get the same walk to (13, 2, 6) outside the wall.
                for (Villager each : v) {
                    walkTo(each, out, 0.5f);
                }
            }).m_177546_(10, () -> {
                h.m_246336_(VillagerWalls.dropped(v[0]) >= 1, "The yard's villager's walk"
                        + " out was not dropped: target " + at(h, target(v[0])));
                // Only the yard villager may lose his walk; the hut villager and the passer-by
                // must keep theirs.
                h.m_246336_(VillagerWalls.dropped(v[1]) == 0 && VillagerWalls.dropped(v[2]) == 0,
                        "A walk of the hut's villager (" + VillagerWalls.dropped(v[1]) + ") or of"
                                + " the passer-by (" + VillagerWalls.dropped(v[2]) + ") was dropped"
                                + ": " + VillagerWalls.testWhy);
            }).m_177543_();
        });
    }

    /**
     * At night with a campfire beside his bed, he still sleeps in it, keeps it, and his walk to it
     * is not dropped for the heat.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1996_villa_fire", m_177042_ = 600)
    public static void aCampfireByHisBedNeverCostsHimTheBed(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            // Time 13000 for night, door closed.
            BlockPos base = yard(h, 13000L, false);
            BlockPos bed = MercTestKit.bed(h, 3, 10);
            // Campfire placed beside the bed position (3, 10).
            h.m_177245_(new BlockPos(2, 2, 11), Blocks.f_50683_);
            ServerLevel level = h.m_177100_();
            Villager[] v = {null};
            h.m_177425_().m_177546_(2, () -> {
                v[0] = resident(h, 5.5, 2, 4.5, VillagerProfession.f_35585_, bed);
                VillagerWalls.learn(level, base);
            }).m_177552_(() -> known(h, base))
                    .m_177552_(() -> h.m_246336_(
                            v[0].m_5803_(), "He is not asleep in his bed by the campfire: at "
                    + rel(h, v[0]) + ", target " + at(h, target(v[0])) + ", dropped "
                                    + VillagerWalls.dropped(v[0]) + " ("
                                    + VillagerWalls.testWhy + "), his own walk "
                                    + VillagerWalls.ownWalk(v[0])))
                    .m_177562_(() -> {
                        // His home memory must still point at the same bed, so the heat never cost
                        // him the bed.
                        h.m_246336_(v[0].m_6274_()
                                        .m_21952_(MemoryModuleType.f_26359_)
                                        .map(g -> g.m_122646_().equals(bed)).orElse(false),
                                "His bed is no longer his: "
                                        + v[0].m_6274_().m_21952_(MemoryModuleType.f_26359_));
                        // Compares against the reason string VillagerWalls records when it drops a
                        // walk target for heat.
                        h.m_246336_(!"a walk target by heat".equals(VillagerWalls.testWhy),
                "His walk to the bed was dropped for the heat");
                    })
                    .m_177543_();
        });
    }

    private static ServerPlayer ownerOf(GameTestHelper h, BlockPos base) {
        // Picks the nearest player to the base's centre among the level's players.
        ServerPlayer best = null;
        for (ServerPlayer p : h.m_177100_().m_6907_()) {
            if (best == null || p.m_20238_(Vec3.m_82512_(base)) < best.m_20238_(Vec3.m_82512_(base))) {
                best = p;
            }
        }
        // 4.0 is a squared distance, so the owner must be within two blocks; no player at all
        // fails too.
        if (best == null || best.m_20238_(Vec3.m_82512_(base)) > 4.0) throw new
                GameTestAssertException("No player at the base");
        return best;
    }

    @Nullable
    private static TranslatableContents find(List<Component> lines, String key) {
        // Returns the first match across the lines in order, or null when no line holds the key.
        for (Component c : lines) {
            TranslatableContents t = find(c, key);
            if (t != null) return t;
        }
        return null;
    }

    @Nullable
    private static TranslatableContents find(Component c, String key) {
        // Depth first: the contents' own key, then any Component arguments, then siblings,
        // returning the first match.
        if (c.m_214077_() instanceof TranslatableContents t) {
            if (key.equals(t.m_237508_())) return t;
            for (Object arg : t.m_237523_()) {
                if (arg instanceof Component a) {
                    TranslatableContents in = find(a, key);
                    if (in != null) return in;
                }
            }
        }
        // Siblings are searched after the contents, including when the contents are not
        // translatable.
        for (Component s : c.m_7360_()) {
            TranslatableContents in = find(s, key);
            if (in != null) return in;
        }
        return null;
    }
}
