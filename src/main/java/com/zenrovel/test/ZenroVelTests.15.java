package com.zenrovel.test;
import com.zenrovel.SZConfig;
import com.zenrovel.ai.ClimbingMoveControl;
import com.zenrovel.ai.ClimbingNavigation;
import com.zenrovel.ai.path.CachingWalkNodeEvaluator;
import com.zenrovel.ai.path.PathMemory;
import com.zenrovel.ai.path.SmartNavigation;
import com.zenrovel.registry.ModBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class ZenroVelTests {

    /**
     * With ladder climbing switched off, a baby zombie that loses its chicken
     * still has to walk to its prey.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_ladder_jockey_off", m_177042_ = 300)
    public static void jockeyWalksOnceItsChickenIsGoneClimbingOff(GameTestHelper h) {
        setup(h);
        // The switch is set after setup, which may reset config, so climbing stays off for this
        // test.
        SZConfig.testClimbLadders = false;
        jockeyLosesItsChicken(h);
    }

    private static void jockeyLosesItsChicken(GameTestHelper h) {

        whenLoaded(h, () -> {
            Villager target = prey(h, 12, 2, 8);
            Chicken chicken = h.m_177168_(EntityType.f_20555_, 3, 2, 8);
            Zombie rider = EntityType.f_20501_.m_20615_(h.m_177100_());
            rider.m_6863_(true);
            BlockPos at = h.m_177449_(new BlockPos(3, 2, 8));
            rider.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0, 0);
            rider.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
            // The rider is placed on the chicken before being added to the level, so it enters the
            // world already mounted.
            rider.m_7998_(chicken, true);
            h.m_177100_().m_7967_(rider);

            // Dismount and chicken removal come at tick 5, before the target is set at tick 8, so
            // the rider chases only after losing its mount.
            h.m_177306_(5L, () -> {
                rider.m_8127_();
                chicken.m_146870_();
            });
            h.m_177306_(8L, () -> rider.m_6710_(target));

            h.m_177361_(() -> {
                // Once unmounted the rider must have its own climbing navigation and move control,
                // not ones left from riding.
                h.m_246336_(rider.m_21573_() instanceof ClimbingNavigation
                                && rider.m_21566_() instanceof ClimbingMoveControl,
                        "The jockey got no climbing of its own: " + rider.m_21573_().getClass().getSimpleName()
                                + ", " + rider.m_21566_().getClass().getSimpleName());
                h.m_246336_(wasAttacked(target), "The jockey did not walk after losing its chicken"
                        + describe(h, rider));
            });
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_ladder_nowhere", m_177042_ = 600)
    public static void aLadderToNowhereDoesNotStopThePillar(GameTestHelper h) {
        setup(h);
        // A four-high pillar with a two-rung ladder on its east face.
        for (int y = 2; y <= 5; y++) {
            h.m_177107_(8, y, 8, Blocks.f_50080_);
        }
        for (int y = 2; y <= 3; y++) {
            h.m_177252_(new BlockPos(9, y, 8), ladder(Direction.EAST));
        }

        // The prey stands on top of the pillar, above the ladder's top.
        Villager airPrey = prey(h, 8, 6, 8);
        Zombie zombie = zombie(h, 4, 8);
        zombie.m_6710_(airPrey);

        // The current and the longest run of ticks spent hanging on a climbable block off the ground.
        int[] stuck = {0, 0};
        h.m_177423_(() -> {
            // The run resets whenever the zombie is on the ground or off a climbable block, so
            // only unbroken hanging counts.
            stuck[0] = (zombie.m_6147_() && !zombie.m_20096_()) ? stuck[0] + 1 : 0;
            stuck[1] = Math.max(stuck[1], stuck[0]);
        });

        h.m_177361_(() -> {
            // Sixty ticks is the longest continuous hang allowed before it counts as stuck on the
            // ladder that leads nowhere.
            h.m_246336_(stuck[1] < 60, "The zombie hung on the ladder to nowhere for " + stuck[1]
                    + " ticks" + describe(h, zombie));

            h.m_246336_(wasAttacked(airPrey), "The zombie did not get up to its prey: scaffold="
                    + count(h, ModBlocks.ROTTEN_SCAFFOLD.get()) + describe(h, zombie));
        });
    }

    /**
     * A zombie hit while high up a ladder is knocked away from it.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_ladder_knockback", m_177042_ = 600)
    public static void aHitKnocksAZombieOffTheLadder(GameTestHelper h) {
        setupRoles(h);
        Villager tower = climbTower(h, ladder(Direction.EAST));

        Zombie zombie = zombie(h, 3, 8);
        zombie.m_6710_(tower);
        // The test's origin height, in world coordinates.
        double ground = h.m_177227_(Vec3.f_82478_).f_82480_;

        // World x of the ladder column's centre, 13.5 in test coordinates, used as the zero for
        // how far east the zombie is pushed.
        double column = h.m_177227_(new Vec3(13.5, 0, 8.5)).f_82479_;

        // Once the zombie is 3.5 blocks up the ladder it is hit, and for 12 ticks
        // the farthest it gets east of the ladder's column is tracked.
        int[] airborne = {-1};
        double[] pushed = {0};
        h.m_177423_(() -> {
            if (airborne[0] < 0) {
                // The hit fires once, when the zombie is on the ladder, off the ground and at
                // least 3.5 blocks above the test origin.
                if (zombie.m_6147_() && !zombie.m_20096_() && zombie.m_20186_() - ground >= 3.5) {
                    // Setting hurt time marks the zombie as just hit, as a real attack would,
                    // before the knockback is applied.
                    zombie.f_20916_ = 10;
                    zombie.m_147240_(1, -1, 0); // a hit pushing it east, away from the tower
                    airborne[0] = 0;
                }
            } else if (airborne[0]++ < 12) {
                pushed[0] = Math.max(pushed[0], zombie.m_20185_() - column);
            } else {
                // More than half a block east of the column counts as knocked off; less means it
                // stayed on the ladder.
                h.m_246336_(pushed[0] > 0.5, "The zombie clung to the ladder: pushed only "
                        + pushed[0] + " off it" + describe(h, zombie));
                h.m_177412_();
            }
        });
    }

    /**
     * A zombie with no target, put in vines, gets down instead of hanging in them.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_ladder_idle_vines", m_177042_ = 200)
    public static void anIdleZombieDoesNotHangInVines(GameTestHelper h) {
        setup(h);
        // A seven-high pillar with vines on its east face down to the ground.
        for (int y = 2; y <= 8; y++) {
            h.m_177107_(8, y, 8, Blocks.f_50080_);
        }
        for (int y = 2; y <= 6; y++) {
            h.m_177252_(new BlockPos(9, y, 8), Blocks.f_50191_.m_49966_().m_61124_(VineBlock.f_57837_, true));
        }

        Zombie idler = zombieAt(h, 9, 5, 8);
        double[] lowest = trackHeight(h, idler);

        h.m_177127_(80L, () -> {
            // The zombie starts at y 5 among vines reaching y 6 and must get below 2.5, near the
            // ground, within 80 ticks.
            h.m_246336_(lowest[0] < 2.5,
                    "The idle zombie hung in the vines: lowest y=" + lowest[0] + describe(h, idler));
            h.m_177412_();
        });
    }

    /**
     * A zombie on a plateau whose edge has only two blocks of vines, high above
     * the ground, still gets down to its prey.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_ladder_vine_ledge", m_177042_ = 500)
    public static void shortVinesOverADropDontStrandIt(GameTestHelper h) {
        setupRoles(h);
        // A plateau with a two-high wall along every side but the east one.
        for (int x = 1; x <= 7; x++) {
            for (int z = 1; z <= 14; z++) {
                for (int y = 2; y <= 6; y++) {
                    h.m_177107_(x, y, z, Blocks.f_50080_);
                }
                // The west, north and south edges get a two-high wall on the plateau top, leaving
                // east, over the vines, as the only way down.
                if (x == 1 || z == 1 || z == 14) {
                    h.m_177107_(x, 7, z, Blocks.f_50080_);
                    h.m_177107_(x, 8, z, Blocks.f_50080_);
                }
            }
        }

        // Vines along the plateau's east face, only its top two blocks.
        for (int z = 1; z <= 14; z++) {
            // Vines cover only y 5 and 6 of a plateau reaching y 6, leaving a drop below them to
            // the ground at y 2.
            for (int y = 5; y <= 6; y++) {
                h.m_177252_(new BlockPos(8, y, z), Blocks.f_50191_.m_49966_().m_61124_(VineBlock.f_57837_, true));
            }
        }

        Villager target = prey(h, 12, 2, 8);
        Zombie zombie = zombieAt(h, 4, 7, 8);
        zombie.m_6710_(target);

        double[] lowest = trackHeight(h, zombie);

        h.m_177361_(() -> {
            h.m_246336_(wasAttacked(target), "The zombie never got down past the vines:"
                    + " lowest y=" + lowest[0] + " onClimbable=" + zombie.m_6147_() + describe(h, zombie));
        });
    }

    // ---------- the smart navigation remembers the climbing answer too ----------

    /**
     * A remembered climbing path is searched afresh once the vines it climbs are
     * gone, and again once they are back; with climbing switched off the climbing
     * answer is never given.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_integ_climb_memory")
    public static void rememberedClimbIsForgottenWhenTheVinesGo(GameTestHelper h) {
        setupRoles(h);
        BlockState vines = Blocks.f_50191_.m_49966_().m_61124_(VineBlock.f_57837_, true);
        climbTower(h, vines);
        Zombie zombie = h.m_177321_(EntityType.f_20501_, 3, 2, 8);
        zombie.m_6853_(true);

        PathNavigation navigation = zombie.m_21573_();
        BlockPos goal = h.m_177449_(new BlockPos(10, 6, 8));

        // once: found
        long[] before = pathCounts();
        Path climb = navigation.m_7864_(goal, 0);
        Path climbAgain = navigation.m_7864_(goal, 0);
        long[] asked = pathCountsSince(before);
        Path fresh = freshClimbingPath(zombie, goal);

        // the vines go
        for (int y = 2; y <= 6; y++) {
            h.m_177107_(13, y, 8, Blocks.f_50016_);
        }
        before = pathCounts();
        Path stale = navigation.m_7864_(goal, 0);
        long[] afterVinesGo = pathCountsSince(before);
        Path freshStale = freshClimbingPath(zombie, goal);

        // the vines come back
        for (int y = 2; y <= 6; y++) {
            h.m_177252_(new BlockPos(13, y, 8), vines);
        }
        before = pathCounts();
        Path back = navigation.m_7864_(goal, 0);
        long[] afterVinesBack = pathCountsSince(before);

        // with ladder climbing switched off
        SZConfig.testClimbLadders = false;
        // The climbing switch is flipped back on straight after these asks, before any assertion
        // can fail, so later tests see climbing enabled.
        before = pathCounts();
        Path down = navigation.m_7864_(goal, 0);
        Path downAgain = navigation.m_7864_(goal, 0);
        long[] climbingOff = pathCountsSince(before);
        // A plain smart navigation built afresh gives the non-climbing answer to compare against;
        // the zombie's own navigation must match it once climbing is off.
        Path plainDown = new SmartNavigation(zombie, h.m_177100_()).m_7864_(goal, 0);
        SZConfig.testClimbLadders = true;

        h.m_246336_(climb != null && climb.m_77403_() && climbsColumn(h, climb, 13, 8),
                "No way up the vines: " + describePath(climb));

        // ...and it is the climbing pathfinder's own answer, not some other path.
        h.m_246336_(samePath(climb, fresh), "Not the climbing pathfinder's path: "
                + describePath(climb) + " vs " + describePath(fresh));

        // the second ask is the memory's answer
        h.m_246336_(asked[0] == 1 && asked[1] == 1 && samePath(climb, climbAgain),
                "Asked twice: " + asked[0] + " searches, " + asked[1] + " from memory, "
                        + describePath(climbAgain));

        // the vines went, and the memory forgot that they were there
        h.m_246336_(afterVinesGo[0] == 1 && afterVinesGo[1] == 0,
                "The vines went, but the old answer came from memory: " + describePath(stale));
        // With the vines gone the path must be incomplete and must not rise up column 13, 8, yet
        // still equal what an uncached, memory-free search finds.
        h.m_246336_(stale != null && !stale.m_77403_() && !climbsColumn(h, stale, 13, 8)
                        && samePath(stale, freshStale),
                "Without the vines: " + describePath(stale) + " vs " + describePath(freshStale));

        // ...and searches afresh when they come back, finding the first path again
        h.m_246336_(afterVinesBack[0] == 1 && back != null && back.m_77403_()
                        && samePath(back, climb),
                "The vines came back: " + afterVinesBack[0] + " searches, " + describePath(back));

        // climbing off: one fresh search, then the memory
        h.m_246336_(climbingOff[0] == 1 && climbingOff[1] == 1 && samePath(down, downAgain),
                "Climbing off: " + climbingOff[0] + " searches, " + climbingOff[1]
                        + " from memory (the climbing answer must not be given)");
        h.m_246336_(down != null && !down.m_77403_() && samePath(down, plainDown),
                "Climbing off, not the plain smart navigation's path: " + describePath(down)
                        + " vs " + describePath(plainDown));
        h.m_177412_();
    }

    /**
     * A remembered path is searched afresh when the hatch over the ladder opens,
     * and again when it shuts.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_integ_climb_memory_hatch")
    public static void rememberedClimbIsForgottenWhenTheHatchOpens(GameTestHelper h) {
        setupRoles(h);
        hatchTower(h, Blocks.f_50216_);

        Zombie zombie = h.m_177321_(EntityType.f_20501_, 3, 2, 8);
        zombie.m_6853_(true);

        PathNavigation navigation = zombie.m_21573_();
        BlockPos goal = h.m_177449_(new BlockPos(12, 7, 9));
        BlockPos hatch = h.m_177449_(new BlockPos(11, 6, 8));
        // The shut state is captured before opening so the same state can be restored exactly when
        // the hatch shuts again.
        BlockState closed = h.m_177100_().m_8055_(hatch);

        // once with the hatch shut, twice over
        long[] before = pathCounts();
        Path door = navigation.m_7864_(goal, 0);
        Path doorAgain = navigation.m_7864_(goal, 0);
        long[] asked = pathCountsSince(before);

        // the hatch opens
        h.m_177100_().m_7731_(hatch, closed.m_61124_(TrapDoorBlock.f_57514_, true), 2);
        before = pathCounts();
        Path open = navigation.m_7864_(goal, 0);
        long[] afterOpening = pathCountsSince(before);
        Path freshOpen = freshClimbingPath(zombie, goal);

        // and shuts again
        h.m_177100_().m_7731_(hatch, closed, 2);
        before = pathCounts();
        Path shutAgain = navigation.m_7864_(goal, 0);
        long[] afterShutting = pathCountsSince(before);

        h.m_246336_(door != null && !door.m_77403_(), "Out through a shut hatch: " + describePath(door));
        h.m_246336_(asked[0] == 1 && asked[1] == 1 && samePath(door, doorAgain),
                "Asked twice: " + asked[0] + " searches, " + asked[1] + " from memory");
        h.m_246336_(afterOpening[0] == 1 && open != null && open.m_77403_()
                        && samePath(open, freshOpen),
                "The hatch opened: " + afterOpening[0] + " searches, " + describePath(open)
                        + " vs " + describePath(freshOpen));
        h.m_246336_(afterShutting[0] == 1 && shutAgain != null && !shutAgain.m_77403_(),
                "The hatch shut again: " + afterShutting[0] + " searches, " + describePath(shutAgain));
        h.m_177412_();
    }

    /**
     * A chicken jockey, whose navigation is not the smart one, is the only mob
     * about when a wall goes up: the path remembered from before the wall must
     * not be given afterwards.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_integ_rider_memory", m_177042_ = 100)
    public static void aJockeyAloneDoesNotKeepRememberedPathsAlive(GameTestHelper h) {
        setup(h);
        Chicken mount = h.m_177168_(EntityType.f_20555_, 14, 2, 14);
        Zombie rider = EntityType.f_20501_.m_20615_(h.m_177100_());
        rider.m_6863_(true);
        BlockPos over = h.m_177449_(new BlockPos(14, 2, 14));
        rider.m_7678_(over.m_123341_() + 0.5, over.m_123342_(), over.m_123343_() + 0.5, 0, 0);
        rider.m_7998_(mount, true);
        h.m_177100_().m_7967_(rider);

        BlockPos beyond = h.m_177449_(new BlockPos(12, 2, 8));

        Path[] paths = new Path[4];
        long[][] asked = new long[2][];
        // Two zombies on the same block ask the same way before the wall is there.
        h.m_177127_(3L, () -> {
            long[] before = pathCounts();
            Zombie one = h.m_177321_(EntityType.f_20501_, 3, 2, 8);
            one.m_6853_(true);
            // Both zombies stand on the same block and ask for the same goal, so the second ask
            // should be served by the memory; both are then removed so only the jockey stays
            // about.
            paths[0] = one.m_21573_().m_7864_(beyond, 0);
            Zombie two = h.m_177321_(EntityType.f_20501_, 3, 2, 8);
            two.m_6853_(true);
            paths[1] = two.m_21573_().m_7864_(beyond, 0);
            asked[0] = pathCountsSince(before);
            one.m_146870_();
            two.m_146870_();
        });

        // the wall goes up
        h.m_177127_(5L, () -> {
            // The wall spans z 3 to 13 at x 8 and is two high, matching the range throughWall
            // checks, so any pre-wall path crosses it.
            for (int z = 3; z <= 13; z++) {
                h.m_177107_(8, 2, z, Blocks.f_50080_);
                h.m_177107_(8, 3, z, Blocks.f_50080_);
            }
        });

        h.m_177127_(8L, () -> {
            // The jockey must still be alive, on its chicken, and using a navigation other than
            // the smart one, or the test would not show that a non-smart mob alone leaves the
            // memory unrefreshed.
            boolean mounted = rider.m_6084_() && rider.m_20202_() == mount && rider.m_21573_() != null
                    && !(rider.m_21573_() instanceof SmartNavigation);

            long[] before = pathCounts();
            Zombie walking = h.m_177321_(EntityType.f_20501_, 3, 2, 8);
            walking.m_6853_(true);
            paths[2] = walking.m_21573_().m_7864_(beyond, 0);
            asked[1] = pathCountsSince(before);

            // vanilla's own answer from the same spot
            paths[3] = new GroundPathNavigation(walking, h.m_177100_()).m_7864_(beyond, 0);
            walking.m_146870_();
            rider.m_146870_();
            mount.m_146870_();

            h.m_246336_(mounted, "The jockey was not riding its chicken the whole time");
            h.m_246336_(asked[0][0] == 1 && asked[0][1] == 1 && samePath(paths[0], paths[1])
                            && throughWall(h, paths[0]),
                    "Two zombies from the same block: " + asked[0][0] + " searches, " + asked[0][1] + " from memory, " + describePath(paths[0]) + " / " + describePath(paths[1]));
            // After the wall the new zombie must search afresh: zero memory hits show the wall
            // went up even though only the jockey was near.
            h.m_246336_(asked[1][0] == 1 && asked[1][1] == 0, "With only the jockey about the wall went up unheard, and the old answer came from memory: "
                            + asked[1][0] + " searches, " + asked[1][1] + " from memory, " + describePath(paths[2]));
            h.m_246336_(!throughWall(h, paths[2]) && samePath(paths[2], paths[3]),
                    "Not vanilla's way round the wall: " + describePath(paths[2]) + " vs " + describePath(paths[3]));
            h.m_177412_();
        });
    }

    private static boolean throughWall(GameTestHelper h, Path path) {
        for (int i = 0; path != null && i < path.m_77398_(); i++) {
            // Path nodes are absolute; subtracting the test origin gives coordinates in the
            // structure's own frame used when building the wall.
            BlockPos relative = path.m_77396_(i).m_121996_(h.m_177449_(BlockPos.f_121853_));
            if (relative.m_123341_() == 8 && relative.m_123343_() >= 3 && relative.m_123343_() <= 13) {
                return true;
            }
        }
        return false;
    }

    private static long[] pathCounts() {
        return new long[] { SmartNavigation.searches, SmartNavigation.memoHits };
    }

    private static long[] pathCountsSince(long[] before) {
        long[] now = pathCounts();
        return new long[] { now[0] - before[0], now[1] - before[1] };
    }

    /**
     * The path a new climbing navigation finds for the mob, with node caching
     * and the path memory switched off.
     */
    private static Path freshClimbingPath(Mob behalf, BlockPos goal) {
        // The static flags are global test switches, so they are reset in finally; a thrown search
        // would otherwise leave caching and the memory off for every later test.
        CachingWalkNodeEvaluator.testUncached = true;
        PathMemory.testDisabled = true;
        try {
            ClimbingNavigation navigation = new ClimbingNavigation(behalf, behalf.m_9236_());
            // The fresh navigation copies the mob's door-opening and door-passing settings, so its
            // answer is comparable with the mob's own navigation rather than differing on doors
            // alone.
            navigation.m_26477_(behalf.m_21573_().m_26575_().m_77360_());
            navigation.m_7008_(behalf.m_21573_().m_26575_().m_77361_());
            return navigation.m_7864_(goal, 0);
        } finally {
            CachingWalkNodeEvaluator.testUncached = false;
            PathMemory.testDisabled = false;
        }
    }

    /** Does this path get up a column at x/z high enough to be climbing? */
    private static boolean climbsColumn(GameTestHelper h, Path path, int x, int z) {
        for (int i = 0; path != null && i < path.m_77398_(); i++) {
            BlockPos relative = path.m_77396_(i).m_121996_(h.m_177449_(BlockPos.f_121853_));
            // Height 4 or above on the column counts as climbing, since the tower floor is at y 2
            // and walking alone cannot reach two blocks up it.
            if (relative.m_123341_() == x && relative.m_123343_() == z && relative.m_123342_() >= 4) {
                return true;
            }
        }
        return false;
    }

    /** Spawns the prey and removes every other villager in and around the test. */
    private static Villager prey(GameTestHelper h, int x, int y, int z) {
        Villager villager = h.m_177321_(EntityType.f_20492_, x, y, z);
        // Removal covers the structure plus 64 blocks around it, so villagers from neighbouring
        // tests or the template cannot be chosen as targets.
        AABB room = new AABB(h.m_177449_(BlockPos.f_121853_), h.m_177449_(new BlockPos(16, 20, 16))).m_82400_(64);
        h.m_177100_().m_6443_(Villager.class, room, other -> other != villager).forEach(Entity::m_146870_);
        return villager;
    }

    private static BlockState ladder(Direction facing) {
        return Blocks.f_50155_.m_49966_().m_61124_(LadderBlock.f_54337_, facing);
    }

    /**
     * A 3x3 tower five blocks high with a notch on top for the prey, and a column
     * of the given climbable block on the middle of its east face.
     */
    private static Villager climbTower(GameTestHelper h, BlockState way) {
        for (int x = 10; x <= 12; x++) {
            for (int z = 7; z <= 9; z++) {
                for (int y = 2; y <= 6; y++) {
                    // The air block at 10, 6, 8 is the notch the prey stands in on top of the
                    // tower.
                    h.m_177107_(x, y, z, x == 10 && z == 8 && y == 6 ? Blocks.f_50016_ : Blocks.f_50080_);
                }
            }
        }
        // only the middle of it has anything to climb on
        for (int y = 2; y <= 6; y++) {
            h.m_177252_(new BlockPos(13, y, 8), way);
        }

        return prey(h, 10, 6, 8);
    }

    /**
     * A floor at height 15 walled round its edge, and a ladder up a pillar that
     * comes through a hole in that floor.
     */
    private static void ladderShaft(GameTestHelper h) {
        for (int x = 3; x <= 9; x++) {
            for (int z = 5; z <= 11; z++) {
                if (x == 3 || x == 9 || z == 5 || z == 11) {
                    h.m_177107_(x, 16, z, Blocks.f_50080_);
                    h.m_177107_(x, 17, z, Blocks.f_50080_);
                } else if (x != 8 || z != 8) { // leaves the hole the ladder comes up through
                    h.m_177107_(x, 15, z, Blocks.f_50080_);
                }
            }
        }

        for (int y = 2; y <= 14; y++) {
            h.m_177107_(7, y, 8, Blocks.f_50080_);
        }
        for (int y = 2; y <= 15; y++) {
            h.m_177252_(new BlockPos(8, y, 8), ladder(Direction.EAST));
        }
    }

    /**
     * A tower with a doorway at its west foot, a ladder shaft inside shut at the
     * top by a hatch of the given type, and the prey on its roof.
     */
    private static Villager hatchTower(GameTestHelper h, Block type) {
        for (int x = 10; x <= 12; x++) {
            for (int z = 7; z <= 9; z++) {
                for (int y = 2; y <= 6; y++) {
                    // Column 11, 8 is hollow for the ladder shaft, and 10, 8 is open for its
                    // lowest two blocks to form the doorway at the west foot.
                    boolean window = x == 11 && z == 8 || x == 10 && z == 8 && y <= 3;
                    h.m_177107_(x, y, z, window ? Blocks.f_50016_ : Blocks.f_50080_);
                }
            }
        }

        for (int y = 2; y <= 5; y++) {
            h.m_177252_(new BlockPos(11, y, 8), ladder(Direction.WEST));
        }

        // The hatch sits on the top half of the shaft's top block, facing west, and is placed
        // shut, as the default state is.
        h.m_177252_(new BlockPos(11, 6, 8), type.m_49966_()
                .m_61124_(TrapDoorBlock.f_54117_, Direction.WEST)
                .m_61124_(TrapDoorBlock.f_57515_, Half.TOP));

        return prey(h, 12, 7, 9);
    }

    private static Zombie zombieAt(GameTestHelper h, int x, int y, int z) {
        Zombie zombie = h.m_177168_(EntityType.f_20501_, x, y, z);
        zombie.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
        return zombie;
    }
}
