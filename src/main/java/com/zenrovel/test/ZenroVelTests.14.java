package com.zenrovel.test;
import com.zenrovel.SZConfig;
import com.zenrovel.ai.ClimbingMoveControl;
import com.zenrovel.ai.ClimbingNavigation;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.ai.path.PathBudget;
import com.zenrovel.ai.path.SmartNavigation;
import com.zenrovel.entity.BruteNavigation;
import com.zenrovel.entity.MarauderZombie;
import com.zenrovel.registry.ModBlocks;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModItems;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Drowned;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ScaffoldingBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class ZenroVelTests {

    // ------------------------------------------------------------- performance

    /**
     * A repeated request is answered from memory, but once lava is poured across the way the
     * next request must search again and find a path around the lava, the same one vanilla finds.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_perf_path_memory_lava")
    public static void rememberedPathIsForgottenWhenLavaIsPoured(GameTestHelper h) {
        setup(h);
        Zombie zombie = h.m_177321_(EntityType.f_20501_, 2, 2, 7);
        zombie.m_6853_(true);
        PathNavigation nav = zombie.m_21573_();
        BlockPos target = h.m_177449_(new BlockPos(12, 2, 7));

        // The counters are static and shared by every navigation, so only differences taken around
        // the calls are meaningful.
        long s0 = SmartNavigation.searches, h0 = SmartNavigation.memoHits;
        Path storm = nav.m_7864_(target, 0);
        Path memory = nav.m_7864_(target, 0);
        long coldSearches = SmartNavigation.searches - s0, coldHits = SmartNavigation.memoHits - h0;

        // pour lava across the arena between the zombie and the prey
        for (int z = 5; z <= 9; z++) h.m_177107_(7, 2, z, Blocks.f_49991_);

        long s1 = SmartNavigation.searches;
        Path demolition = nav.m_7864_(target, 0);
        long searchesStaleAfter = SmartNavigation.searches - s1;
        // vanilla's navigation on the same problem
        Path vanilla = new GroundPathNavigation(zombie, h.m_177100_()).m_7864_(target, 0);

        // does the new path cross the lava row?
        boolean throughLava = false;
        for (int i = 0; demolition != null && i < demolition.m_77398_(); i++) {
            // Path nodes are absolute, so they are shifted back to test-relative coordinates to
            // compare with the lava row at x=7, z=5..9.
            BlockPos p = demolition.m_77396_(i).m_121996_(h.m_177449_(BlockPos.f_121853_));
            throughLava |= p.m_123341_() == 7 && p.m_123343_() >= 5 && p.m_123343_() <= 9;
        }

        // The lava is cleared before the assertions, since a failed assertion ends the test and
        // the next tests reuse the arena.
        for (int z = 5; z <= 9; z++) h.m_177107_(7, 2, z, Blocks.f_50016_);
        h.m_246336_(storm != null && storm.m_77403_(), "No way across the open arena: " + describePath(storm));
        // The first ask must search once and the second must be answered from memory, giving the
        // same path.
        h.m_246336_(coldSearches == 1 && coldHits == 1 && samePath(storm, memory),
                "Asked twice: " + coldSearches + " searches, " + coldHits + " from memory, " + describePath(memory));
        // Exactly one search after the lava shows the remembered path was dropped rather than
        // reused.
        h.m_246336_(searchesStaleAfter == 1,
                "After the lava came, the old answer came from memory: " + describePath(demolition));
        h.m_246336_(!throughLava && demolition != null && demolition.m_77403_(),
                "The way leads through the lava: " + describePath(demolition));
        h.m_246336_(samePath(demolition, vanilla),
                "Not vanilla's path: " + describePath(demolition) + " vs " + describePath(vanilla));
        h.m_177412_();
    }

    /**
     * The Marauder climbs with its own navigation, which still plans before it has landed,
     * remembers repeated requests and finds vanilla's path.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_perf_marauder_navigation")
    public static void marauderKeepsItsOwnHookOnTheSmartNavigation(GameTestHelper h) {
        setup(h);
        MarauderZombie marauder = h.m_177168_(ModEntities.MARAUDER.get(), 3, 2, 8);
        PathNavigation nav = marauder.m_21573_();
        BlockPos target = h.m_177449_(new BlockPos(12, 2, 8));

        // Clearing the ground flag and the motion puts the Marauder in the state of a mob not yet
        // landed, where a plain navigation may refuse to plan.
        marauder.m_6853_(false);
        marauder.m_20256_(Vec3.f_82478_);
        Path floating = nav.m_7864_(target, 0);
        // a navigation without its hook, on the same problem
        Path blind = new ClimbingNavigation(marauder, h.m_177100_()).m_7864_(target, 0);
        // Back on the ground, the counters are read only around the two asks that follow.
        marauder.m_6853_(true);
        long s0 = SmartNavigation.searches, h0 = SmartNavigation.memoHits;
        Path marauderPath = nav.m_7864_(target, 0);
        Path asked = nav.m_7864_(target, 0);
        long searched = SmartNavigation.searches - s0, reused = SmartNavigation.memoHits - h0;
        Path vanillaPath = new GroundPathNavigation(marauder, h.m_177100_()).m_7864_(target, 0);
        // The Marauder is removed before asserting, so it cannot wander and disturb the arena if
        // the test fails early.
        marauder.m_146870_();

        h.m_246336_(nav instanceof ClimbingNavigation && marauder.m_21566_() instanceof ClimbingMoveControl,
                "The Marauder walks with " + nav.getClass().getName() + ", " + marauder.m_21566_().getClass().getSimpleName());
        h.m_246336_(floating != null && floating.m_77403_(),
                "Standing on the floor before it had landed, it found no way: " + describePath(floating));
        h.m_246336_(blind == null,
                "A navigation without its hook plans there too (the check tells nothing): " + describePath(blind));
        h.m_246336_(searched == 1 && reused == 1 && samePath(marauderPath, asked),
                "Asked twice: " + searched + " searches, " + reused + " from memory, " + describePath(asked));
        h.m_246336_(samePath(marauderPath, vanillaPath),
                "Not vanilla's path: " + describePath(marauderPath) + " vs " + describePath(vanillaPath));
        h.m_177412_();
    }

    /**
     * Simulates zombies asking a budget for search turns, {@code spawnPerTick} new ones each tick
     * until there are {@code total}. Returns how many were never served, the longest wait and the
     * most searches in one tick.
     */
    private static int[] simulateSearchTurns(int total, int spawnPerTick, int ticks) {
        // A budget of 12 searches per tick, the same base the wave limit is built on.
        PathBudget budget = new PathBudget(12);
        // A fixed seed keeps the simulation, and so the reported numbers, the same on every run.
        RandomSource rng = RandomSource.m_216335_(1234L);
        List<PathBudget.Turn> turns = new ArrayList<>();
        int[] cooldown = new int[total];   // starts at zero: a new zombie asks on the next tick
        long[] waitingSince = new long[total];
        int[] got = new int[total];
        int worstWait = 0, worstPerTick = 0;
        for (long t = 0; t < ticks; t++) {
            int searches = 0;
            for (int i = 0; i < turns.size(); i++) {
                // The cooldown counts down every tick, and a zombie asks only when it reaches zero
                // or below, so a fresh zombie with a zero cooldown asks on its first tick.
                if (--cooldown[i] > 0) continue;
                int r = turns.get(i).ask(budget, Level.f_46428_, t, rng);
                // A zero answer is a granted turn; any other value is how many ticks to wait
                // before asking again.
                if (r == 0) {
                    searches++;
                    got[i]++;
                    // The wait is measured from the first refused ask; a zombie served on its
                    // first ask has waitingSince below zero and counts as no wait.
                    worstWait = (int) Math.max(worstWait, waitingSince[i] < 0 ? 0 : t - waitingSince[i]);
                    waitingSince[i] = -1;
                    // After a search the zombie rests 30 ticks, as a real zombie would before
                    // asking for a new path.
                    cooldown[i] = 30;
                } else {
                    // Only the first refusal starts the clock, so repeated refusals keep measuring
                    // the whole wait.
                    if (waitingSince[i] < 0) waitingSince[i] = t;
                    cooldown[i] = r;
                }
            }
            worstPerTick = Math.max(worstPerTick, searches);
            // Spawns come after the asking loop, so zombies added this tick first ask on the next
            // one.
            for (int s = 0; s < spawnPerTick && turns.size() < total; s++) {
                // A new slot starts with waitingSince at -1, meaning it is not waiting; zero would
                // read as waiting since tick 0.
                waitingSince[turns.size()] = -1;
                turns.add(new PathBudget.Turn());
            }
        }
        int unserved = 0;
        for (int i = 0; i < total; i++) {
            if (got[i] == 0) unserved++;
            // Zombies still waiting when the run ends count their wait up to the last tick, so a
            // starved zombie cannot hide a long wait.
            if (waitingSince[i] >= 0) worstWait = (int) Math.max(worstWait, ticks - waitingSince[i]);
        }
        return new int[]{unserved, worstWait, worstPerTick};
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_perf_budget_sim")
    public static void everyZombieOfAHugeHordeGetsItsTurnToSearch(GameTestHelper h) {
        StringBuilder report = new StringBuilder();
        boolean ok = true;
        for (int total : new int[]{368, 500, 1000}) {
            for (int spawnPerTick : new int[]{8, total}) {   // a wave, and everyone at once
                int[] k = simulateSearchTurns(total, spawnPerTick, 900);
                int never = k[0], wait = k[1], burst = k[2];
                // A wave of 8 per tick may reach 12 searches plus one per 16 zombies in a tick
                // (1000 gives 74); a rally of everyone at once may reach a quarter of the horde
                // (1000 gives 250).
                int limit = spawnPerTick < total ? 12 + total / 16 : total / 4;
                report.append(" ").append(total).append(spawnPerTick < total ? " wave" : " rally")
                        .append(": never ").append(never).append(", longest wait ").append(wait)
                        .append(", most in a tick ").append(burst).append(";");
                // A wait of 30 or more would mean a zombie outlasted a whole search cooldown
                // without a turn, so 18 is the real bound and the second check only guards against
                // the bound being raised past it.
                ok &= never == 0 && wait <= 18 && wait < 30 && burst <= limit;
            }
        }
        h.m_246336_(ok, "Search turns:" + report);
        h.m_177412_();
    }

    /** A band of forty zombies, called together under a budget of one search per tick, all set off soon. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_perf_budget", m_177042_ = 100)
    public static void everyZombieSetsOffForTheCallSoon(GameTestHelper h) {
        setup(h);
        List<Zombie> band = new ArrayList<>();
        for (int x = 1; x <= 4; x++)
            for (int z = 1; z <= 10; z++) band.add(zombie(h, x, z));
        Vec3 call = Vec3.m_82539_(h.m_177449_(new BlockPos(13, 2, 8)));
        // one search per tick while the whole band is called at once
        h.m_177127_(5L, () -> {
            // One search per tick for forty zombies forces them to queue; the test then expects
            // all of them to have a path within 23 ticks.
            PathBudget.INVESTIGATE.testPerTick = 1;
            long t = h.m_177100_().m_46467_();
            for (Zombie z : band) {
                // Stopping each navigation first ensures any path seen at tick 28 came from the
                // horde call rather than earlier wandering.
                z.m_21573_().m_26573_();
                ZombieMind mind = ZombieMind.get(z);
                if (mind != null) mind.offerInterest(ZombieMind.Interest.HORDE_CALL, call, 1.0F, false, t);
            }
        });
        h.m_177127_(28L, () -> {
            // The per-tick limit is reset to -1 before any assertion, so a failure does not leave
            // later tests throttled.
            PathBudget.INVESTIGATE.testPerTick = -1;
            List<String> idle = new ArrayList<>();
            for (Zombie z : band)
                if (z.m_6084_() && z.m_21573_().m_26570_() == null) idle.add(describe(h, z));
            band.forEach(Zombie::m_146870_);
            h.m_246336_(idle.isEmpty(), idle.size() + " of " + band.size()
                    + " zombies have not set off yet:" + String.join(";", idle.subList(0, Math.min(3, idle.size()))));
            h.m_177412_();
        });
    }

    // ----------------------------------------------------------------- climbing

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_ladder_up", m_177042_ = 600)
    public static void climbsALadderUpToItsPrey(GameTestHelper h) {
        setupRoles(h);
        Villager villager = climbTower(h, ladder(Direction.EAST));
        Zombie zombie = zombie(h, 3, 8);
        zombie.m_6710_(villager);
        double[] highest = trackHeight(h, zombie);
        // No rotten scaffold may appear, so a ladder climb is not mistaken for building.
        h.m_177361_(() -> h.m_246336_(wasAttacked(villager) && highest[1] >= 7.0
                && count(h, ModBlocks.ROTTEN_SCAFFOLD.get()) == 0,
                "The zombie did not climb the ladder to its prey: highest y=" + highest[1] + describe(h, zombie)));
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_ladder_vines", m_177042_ = 600)
    public static void climbsVinesUpToItsPrey(GameTestHelper h) {
        setupRoles(h);
        Villager villager = climbTower(h, Blocks.f_50191_.m_49966_().m_61124_(VineBlock.f_57837_, true));
        Zombie zombie = zombie(h, 3, 8);
        zombie.m_6710_(villager);
        double[] highest = trackHeight(h, zombie);
        h.m_177361_(() -> h.m_246336_(wasAttacked(villager) && highest[1] >= 7.0,
                "The zombie did not climb the vines to its prey: highest y=" + highest[1] + describe(h, zombie)));
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_ladder_scaffolding", m_177042_ = 600)
    public static void climbsUpInsideScaffolding(GameTestHelper h) {
        setupRoles(h);
        Villager villager = climbTower(h, Blocks.f_50616_.m_49966_().m_61124_(ScaffoldingBlock.f_56012_, 0));
        Zombie zombie = zombie(h, 3, 8);
        zombie.m_6710_(villager);
        double[] highest = trackHeight(h, zombie);
        h.m_177361_(() -> h.m_246336_(wasAttacked(villager) && highest[1] >= 7.0,
                "The zombie did not climb the scaffolding to its prey: highest y=" + highest[1] + describe(h, zombie)));
    }

    /** A zombie carrying scaffold climbs the ladder rather than building its own way up. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_ladder_builder", m_177042_ = 600)
    public static void builderTakesTheLadderInsteadOfBuilding(GameTestHelper h) {
        setupRoles(h);
        Villager villager = climbTower(h, ladder(Direction.EAST));
        Zombie builder = zombieWith(h, 3, 8, new ItemStack(ModItems.ROTTEN_SCAFFOLD.get(), 24));
        builder.m_6710_(villager);
        // Pausing the builder's mind for 40 ticks keeps it from acting before the ladder tower is
        // in place.
        ZombieMind.get(builder).pauseUntil = h.m_177100_().m_46467_() + 40L;
        h.m_177361_(() -> {
            // The stack must still hold all 24 scaffold, proving none was placed even if broken
            // again.
            h.m_246336_(count(h, ModBlocks.ROTTEN_SCAFFOLD.get()) == 0 && builder.m_21205_().m_41613_() == 24,
                    "The builder built instead of climbing the ladder" + scaffoldMap(h) + describe(h, builder));
            h.m_246336_(wasAttacked(villager), "The builder did not get up to its prey" + describe(h, builder));
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_ladder_down", m_177042_ = 700)
    public static void climbsDownALadderIntoAPit(GameTestHelper h) {
        setupRoles(h);
        ladderShaft(h);
        Villager villager = prey(h, 12, 2, 8);
        Zombie zombie = zombieAt(h, 5, 16, 8);
        zombie.m_6710_(villager);
        double[] height = trackHeight(h, zombie);
        h.m_177361_(() -> {
            h.m_246336_(wasAttacked(villager) && height[0] < 3.0,
                    "The zombie did not climb down to its prey: lowest y=" + height[0] + describe(h, zombie));
            // Full health shows it climbed down rather than dropping into the pit.
            h.m_246336_(zombie.m_21223_() >= zombie.m_21233_(), "It got hurt on the way down: hp=" + zombie.m_21223_());
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_ladder_off", m_177042_ = 400)
    public static void ignoresLaddersWhenClimbingIsOff(GameTestHelper h) {
        setupRoles(h);
        // Climbing is switched off only in this test; the zombie must then stay at the top, lowest
        // y 15 or above, for 300 ticks.
        SZConfig.testClimbLadders = false;
        ladderShaft(h);
        Villager villager = prey(h, 12, 2, 8);
        Zombie zombie = zombieAt(h, 5, 16, 8);
        zombie.m_6710_(villager);
        double[] height = trackHeight(h, zombie);
        h.m_177127_(300L, () -> {
            h.m_246336_(!wasAttacked(villager) && height[0] >= 15.0,
                    "With climbing off the zombie went down the ladder: lowest y=" + height[0] + describe(h, zombie));
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_ladder_hatch_wood", m_177042_ = 900)
    public static void plainZombieBreaksAWoodenHatchOverALadder(GameTestHelper h) {
        setupRoles(h);
        Villager villager = hatchTower(h, Blocks.f_50216_);
        Zombie zombie = zombie(h, 3, 8);
        zombie.m_6710_(villager);
        h.m_177361_(() -> {
            BlockState hatch = h.m_177232_(new BlockPos(11, 6, 8));
            // The hatch passes if it is gone or replaced, or if it is still there but open.
            h.m_246336_(!hatch.m_60713_(Blocks.f_50216_) || hatch.m_61143_(TrapDoorBlock.f_57514_),
                    "The hatch is still shut" + describe(h, zombie));
            h.m_246336_(wasAttacked(villager), "The zombie did not climb out onto the roof" + describe(h, zombie));
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_ladder_hatch_iron", m_177042_ = 600)
    public static void ironHatchOverALadderStopsAPlainZombie(GameTestHelper h) {
        setupRoles(h);
        // The tower is built only once the area is loaded, and the check runs 500 ticks later.
        whenLoaded(h, () -> {
            Villager villager = hatchTower(h, Blocks.f_50376_);
            Zombie zombie = zombie(h, 3, 8);
            zombie.m_6710_(villager);
            double[] height = trackHeight(h, zombie);
            h.m_177127_(500L, () -> {
                BlockState hatch = h.m_177232_(new BlockPos(11, 6, 8));
                h.m_246336_(hatch.m_60713_(Blocks.f_50376_) && !hatch.m_61143_(TrapDoorBlock.f_57514_),
                        "The iron hatch was broken or opened");
                h.m_246336_(!wasAttacked(villager) && height[1] < 6.0,
                        "The zombie got past the iron hatch: highest y=" + height[1] + describe(h, zombie)
                        + ", the villager " + (villager.m_213877_() ? "removed" : "health " + villager.m_21223_())
                        + " hurt by "
                        + (villager.m_21188_() != null ? villager.m_21188_().m_6095_().m_20675_() : "no mob"));
                // The zombie must at least reach y 3 on the ladder, so the iron-hatch result is
                // not simply a zombie that never tried.
                h.m_246336_(height[1] >= 3.0,
                        "The zombie did not even climb the ladder: highest y=" + height[1] + describe(h, zombie));
                h.m_177412_();
            });
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_ladder_hatch_miner", m_177042_ = 900)
    public static void minerBreaksAnIronHatchOverALadder(GameTestHelper h) {
        setupRoles(h);
        Villager villager = hatchTower(h, Blocks.f_50376_);
        Zombie miner = zombieWith(h, 3, 8, new ItemStack(Items.f_42427_));
        miner.m_6710_(villager);
        h.m_177361_(() -> h.m_246336_(wasAttacked(villager),
                "The miner did not get through the iron hatch" + describe(h, miner)));
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_ladder_drowned", m_177042_ = 600)
    public static void drownedClimbsALadderOnLand(GameTestHelper h) {
        setupRoles(h);
        Villager villager = climbTower(h, ladder(Direction.EAST));
        Drowned drowned = h.m_177168_(EntityType.f_20562_, 3, 2, 8);
        // A head item keeps the drowned from burning in daylight on land.
        drowned.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
        drowned.m_6710_(villager);
        double[] highest = trackHeight(h, drowned);
        h.m_177361_(() -> h.m_246336_(wasAttacked(villager) && highest[1] >= 7.0,
                "The drowned did not climb the ladder: highest y=" + highest[1] + describe(h, drowned)));
    }

    /**
     * Zombie-sized mobs get the climbing navigation and move control, fitted out only once; the
     * Brute, the Bloater and a vanilla mob do not climb.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_ladder_who")
    public static void climbingIsForZombieSizedZenroVel(GameTestHelper h) {
        setup(h);
        List<EntityType<? extends Mob>> climbers = List.of(EntityType.f_20501_, EntityType.f_20458_,
                EntityType.f_20530_, EntityType.f_20562_, ModEntities.BUTCHER.get(),
                ModEntities.GRIEFER.get(), ModEntities.MARAUDER.get(),
                ModEntities.SPITTER.get(), ModEntities.SCREAMER.get(),
                ModEntities.SAPPER.get());
        int x = 2;
        for (EntityType<? extends Mob> type : climbers) {
            Mob mob = h.m_177168_(type, x++, 2, 4);
            h.m_246336_(mob.m_21573_() instanceof ClimbingNavigation && mob.m_21566_() instanceof ClimbingMoveControl,
                    type.m_20675_() + " can't climb: " + mob.m_21573_().getClass().getSimpleName() + ", "
                    + mob.m_21566_().getClass().getSimpleName());
            PathNavigation navigation = mob.m_21573_();
            MoveControl moveControl = mob.m_21566_();
            // a second install must leave the mob as it is
            SmartNavigation.install(mob);
            h.m_246336_(navigation instanceof SmartNavigation && mob.m_21573_() == navigation
                    && mob.m_21566_() == moveControl, type.m_20675_() + " was fitted out twice");
        }
        x = 3;
        for (EntityType<? extends Mob> type : List.<EntityType<? extends Mob>>of(ModEntities.BRUTE.get(),
                ModEntities.BLOATER.get(), EntityType.f_20524_)) {
            Mob mob = h.m_177168_(type, x, 2, 10);
            x += 4;
            h.m_246336_(!(mob.m_21573_() instanceof ClimbingNavigation)
                    && !(mob.m_21566_() instanceof ClimbingMoveControl), type.m_20675_() + " should not climb");
            // Brute and Bloater must still have BruteNavigation; the vanilla mob is exempt from
            // that check.
            h.m_246336_(type == EntityType.f_20524_ || mob.m_21573_() instanceof BruteNavigation,
                    type.m_20675_() + " lost its footing: " + mob.m_21573_().getClass().getSimpleName());
        }
        // made directly from the type, without spawning
        for (EntityType<? extends Mob> type : List.<EntityType<? extends Mob>>of(ModEntities.BUTCHER.get(),
                ModEntities.GRIEFER.get(), ModEntities.MARAUDER.get(),
                ModEntities.SPITTER.get(), ModEntities.SCREAMER.get(),
                ModEntities.SAPPER.get(), ModEntities.BRUTE.get(),
                ModEntities.BLOATER.get())) {
            // Mobs made straight from the type must be fitted out too, without being spawned into
            // the level.
            Mob made = type.m_20615_(h.m_177100_());
            boolean climber = type != ModEntities.BRUTE.get() && type != ModEntities.BLOATER.get();
            h.m_246336_(made != null && made.m_21573_() instanceof ClimbingNavigation == climber
                    && made.m_21566_() instanceof ClimbingMoveControl == climber,
                    type.m_20675_() + " as made: " + (made == null ? "nothing"
                    : made.m_21573_().getClass().getSimpleName() + ", "
                    + made.m_21566_().getClass().getSimpleName()));
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_ladder_jockey", m_177042_ = 300)
    public static void jockeyWalksOnceItsChickenIsGone(GameTestHelper h) {
        setup(h);
        jockeyLosesItsChicken(h);
    }

}
