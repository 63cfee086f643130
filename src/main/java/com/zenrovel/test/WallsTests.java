/*
 * Game tests that build walls, fences, a platform, lava, a roof and a ladder in one arena, then
 * check that mercenaries, a dog and a fletcher keep to the base's inside and stay off the heat.
 * Each test calls setup, works only once the arena is loaded, and turns masters and night on. Six
 * tests ask BaseInside to learn the merc's base and wait until it is known before asserting on
 * targets, paths, patrol points or errands. Several tests set static hooks on BaseInside,
 * MercPatrolGoal, DogPatrolGoal and SZConfig, and read static counters such as WayHome.testHomes,
 * Fletchers.bolts and MercPostGoal.stepUps.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.defence.Fletchers;
import com.zenrovel.defence.ShepherdDog;
import com.zenrovel.defence.dog.DogPatrolGoal;
import com.zenrovel.hunter.Ballista;
import com.zenrovel.merc.BaseInside;
import com.zenrovel.merc.EngineerPosts;
import com.zenrovel.merc.MercKind;
import com.zenrovel.merc.MercMode;
import com.zenrovel.merc.Mercenary;
import com.zenrovel.merc.Sappers;
import com.zenrovel.merc.WayHome;
import com.zenrovel.merc.goal.MercPatrolGoal;
import com.zenrovel.merc.goal.MercPostGoal;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Game tests for the walled base: its inside, and who keeps to it. */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class WallsTests {

    /**
     * Structure template that every test here builds on; all small coordinates below are relative
     * to it.
     */
    private static final String ARENA = "arena";

    /**
     * Runs first in every test; all arena building below happens inside the whenLoaded callback.
     */
    static void setup(GameTestHelper h) { ZenroVelTests.setup(h); }

    /** Masters on, and night. */
    private static void on(GameTestHelper h) {
        MercTestKit.on();
        MercTestKit.night(h);
    }

    /** A wall across the arena at x, over z 1..14, up to the given top. */
    private static void wallAt(GameTestHelper h, int x, int top) {
        // Both x bounds are the same, so the wall is one block thick across z 1 to 14; the inside
        // test later expects at least these 14 rim columns.
        FortTestKit.wall(h, x, x, 1, 14, top);
    }

    /** Asks for the merc's base to learn its inside. */
    private static void learn(GameTestHelper h, Mercenary m) {
        // Only asks for the inside; no caller reads it right away, each one waits on known first.
        BaseInside.want(h.m_177100_(), m.base());
    }

    private static void known(GameTestHelper h, Mercenary m) {
        // Used as a wait condition, so it keeps failing until the inside is known; the message
        // carries the build count, the building state and the reason, to show where a fill
        // stopped.
        h.m_246336_(BaseInside.known(h.m_177100_(), m.base()),
                "The base's inside is not known yet (builds " + BaseInside.testBuilds + ", building "
                        + BaseInside.building(h.m_177100_(), m.base()) + ", why: " + BaseInside.testWhy + ")");
    }

    /**
     * Entity position turned into arena-relative coordinates, so failure messages read like the
     * numbers passed to the kits.
     */
    private static Vec3 rel(GameTestHelper h, Entity e) { return h.m_247203_(e.m_20182_()); }

    private static BlockPos abs(GameTestHelper h, int x, int y, int z) {
        // Arena cell to world position; pathing and the BaseInside calls take world positions.
        return h.m_177449_(new BlockPos(x, y, z));
    }

    /** Mercs on a platform never jump off it, even with a zombie below. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1994_walls_drop", m_177042_ = 400)
    public static void mercPlansNoDropOverThree(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            on(h);
            ServerPlayer owner = MercTestKit.owner(h, 2, 2, 3, 3);
            FortTestKit.wall(h, 5, 8, 3, 12, 6);  // a tall platform over the yard
            Mercenary xbow = MastersTestKit.merc(h, owner, MercKind.CROSSBOWMAN, 2, 12, 2, 10, MercMode.PATROL);
            Mercenary arms = MastersTestKit.merc(h, owner, MercKind.MAN_AT_ARMS, 3, 12, 3, 10, MercMode.PATROL);
            // Both are moved onto the platform top at y 7, one above its top at 6, and both stay
            // in patrol mode.
            MercTestKit.place(h, xbow, 8, 7, 6, MercMode.PATROL);
            MercTestKit.place(h, arms, 8, 7, 9, MercMode.PATROL);
            // The zombie stands at x 11.5, past the platform's x range of 5 to 8, so reaching it
            // would mean leaving the platform.
            Zombie z = MastersTestKit.idleZombie(h, 11.5, 7.5, 200f);
            // One-element array, so the lambda can set it; once either merc has taken the zombie
            // as target it stays true.
            boolean[] targeted = {false};
            // For 200 ticks this check runs, and each run needs both mercs above y 6.5, still on
            // the platform top; after that, at least one of them must have targeted the zombie at
            // some point.
            h.m_177425_().m_177559_(200, () -> {
                targeted[0] |= arms.m_5448_() == z || xbow.m_5448_() == z;
                h.m_246336_(rel(h, xbow).f_82480_ > 6.5 && rel(h, arms).f_82480_ > 6.5,
                        "One jumped off the platform: the crossbowman at " + rel(h, xbow)
                                + ", the man-at-arms at " + rel(h, arms));
            }).m_177562_(() -> h.m_246336_(targeted[0],
                    "Neither ever took the zombie below for his target"))
                    .m_177543_();
        });
    }

    /** Lava and magma stay off the way: no path may put a merc beside lava or on magma. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1994_walls_lava", m_177042_ = 100)
    public static void mercAvoidsLavaAndMagma(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            on(h);
            ServerPlayer owner = MercTestKit.owner(h, 1, 1, 3, 3);
            Mercenary m = MastersTestKit.merc(h, owner, MercKind.CROSSBOWMAN, 13, 12, 2, 4, MercMode.STAND);
            // A magma strip and a lava strip across part of the yard.
            for (int x = 1; x <= 6; x++) {
                // The strips run from x 1 to 6 only, leaving x 7 to 14 open, so a way round them
                // exists and the path has to take it.
                h.m_177245_(new BlockPos(x, 1, 7), Blocks.f_50450_);
                h.m_177245_(new BlockPos(x, 1, 10), Blocks.f_49991_);
            }
            ServerLevel level = h.m_177100_();
            // Waits until the merc stands on the ground, so the path starts from a settled spot.
            h.m_177425_().m_177552_(() -> h.m_246336_(m.m_20096_(), "Not on the ground yet"))
                    .m_177562_(() -> {
                        // Asks the merc's navigation for a path to arena cell 2, 2, 13, past both
                        // strips.
                        Path path = m.m_21573_().m_7864_(abs(h, 2, 2, 13), 0);
                        // A null path fails here, before the loop, so the loop only walks a path
                        // that reaches its end.
                        h.m_246336_(path != null && path.m_77403_(),
                                "No way round the magma and the lava: " + path);
                        for (int i = 0; i < path.m_77398_(); i++) {
                            Node n = path.m_77375_(i);
                            BlockPos at = n.m_77288_();
                            // Each node is checked with the same nearHeat test as the sappers'
                            // trap spots, so walking and trap placement agree on what is too hot.
                            h.m_246336_(!Sappers.nearHeat(level, at),
                                    "The way goes on or beside magma or lava at "
                                            + h.m_177452_(at) + " (" + n.f_77282_ + ")");
                        }
                    }).m_177543_();
        });
    }

    /**
     * Melee never walks off towards a foe it cannot reach: facing a zombie up on a pillar, it
     * holds; with that zombie gone, the man takes one he can reach.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1994_walls_chase", m_177042_ = 500)
    public static void meleeChasesOnlyWithAPath(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            on(h);
            ServerPlayer owner = MercTestKit.owner(h, 1, 1, 3, 3);
            Mercenary arms = MastersTestKit.merc(h, owner, MercKind.MAN_AT_ARMS, 13, 12, 4, 7, MercMode.PATROL);
            // A four-block pillar at x 10, z 7, from y 2 to 5.
            for (int y = 2; y <= 5; y++) h.m_177245_(new BlockPos(10, y, 7), Blocks.f_50069_);
            Zombie top = MastersTestKit.idleZombie(h, 10.5, 7.5, 200f);
            BlockPos topAt = abs(h, 10, 6, 7);
            // The zombie is moved onto the pillar's top at y 6, centred in the cell, so it is in
            // sight but out of walking reach.
            top.m_7678_(topAt.m_123341_() + 0.5, topAt.m_123342_(), topAt.m_123343_() + 0.5, 0f, 0f);
            // Start kept for the check: for 100 ticks he must stay within 1.5 blocks of it.
            Vec3 start = arms.m_20182_();
            Zombie[] low = {null};
            h.m_177425_().m_177559_(100, () -> h.m_246336_(arms.m_20182_().m_82554_(start) < 1.5,
                            "He walked off towards a foe he cannot reach: at " + rel(h, arms)
                                    + ", target " + arms.m_5448_()))
                    .m_177562_(() -> {
                        // He must still hold the pillar zombie as target, so the test shows he saw
                        // it and held rather than never noticing it.
                        h.m_246336_(arms.m_5448_() == top,
                                "He never took the zombie on the pillar for his target: " + arms.m_5448_());
                        // The pillar zombie is removed before the low one is made, so the only foe
                        // left is one he can reach, which he must come within 2.5 blocks of.
                        top.m_146870_();
                        low[0] = MastersTestKit.idleZombie(h, 10.5, 11.5, 200f);
                    }).m_177552_(() -> h.m_246336_(arms.m_20270_(low[0]) < 2.5,
                            "He does not go for the zombie he can reach: "
                                    + arms.m_20270_(low[0]) + " off, at " + rel(h, arms)))
                    .m_177543_();
        });
    }

    /** Put outside the wall, a merc is brought back to his bed. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1994_walls_home", m_177042_ = 500)
    public static void stuckOutsideGoesHome(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            on(h);
            // Return delay cut to 3 seconds, 60 ticks, so the way home starts well within this
            // test's 500 ticks.
            SZConfig.testReturnSeconds = 3;
            ServerPlayer owner = MercTestKit.owner(h, 2, 2, 3, 7);
            // Wall at x 9, up to y 6; the owner is set on the low-x side of it.
            wallAt(h, 9, 6);
            Mercenary arms = MastersTestKit.merc(h, owner, MercKind.MAN_AT_ARMS, 3, 11, 4, 7, MercMode.PATROL);
            learn(h, arms);
            // Bed read before the move, as the place he must come back to.
            BlockPos bed = arms.bed();
            h.m_177425_().m_177552_(() -> known(h, arms))
                    .m_177562_(() -> {
                        // x 12 lies past the wall at x 9, so this cell must be outside the base.
                        MercTestKit.place(h, arms, 12, 2, 7, MercMode.PATROL);  // put outside
                        // After this, the sequence waits until he is within 2.5 blocks of the
                        // bed's centre (6.25 is that distance squared), then needs exactly one
                        // put-back and exactly one telling, so a second trip home also fails.
                        h.m_246336_(!BaseInside.ours(h.m_177100_(), arms.base(), arms.m_20183_()),
                                "Past the wall counts as the base's own ground");
                    })
                    .m_177552_(() -> h.m_246336_(arms.m_20238_(Vec3.m_82539_(bed)) < 6.25,
                            "Not back at his bed: at " + rel(h, arms)
                                    + ", count " + arms.wayHome.away() + ", put back " + WayHome.testHomes))
                    .m_177562_(() -> h.m_246336_(WayHome.testHomes == 1 && WayHome.testTold == 1,
                            "Put back " + WayHome.testHomes + ", told " + WayHome.testTold))
                    .m_177543_();
        });
    }

    /**
     * The inside is filled behind the walls, through a door, with the wall's top as its rim;
     * a fill past its bound, or under a roof, finds no inside.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1994_walls_inside", m_177042_ = 300)
    public static void insideLearnedFromBeds(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            on(h);
            ServerPlayer owner = MercTestKit.owner(h, 2, 2, 3, 7);
            wallAt(h, 9, 6);
            // Two wall cells at z 7, y 2 and 3, are cleared to make room for the door.
            h.m_177245_(new BlockPos(9, 2, 7), Blocks.f_50016_);
            h.m_177245_(new BlockPos(9, 3, 7), Blocks.f_50016_);
            // Door set in that gap, facing east; the fill has to pass through it to reach the yard
            // past the wall.
            BlockPos door = FortTestKit.door(h, 9, 7, Direction.EAST, DoorHingeSide.LEFT);
            Mercenary m = MastersTestKit.merc(h, owner, MercKind.CROSSBOWMAN, 3, 11, 4, 7, MercMode.STAND);
            learn(h, m);
            ServerLevel level = h.m_177100_();
            h.m_177425_().m_177552_(() -> known(h, m))
                    .m_177562_(() -> {
                        // The message gives 183 cells for both yards and the door; the test allows
                        // 170 to 190.
                        int size = BaseInside.size(level, m.base());
                        h.m_246336_(size >= 170 && size <= 190,
                                "The inside: " + size + " cells (both yards and the door: 183)");
                        h.m_246336_(BaseInside.inside(level, m.base(), abs(h, 12, 2, 12)),
                                "The yard past the door is not inside");
                        h.m_246336_(BaseInside.inside(level, m.base(), door),
                                "The door between the two yards is not inside");
                        // Cell at y 7, one above the wall's top at 6, on z 4: not inside, yet
                        // ours, so ours covers the rim as well as the inside.
                        BlockPos wallTop = abs(h, 9, 7, 4);
                        h.m_246336_(!BaseInside.inside(level, m.base(), wallTop)
                                        && BaseInside.ours(level, m.base(), wallTop),
                                "The wall's top is not the rim");
                        // At least 14 rim columns, one for each z along the wall from 1 to 14.
                        h.m_246336_(BaseInside.rimSize(level, m.base()) >= 14,
                                "The rim: " + BaseInside.rimSize(level, m.base()) + " columns");
                        // x -12 is outside the arena, so while an inside exists, ours must be
                        // false there.
                        h.m_246336_(!BaseInside.ours(level, m.base(), abs(h, -12, 2, 7)),
                                "Far outside the arena counts as ours");
                        // A bound too small for the yard: no inside, and then everything counts as ours.
                        BaseInside.clear();
                        // Both hooks are static and stay set for the fills that follow in this
                        // test.
                        BaseInside.testSky = true;
                        BaseInside.testBound = 4;
                        learn(h, m);
                    }).m_177552_(() -> h.m_246336_(BaseInside.testBuilds >= 1,
                            "The second fill never ended"))
                    .m_177562_(() -> {
                        // A fill that ran past its bound leaves the base unknown, and ours then
                        // gives true at x -12, the opposite of the check before.
                        h.m_246336_(!BaseInside.known(level, m.base()),
                                "A fill past its bound still found an inside");
                        h.m_246336_(BaseInside.ours(level, m.base(), abs(h, -12, 2, 7)),
                                "With no inside, not everything is ours");
                        // A roof over the whole arena: a roofed hall is no walled yard.
                        BaseInside.clear();
                        // A 14 by 14 roof at y 7, one above the wall's top, covers the whole yard;
                        // the next fill must not find an inside under it.
                        for (int x = 1; x <= 14; x++)
                            for (int z = 1; z <= 14; z++)
                                h.m_177245_(new BlockPos(x, 7, z), Blocks.f_50058_);
                        // The end of this fill is seen through testBuilds, not known, since a fill
                        // that finds no inside never becomes known.
                        learn(h, m);
                    }).m_177552_(() -> h.m_246336_(BaseInside.testBuilds >= 1,
                            "The third fill never ended"))
                    .m_177562_(() -> h.m_246336_(!BaseInside.known(level, m.base()),
                            "A roofed hall counts as a walled yard"))
                    .m_177543_();
        });
    }

    /** The night patrol stays inside the fill: no patrol point lies past the wall. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1994_walls_patrol", m_177042_ = 600)
    public static void patrolPointsStayInside(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            on(h);
            ServerPlayer owner = MercTestKit.owner(h, 2, 2, 3, 7);
            wallAt(h, 9, 6);
            Mercenary m = MastersTestKit.merc(h, owner, MercKind.CROSSBOWMAN, 3, 11, 4, 7, MercMode.PATROL);
            learn(h, m);
            List<BlockPos> points = new ArrayList<>();
            h.m_177425_().m_177552_(() -> known(h, m))
                    .m_177562_(() -> {
                        // Set only after the inside is known; points then gathers the patrol
                        // points picked, and the test waits for at least 5.
                        MercPatrolGoal.testQuick = true;
                        MercPatrolGoal.testPoints = points;
                    }).m_177552_(() -> h.m_246336_(points.size() >= 5,
                            "Only " + points.size() + " patrol points so far"))
                    .m_177562_(() -> {
                        // Each gathered point must be inside the fill, not only ours.
                        for (BlockPos p : points)
                            h.m_246336_(BaseInside.inside(h.m_177100_(), m.base(), p),
                                    "A night patrol point outside the walls: "
                                            + h.m_177452_(p) + " of " + points.size());
                    }).m_177543_();
        });
    }

    /** The fill bounds what melee engages: a zombie past the fence is left alone, one inside is not. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1994_walls_targets", m_177042_ = 400)
    public static void meleeTargetsStayInside(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            on(h);
            ServerPlayer owner = MercTestKit.owner(h, 2, 2, 3, 7);
            // A fence across the arena at x 9.
            for (int z = 1; z <= 14; z++) h.m_177245_(new BlockPos(9, 2, z), Blocks.f_50132_);
            Mercenary arms = MastersTestKit.merc(h, owner, MercKind.MAN_AT_ARMS, 3, 11, 5, 7, MercMode.PATROL);
            learn(h, arms);
            Zombie[] out = {null};
            // Held in arrays, so later steps of the sequence can fill them in.
            Zombie[] in = {null};
            h.m_177425_().m_177552_(() -> known(h, arms))
                    .m_177562_(() -> {
                        // Zombie at x 12.5, past the fence at x 9; the spot is first checked to be
                        // not ours. For the next 60 ticks he must never target it, and only then
                        // is a zombie set inside at x 7.5, z 3.5, which he must take.
                        out[0] = MastersTestKit.idleZombie(h, 12.5, 7.5, 200f);
                        h.m_246336_(!BaseInside.ours(h.m_177100_(), arms.base(), out[0].m_20183_()),
                                "Past the fence is ours");
                    }).m_177559_(60, () -> h.m_246336_(arms.m_5448_() != out[0],
                            "He went for the zombie outside the fence"))
                    .m_177562_(() -> in[0] = MastersTestKit.idleZombie(h, 7.5, 3.5, 200f))
                    .m_177552_(() -> h.m_246336_(arms.m_5448_() == in[0],
                            "He does not go for the zombie inside: target " + arms.m_5448_()))
                    .m_177543_();
        });
    }

    /** Errands stay inside: the fletcher's heavy bolts go to the ballista on the wall, not the one outside. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1994_walls_errands", m_177042_ = 1500)
    public static void villagerErrandsStayInside(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            MastersTestKit.on197(h, 2000L);
            ServerPlayer player = MercTestKit.owner(h, 3, 3, 4, 7);
            wallAt(h, 9, 6);
            // One crossbowman with a full quiver.
            Mercenary c = MastersTestKit.merc(h, player, MercKind.CROSSBOWMAN, 2, 11, 3, 12, MercMode.STAND);
            c.setQuiver(new ItemStack(Items.f_42412_, 64));
            // One ballista on the wall, one outside it.
            Ballista onWall = SiegeTestKit.ballista(h, ModEntities.BALLISTA.get(), 9, 6, 4, 90f);
            Ballista outside = ModEntities.BALLISTA.get().m_20615_(h.m_177100_());
            // Making the entity can give null; the test fails here rather than later.
            if (outside == null) throw new GameTestAssertException("No ballista was made");
            BlockPos at = abs(h, 12, 2, 10);
            // Placed at arena x 12, z 10, past the wall, then added to the level directly, since
            // it is not made through the siege kit.
            outside.place(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0f, null);
            h.m_177100_().m_7967_(outside);
            learn(h, c);
            Villager[] fletcher = {null};
            h.m_177425_().m_177552_(() -> known(h, c))
                    .m_177562_(() -> {
                        // Checks the layout first: the wall's ballista is ours and the outside one
                        // is not, so a later failure points at the errands, not the build.
                        h.m_246336_(BaseInside.ours(h.m_177100_(), c.base(), onWall.m_20183_())
                                        && !BaseInside.ours(h.m_177100_(), c.base(), outside.m_20183_()),
                                "The ballistas' places are not as built");
                        // The fletcher is made only once the inside is known; the test then waits
                        // until 8 bolts have been counted.
                        fletcher[0] = MercTestKit.walker(h, 6, 7, VillagerProfession.f_35592_, 2);
                    }).m_177552_(() -> h.m_246336_(Fletchers.bolts == 8,
                            "Bolts " + Fletchers.bolts + "; rounds " + Fletchers.rounds
                                    + ", the fletcher at " + (fletcher[0] != null ? fletcher[0].m_20183_() : null)))
                    // The heavy bolts go only to the wall's ballista.
                    .m_177562_(() -> h.m_246336_(heavy(onWall) == 8 && heavy(outside) == 0,
                            "The wall's ballista " + heavy(onWall)
                                    + ", the one outside " + heavy(outside)))
                    .m_177543_();
        });
    }

    /**
     * Adds up heavy bolts over racks 0 and 1, skipping a rack that holds another item; with 5 on
     * one rack and 3 on the other it gives 8, the count the test expects on the wall's ballista.
     */
    static int heavy(Ballista b) {
        int n = 0;
        for (int side : new int[]{0, 1})
            if (b.rack(side).m_150930_(ModItems.HEAVY_BOLT.get())) n += b.rack(side).m_41613_();
        return n;
    }

    /** The dog's patrol stays inside the wall, and the sapper's trap spots stay off the heat. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1994_walls_dog", m_177042_ = 1500)
    public static void dogAndSapperStayInside(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            MastersTestKit.on197(h, 2000L);
            ServerPlayer player = MercTestKit.owner(h, 2, 2, 4, 7);
            // The base position used for the ours checks below is arena cell 4, 7, not the merc's
            // base.
            BlockPos base = MastersTestKit.at(h, 4, 7);
            wallAt(h, 9, 6);
            // Lava outside the wall.
            for (int z = 5; z <= 9; z++) h.m_177245_(new BlockPos(12, 1, z), Blocks.f_49991_);
            Mercenary c = MastersTestKit.merc(h, player, MercKind.CROSSBOWMAN, 2, 11, 3, 12, MercMode.STAND);
            learn(h, c);
            // No dog but the one set out below.
            new ArrayList<>(h.m_177100_().m_45976_(ShepherdDog.class,
                    new AABB(base).m_82400_(40.0))).forEach(Entity::m_146870_);
            ShepherdDog[] dog = {null};
            List<BlockPos> targets = new ArrayList<>();
            int[] walks = {0};
            // Each tick, once the dog exists and is on its way somewhere, its current target is
            // added to targets if not already there, so the list holds distinct spots.
            h.m_177423_(() -> {
                if (dog[0] == null || dog[0].m_21573_().m_26571_() || dog[0].m_21573_().m_26567_() == null) return;
                BlockPos t = dog[0].m_21573_().m_26567_();
                if (!targets.contains(t)) targets.add(t);
            });
            h.m_177425_().m_177552_(() -> known(h, c))
                    .m_177562_(() -> {
                        // Trap spots are searched from the base toward arena x 40, well past the
                        // lava at x 12; the list may not be empty and no spot may be near heat.
                        List<BlockPos> spots = Sappers.trapSpots(h.m_177100_(), base, abs(h, 40, 2, 7), 6);
                        h.m_246336_(!spots.isEmpty(), "No trap spot at all");
                        for (BlockPos s : spots)
                            h.m_246336_(!Sappers.nearHeat(h.m_177100_(), s),
                                    "A trap spot beside lava: " + h.m_177452_(s));
                        // The walk counter is read just before the dog is made, so only this dog's
                        // walks count; the test then waits for at least three.
                        DogPatrolGoal.testPatrol = 14;
                        walks[0] = DogPatrolGoal.walks;
                        dog[0] = MastersTestKit.dog(h, player, base, 3, 3);
                    }).m_177552_(() -> h.m_246336_(DogPatrolGoal.walks - walks[0] >= 3,
                            "Walks " + (DogPatrolGoal.walks - walks[0])))
                    .m_177562_(() -> {
                        // Each distinct spot the dog was sent to must be ours for the base
                        // position, which takes in the wall's rim.
                        for (BlockPos t : targets)
                            h.m_246336_(BaseInside.ours(h.m_177100_(), base, t),
                                    "The dog walked to " + h.m_177452_(t) + " past the wall");
                    }).m_177543_();
        });
    }

    /** Clicks post a merc on the wall: on him, then on a chest, a covered cell, the wall's top and a block far off. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1994_walls_post", m_177042_ = 100)
    public static void wallPostByClicks(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            on(h);
            ServerPlayer owner = MercTestKit.owner(h, 4, 4, 4, 7);
            FortTestKit.wall(h, 10, 11, 3, 12, 4);
            Mercenary x = MastersTestKit.merc(h, owner, MercKind.CROSSBOWMAN, 2, 11, 5, 5, MercMode.PATROL);
            // A click on him with an empty hand starts the pick.
            owner.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            x.m_6096_(owner, InteractionHand.MAIN_HAND);
            h.m_246336_(EngineerPosts.picking(owner), "No pick after the click on him");
            // A chest's click is no post, and the pick goes on.
            BlockPos chest = MercTestKit.chest(h, 6, 10);
            // clickedBlock tells whether the click was taken; false here, with the pick still
            // running, means the chest click was passed over.
            h.m_246336_(!EngineerPosts.clickedBlock(owner, chest) && EngineerPosts.picking(owner),
                    "A chest's click was taken for a post");
            // A covered cell: taken, but the post stays as it was.
            BlockPos mid = abs(h, 10, 3, 7);   // under the wall's top
            // Post kept before the covered click; Objects.equals also holds when both are null, so
            // an unset post stays unset.
            BlockPos was = x.post();
            h.m_246336_(EngineerPosts.clickedBlock(owner, mid) && EngineerPosts.picking(owner)
                            && Objects.equals(was, x.post()),
                    "A covered cell was taken for a post: " + x.post());
            // The wall's top: the click posts him.
            BlockPos top = abs(h, 10, 4, 7);
            h.m_246336_(EngineerPosts.clickedBlock(owner, top), "The click on the wall was not taken");
            // The post is the cell above the clicked top, y 5, and the mode turns from PATROL to
            // STAND.
            h.m_246336_(x.mode() == MercMode.STAND && top.m_7494_().equals(x.post()),
                    "Not posted on the wall: " + x.mode() + " at "
                            + (x.post() != null ? h.m_177452_(x.post()) : null));
            // A block far off is taken but leaves him at his post.
            x.m_6096_(owner, InteractionHand.MAIN_HAND);
            // A block 80 along x from the top: the click is taken, but the post stays one above
            // the wall's top.
            h.m_246336_(EngineerPosts.clickedBlock(owner, top.m_7918_(80, 0, 0))
                            && top.m_7494_().equals(x.post()),
                    "A block 80 off posted him: " + x.post());
            // Nothing here waits on ticks; every check ran at once, so the test succeeds right
            // away.
            h.m_177412_();
        });
    }

    /** Up a ladder to a post on the wall, with at most one step up. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1994_walls_ladder", m_177042_ = 400)
    public static void ladderStepUpToAPost(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            on(h);
            ServerPlayer owner = MercTestKit.owner(h, 2, 2, 3, 7);
            // Wall from x 10 to 12 and z 5 to 9, with its top at y 6.
            FortTestKit.wall(h, 10, 12, 5, 9, 6);
            // Ladder at x 9, z 7, from y 2 to 6, facing west against the wall's west face, so
            // climbing it reaches the top.
            for (int y = 2; y <= 6; y++)
                h.m_177252_(new BlockPos(9, y, 7), Blocks.f_50155_.m_49966_()
                        .m_61124_(LadderBlock.f_54337_, Direction.WEST));
            Mercenary m = MastersTestKit.merc(h, owner, MercKind.MAN_AT_ARMS, 3, 11, 5, 7, MercMode.PATROL);
            // Post cell at y 7, just above the wall's top.
            BlockPos post = abs(h, 10, 7, 7);
            m.postOn(post);
            // Arrival means feet no more than 0.2 below the post's y and a squared distance under
            // 1.0 from the post's centre, within 1 block; then the mode must be STAND and stepUps
            // at most 1.
            h.m_177425_().m_177552_(() -> h.m_246336_(
                            m.m_20186_() > post.m_123342_() - 0.2 && m.m_20238_(Vec3.m_82539_(post)) < 1.0,
                            "Not up on his post: at " + rel(h, m) + ", steps up "
                                    + MercPostGoal.stepUps))
                    .m_177562_(() -> h.m_246336_(m.mode() == MercMode.STAND
                                    && MercPostGoal.stepUps <= 1,
                            "Steps up " + MercPostGoal.stepUps))
                    .m_177543_();
        });
    }
}
