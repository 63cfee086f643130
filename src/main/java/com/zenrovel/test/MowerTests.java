/*
 * Game tests for the mower, each built in the "arena" structure with its own template. Every test
 * runs setup, then does its work inside ZenroVelTests.whenLoaded. It builds a scene with the
 * FortTestKit, HordeTestKit, WarriorTestKit and SiegeTestKit helpers and schedules checks at fixed
 * tick delays. Tests that add real players remove them with ZenroVelTests.leave before the final
 * call. The checks read Lawnmower's static test fields (testKills, testPushed, testLastRun). Some
 * tests set static overrides on SZConfig and Lawnmower and put them back to null when done, so
 * that shared state spans tests.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.hunter.HuntersCondition;
import com.zenrovel.hunter.Lawnmower;
import com.zenrovel.nest.NestManager;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModItems;
import com.zenrovel.warrior.WarriorKind;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.crafting.conditions.ICondition;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** The mower: the recipe, placing it, its runs, riding it and redstone. */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class MowerTests {

    private static final String ARENA = "arena";

    /**
     * Every test here starts with this, so each one gets the same preparation ZenroVelTests.setup
     * gives.
     */
    static void setup(GameTestHelper helper) {
        ZenroVelTests.setup(helper);
    }

    /** Puts one mower on top of the absolute block {@code pos} for {@code player}, facing by {@code yaw}. */
    private static boolean place(ServerPlayer player, BlockPos pos, float yaw) {
        // The yaw is set before the item is handed over because placement takes its facing from
        // it: the checks below expect -100 to face EAST and 100 to face WEST.
        player.m_146922_(yaw);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.LAWNMOWER.get()));
        // The hit point is the block's centre raised half a block, the middle of its top face,
        // with UP as the clicked side and pos as the clicked block. The mower should therefore
        // land on the block above pos, which is what the checks in mowerRecipeAndPlacing compare
        // against.
        var hit = new BlockHitResult(Vec3.m_82512_(pos).m_231075_(Direction.UP, 0.5),
                Direction.UP, pos, false);
        // A fresh mower stack is put in the main hand on every call, so repeated calls each try
        // one placement; the boolean is the use result that callers treat as success or refusal.
        return player.m_21205_()
                .m_41661_(new UseOnContext(player, InteractionHand.MAIN_HAND, hit)).m_19077_();
    }

    // ── The recipe and the block ────────────────────────────────────────────────

    /** The nine items make one mower; it is placed facing by the yaw and taken back by sneak + use. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_199_mow_recipe", m_177042_ = 100)
    public static void mowerRecipeAndPlacing(GameTestHelper helper) {
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            var player = ZenroVelTests.realPlayer(helper, 7, 12);

            var r = new ItemStack(Items.f_42451_);
            var l = new ItemStack(Items.f_41966_);
            var i = new ItemStack(Items.f_41913_);
            var f = new ItemStack(Items.f_42770_);
            var c = new ItemStack(Items.f_42200_);
            var s = new ItemStack(Items.f_42574_);
            // The nine stacks form the grid r l r / i f i / c s c; the result must be one mower in
            // a stack that holds at most one.
            ItemStack made = SiegeTestKit.craft(level, player,
                    List.of(r, l, r, i, f, i, c, s, c));
            helper.m_246336_(made.m_150930_(ModItems.LAWNMOWER.get())
                            && made.m_41613_() == 1 && made.m_41741_() == 1,
                    "The nine items make " + made);

            // The same grid with a sword where the message says the shears go must not give a
            // mower.
            ItemStack withSword = SiegeTestKit.craft(level, player, List.of(r, l, r, i, f, i, c,
                    new ItemStack(Items.f_42388_), c));
            helper.m_246336_(!withSword.m_150930_(ModItems.LAWNMOWER.get()),
                    "A sword for the shears makes " + withSword);

            // Here the swapped slot is the one the message calls the blast furnace, taken by a
            // plain furnace; this must fail too.
            ItemStack withFurnace = SiegeTestKit.craft(level, player, List.of(r, l, r, i,
                    new ItemStack(Items.f_41962_), i, c, s, c));
            helper.m_246336_(!withFurnace.m_150930_(ModItems.LAWNMOWER.get()),
                    "A plain furnace for the blast furnace makes " + withFurnace);

            // On the floor, facing the way the yaw gives, owned by the player.
            BlockPos floor = helper.m_177449_(new BlockPos(3, 1, 3));
            // Yaw -100 is checked below to give EAST, and the mower must sit on the block above
            // floor, IDLE, with the player as owner.
            helper.m_246336_(place(player, floor, -100), "The mower did not go on the floor");
            List<Lawnmower> placed = FortTestKit.mowers(helper);
            helper.m_246336_(placed.size() == 1 && placed.get(0).m_20183_().equals(floor.m_7494_())
                            && placed.get(0).facing() == Direction.EAST
                            && placed.get(0).state() == Lawnmower.State.IDLE
                            && player.m_20148_().equals(placed.get(0).owner()),
                    "Placed: " + placed + (placed.isEmpty() ? "" : " facing "
                            + placed.get(0).facing()));
            // After a placement the main hand must be empty, so the stack was used up.
            helper.m_246336_(player.m_21205_().m_41619_(), "A survival player keeps the mower");

            // Yaw picks the way: 100 faces west.
            helper.m_246336_(place(player, helper.m_177449_(new BlockPos(5, 1, 3)), 100)
                            && FortTestKit.mowers(helper).stream()
                            .anyMatch(m -> m.facing() == Direction.WEST),
                    "Yaw 100 does not face west");

            // Not onto another mower or a fence, but in the lane beside one.
            helper.m_246336_(!place(player, floor, 0) && FortTestKit.mowers(helper).size() == 2,
                    "A mower went onto another");
            BlockPos fence = helper.m_177449_(new BlockPos(9, 2, 9));
            level.m_46597_(fence, Blocks.f_50132_.m_49966_());
            // The fence is set just before the try, and a refusal leaves the count at two.
            helper.m_246336_(!place(player, fence, 0) && FortTestKit.mowers(helper).size() == 2,
                    "A mower went onto a fence");
            // (3, 1, 4) is one block along z from the first mower, so a mower may stand right
            // beside another in the next lane, giving three.
            helper.m_246336_(place(player, helper.m_177449_(new BlockPos(3, 1, 4)), -100)
                            && FortTestKit.mowers(helper).size() == 3,
                    "No mower in the lane beside another");

            // Sneak + use takes it back: gone from the world, one in the inventory.
            Lawnmower one = FortTestKit.mowers(helper).stream()
                    .filter(m -> m.m_20183_().equals(floor.m_7494_())).findFirst().orElseThrow();
            // This inventory call comes before the sneak + use, so the later count of exactly one
            // mower measures only the returned one.
            player.m_150109_().m_6211_();
            player.m_20260_(true);
            // Sneaking is turned on just around this use, so the use takes the mower back instead
            // of mounting it as in rideForThirtySeconds.
            boolean back = one.m_6096_(player, InteractionHand.MAIN_HAND).m_19077_();
            player.m_20260_(false);
            helper.m_246336_(back && one.m_213877_() && player.m_150109_()
                            .m_18947_(ModItems.LAWNMOWER.get()) == 1,
                    "Sneak + use: " + back + ", removed " + one.m_213877_()
                            + ", in hand " + player.m_150109_().m_18947_(ModItems.LAWNMOWER.get()));
            ZenroVelTests.leave(helper, player);
            helper.m_177412_();
        });
    }

    // ── The run, and who gets hit ───────────────────────────────────────────────

    /** A zombie at the mower starts the run; every zombie in the lane dies, the others are pushed. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_199_mow_run", m_177042_ = 160)
    public static void zombieStartsTheRunAndKills(GameTestHelper helper) {
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            var player = ZenroVelTests.realPlayer(helper, 13, 4);
            // The mower stands at x = 1 on lane z = 4 facing EAST, so the zombies at x = 4, 7 and
            // 10 and the villager at 12 are all ahead of it in the same lane.
            Lawnmower mower = FortTestKit.mower(helper, 1, 2, 4, Direction.EAST, player);
            Zombie plain = FortTestKit.still(helper, EntityType.f_20501_, 4, 4, 20);
            LivingEntity brute = FortTestKit.still(helper, ModEntities.BRUTE.get(), 7, 4, 80);
            Zombie commander = WarriorTestKit.warrior(helper, WarriorKind.CAPTAIN, 10, 4);
            commander.m_21557_(true); // no AI
            Villager villager = FortTestKit.standing(helper, EntityType.f_20492_, 12, 4);
            // On the mower's own column: this one starts the run.
            Zombie trigger = FortTestKit.still(helper, EntityType.f_20501_, 1, 4, 20);
            // These four are the ones expected to die, which is why testKills must equal 4 below.
            List<LivingEntity> hit = List.of(plain, brute, commander, trigger);

            // The checks run 60 ticks on, long enough for the whole run.
            helper.m_177306_(60L, () -> {
                for (LivingEntity e : hit) {
                    helper.m_246336_(!e.m_6084_(), e.m_6095_().m_147048_()
                            + " still lives at " + HordeTestKit.at(helper, e));
                }
                helper.m_246336_(Lawnmower.testKills == 4, "Mowed down: " + Lawnmower.testKills);
                // A villager must be pushed, recorded in testPushed by UUID, and left at full
                // health.
                helper.m_246336_(villager.m_6084_() && villager.m_21223_() == villager.m_21233_()
                                && Lawnmower.testPushed.contains(villager.m_20148_()),
                        "The villager: alive " + villager.m_6084_() + ", " + villager.m_21223_()
                                + ", pushed " + Lawnmower.testPushed.contains(villager.m_20148_()));
                // The player is pushed aside, not hurt.
                helper.m_246336_(player.m_6084_() && player.m_21223_() == player.m_21233_()
                                && Lawnmower.testPushed.contains(player.m_20148_()),
                        "The player: " + player.m_21223_() + ", pushed "
                                + Lawnmower.testPushed.contains(player.m_20148_()));
                // No drops, no experience.
                helper.m_246336_(level.m_45976_(ItemEntity.class,
                                FortTestKit.arena(helper).m_82400_(2.0)).isEmpty()
                                && level.m_45976_(ExperienceOrb.class,
                                FortTestKit.arena(helper).m_82400_(2.0)).isEmpty(),
                        "Loot or experience: "
                                + level.m_45976_(ItemEntity.class, FortTestKit.arena(helper).m_82400_(2.0))
                                + level.m_45976_(ExperienceOrb.class, FortTestKit.arena(helper).m_82400_(2.0)));
                // Mowed kills carry the SzMowed flag in their persistent data.
                helper.m_246336_(plain.getPersistentData().m_128471_("SzMowed"),
                        "The zombie was not marked mowed");
                // A run of 13 blocks is the full length the message calls "at the wall", after
                // which the mower must be gone.
                helper.m_246336_(mower.m_213877_()
                                && Lawnmower.testLastRun == 13,
                        "At the wall: removed " + mower.m_213877_()
                                + ", state " + mower.state() + ", run " + Lawnmower.testLastRun);
                ZenroVelTests.leave(helper, player);
                helper.m_177412_();
            });
        });
    }

    /** A mutant in the way breaks the mower and takes no harm. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_199_mow_mutant", m_177042_ = 120)
    public static void mutantBreaksTheMower(GameTestHelper helper) {
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            // A null owner: this run has no player at all.
            Lawnmower mower = FortTestKit.mower(helper, 1, 2, 7, Direction.EAST, null);
            MutantZombie mutant = HordeTestKit.mutant(helper, 6, 7, true);
            mutant.m_21557_(true); // no AI
            Zombie behind = FortTestKit.still(helper, EntityType.f_20501_, 9, 7, 20);
            // Health is taken before the run so the check can prove the mutant lost none.
            float health = mutant.m_21223_();

            // The run is started directly at tick 2 rather than by a zombie at the mower.
            helper.m_177306_(2L, mower::start);
            helper.m_177306_(50L, () -> {
                helper.m_246336_(mower.m_213877_(), "The mower lives on: " + mower.state()
                        + " at " + HordeTestKit.at(helper, mower));
                // The mutant must keep exactly its starting health.
                helper.m_246336_(mutant.m_6084_() && mutant.m_21223_() == health,
                        "The mutant: " + mutant.m_21223_() + " of " + health);
                // It does not get past him.
                helper.m_246336_(behind.m_6084_() && behind.m_21223_() == behind.m_21233_()
                                && Lawnmower.testKills == 0,
                        "The zombie behind him: " + behind.m_21223_() + ", mowed "
                                + Lawnmower.testKills);
                // Starting from x = 1, the mower must break after 2 to 4 blocks, before reaching
                // the mutant's own column.
                helper.m_246336_(Lawnmower.testLastRun >= 2 && Lawnmower.testLastRun <= 4,
                        "It broke after " + Lawnmower.testLastRun + " blocks");
                helper.m_177412_();
            });
        });
    }

    // ── The lane the mower passes ───────────────────────────────────────────────

    /** Lays lane <code>z</code>: a floor, tall grass, a poppy, crops on farmland and a block at the end. */
    private static void lane(GameTestHelper helper, int z) {
        // Floor blocks fill x = 2 to 10, so a mower at x = 1 has nine floor blocks ahead before
        // the end block at x = 11.
        for (int x = 2; x <= 10; x++) {
            put(helper, x, 1, z, Blocks.f_50440_.m_49966_());
        }
        // The two crop columns stand on farmland whose moisture property is 7 instead of the floor
        // block.
        put(helper, 6, 1, z, Blocks.f_50093_.m_49966_().m_61124_(FarmBlock.f_53243_, 7));
        put(helper, 7, 1, z, Blocks.f_50093_.m_49966_().m_61124_(FarmBlock.f_53243_, 7));
        // Tall grass is two blocks, a LOWER half at y = 2 and an UPPER half at y = 3, and both
        // must be set for the plant to be whole.
        put(helper, 3, 2, z, Blocks.f_50359_.m_49966_()
                .m_61124_(DoublePlantBlock.f_52858_, DoubleBlockHalf.LOWER));
        put(helper, 3, 3, z, Blocks.f_50359_.m_49966_()
                .m_61124_(DoublePlantBlock.f_52858_, DoubleBlockHalf.UPPER));
        put(helper, 5, 2, z, Blocks.f_50112_.m_49966_());
        // These blocks sit one above each crop, at y = 3 over x = 6 and 7, the height the blade
        // passes through.
        put(helper, 6, 3, z, Blocks.f_152480_.m_49966_());
        put(helper, 7, 3, z, Blocks.f_152480_.m_49966_());
        // Age 7 is the crop's highest age; cropsStand checks it again, so a cut or replant would
        // show.
        put(helper, 6, 2, z, Blocks.f_50092_.m_49966_().m_61124_(CropBlock.f_52244_, 7));
        put(helper, 7, 2, z, Blocks.f_50249_.m_49966_().m_61124_(CropBlock.f_52244_, 7));
        // The block at x = 11 ends the lane and the path.
        put(helper, 11, 2, z, Blocks.f_50069_.m_49966_());
    }

    private static void put(GameTestHelper helper, int x, int y, int z, BlockState state) {
        // 18: update clients, known shape
        helper.m_177100_().m_7731_(helper.m_177449_(new BlockPos(x, y, z)), state, 18);
    }

    /**
     * Reads the block at a test-relative position, the same conversion put uses.
     */
    private static BlockState at(GameTestHelper helper, int x, int y, int z) {
        return helper.m_177100_().m_8055_(helper.m_177449_(new BlockPos(x, y, z)));
    }

    /**
     * Builds the failure text: true or false for each grass half and for the poppy still being
     * there.
     */
    private static String grass(GameTestHelper helper, int z) {
        return "tall grass " + at(helper, 3, 2, z).m_60713_(Blocks.f_50359_)
                + "/" + at(helper, 3, 3, z).m_60713_(Blocks.f_50359_)
                + ", poppy " + at(helper, 5, 2, z).m_60713_(Blocks.f_50112_);
    }

    /**
     * True only when both crops are still their own blocks, the first still at age 7, and both
     * farmland blocks remain.
     */
    private static boolean cropsStand(GameTestHelper helper, int z) {
        return at(helper, 6, 2, z).m_60713_(Blocks.f_50092_)
                && at(helper, 6, 2, z).m_61143_(CropBlock.f_52244_) == 7
                && at(helper, 7, 2, z).m_60713_(Blocks.f_50249_)
                && at(helper, 6, 1, z).m_60713_(Blocks.f_50093_)
                && at(helper, 7, 1, z).m_60713_(Blocks.f_50093_);
    }

    /** The blade cuts the grass and never the crop it passes through. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_199_mow_grass", m_177042_ = 240)
    public static void mowerCutsGrassNotCrops(GameTestHelper helper) {
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            // Homes are cleared first so that no home near the lanes keeps the first two from
            // being cut.
            NestManager.data(level).homes.clear();

            var owner = ZenroVelTests.realPlayer(helper, 13, 14);
            // Three lanes at z = 3, 7 and 11, four blocks apart, one per mower in this test.
            for (int z : new int[] {3, 7, 11}) {
                lane(helper, z);
            }
            // The first lane's path runs nine blocks up to the block at its end.
            Lawnmower.Path way = Lawnmower.path(level, helper.m_177449_(new BlockPos(1, 2, 3)),
                    Direction.EAST, SZConfig.huntersMowerRange());
            helper.m_246336_(way.steps() == 9, "The path is " + way.steps() + " blocks: "
                    + way.points());

            Lawnmower a = FortTestKit.mower(helper, 1, 2, 3, Direction.EAST, owner);
            // The run starts 15 ticks in and is checked at 55, once the 9 blocks are done.
            helper.m_177306_(15L, a::start);
            helper.m_177306_(55L, () -> {
                // The run must match the computed path exactly and stay within 10 blocks.
                helper.m_246336_(a.m_213877_() && Lawnmower.testLastRun == way.steps()
                                && Lawnmower.testLastRun <= 10,
                        "Lane 1: removed " + a.m_213877_() + ", run " + Lawnmower.testLastRun
                                + ", the path " + way.steps());
                helper.m_246336_(!at(helper, 3, 2, 3).m_60713_(Blocks.f_50359_)
                                && !at(helper, 3, 3, 3).m_60713_(Blocks.f_50359_)
                                && !at(helper, 5, 2, 3).m_60713_(Blocks.f_50112_),
                        "Lane 1 not cut: " + grass(helper, 3));
                helper.m_246336_(cropsStand(helper, 3),
                        "Lane 1's crops: " + at(helper, 6, 2, 3)
                                + ", " + at(helper, 7, 2, 3) + ", " + at(helper, 6, 1, 3));

                // With mowerCutsGrass off the grass stays.
                SZConfig.testMowerCutsGrass = false;
                Lawnmower b = FortTestKit.mower(helper, 1, 2, 7, Direction.EAST, owner);
                b.start();
                helper.m_177306_(40L, () -> {
                    helper.m_246336_(b.m_213877_()
                                    && at(helper, 3, 2, 7).m_60713_(Blocks.f_50359_)
                                    && at(helper, 3, 3, 7).m_60713_(Blocks.f_50359_)
                                    && at(helper, 5, 2, 7).m_60713_(Blocks.f_50112_) && cropsStand(helper, 7),
                            "mowerCutsGrass off: " + grass(helper, 7) + ", removed " + b.m_213877_());
                    // Resetting to null after the lane 2 check gives the normal setting back for
                    // lane 3 and later tests.
                    SZConfig.testMowerCutsGrass = null;

                    // Next to a home, even an absent player's, the grass stays too.
                    NestManager.data(level).homes.respawn(UUID.randomUUID(),
                            helper.m_177449_(new BlockPos(5, 2, 13)), level.m_46468_() / 24000L);
                    Lawnmower c = FortTestKit.mower(helper, 1, 2, 11, Direction.EAST, owner);
                    c.start();
                    helper.m_177306_(40L, () -> {
                        // The home is cleared before the checks so it does not outlast this test
                        // even when one fails.
                        NestManager.data(level).homes.clear();
                        // Lane 3 must keep its lower grass half, poppy and crops, though the mower
                        // still ran and was removed.
                        helper.m_246336_(c.m_213877_()
                                        && at(helper, 3, 2, 11).m_60713_(Blocks.f_50359_)
                                        && at(helper, 5, 2, 11).m_60713_(Blocks.f_50112_)
                                        && cropsStand(helper, 11),
                                "An absent player's home: " + grass(helper, 11)
                                        + ", removed " + c.m_213877_());
                        ZenroVelTests.leave(helper, owner);
                        helper.m_177412_();
                    });
                });
            });
        });
    }

    // ── Riding it ───────────────────────────────────────────────────────────────

    /** Riding it: the ride lasts a set time, and getting off early breaks it. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_199_mow_ride", m_177042_ = 160)
    public static void rideForThirtySeconds(GameTestHelper helper) {
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            // Two seconds instead of thirty.
            Lawnmower.testRideTicks = 40;
            var rider = ZenroVelTests.realPlayer(helper, 1, 4);
            var cold = ZenroVelTests.realPlayer(helper, 1, 11);
            Lawnmower a = FortTestKit.mower(helper, 2, 2, 4, Direction.EAST, rider);
            Lawnmower b = FortTestKit.mower(helper, 2, 2, 11, Direction.EAST, cold);
            Zombie zombie = FortTestKit.still(helper, EntityType.f_20501_, 6, 4, 20);
            Villager villager = FortTestKit.standing(helper, EntityType.f_20492_, 10, 4);

            // Use without sneaking mounts the player, in contrast with the sneak + use take-back
            // in mowerRecipeAndPlacing.
            InteractionResult up = a.m_6096_(rider, InteractionHand.MAIN_HAND);
            helper.m_246336_(up.m_19077_()
                            && rider.m_20202_() == a && a.state() == Lawnmower.State.RIDDEN && a.rideLeft() == 40,
                    "Not riding: " + rider.m_20202_() + ", " + a.state());
            helper.m_246336_(b.m_6096_(cold, InteractionHand.MAIN_HAND).m_19077_()
                            && cold.m_20202_() == b,
                    "The second rider is not on");

            // Move the ridden mower forward each tick, as driving would.
            final int[] driven = {0};
            helper.m_177423_(() -> {
                // At most 25 moves of 0.3 blocks, 7.5 blocks in all, carry mower a from x = 2 past
                // the zombie at x = 6 and up to the villager at x = 10.
                if (a.state() == Lawnmower.State.RIDDEN && driven[0] < 25) {
                    a.m_6034_(a.m_20185_() + 0.3, a.m_20186_(), a.m_20189_());
                    driven[0]++;
                }
            });

            // Getting off early breaks the mower.
            helper.m_177306_(5L, () -> {
                // Rider cold gets off at tick 5, long before the 40 ticks end, so mower b must be
                // BROKEN at once.
                cold.m_8127_();
                helper.m_246336_(b.state() == Lawnmower.State.BROKEN && cold.m_20202_() == null,
                        "Off early: " + b.state());
            });
            // Before the time is up he is still on it.
            helper.m_177306_(32L, () -> helper.m_246336_(
                    rider.m_20202_() == a && a.state() == Lawnmower.State.RIDDEN,
                    "Set down too early: " + a.state()));
            // Broken at tick 5, mower b must be gone by tick 30.
            helper.m_177306_(30L, () -> helper.m_246336_(b.m_213877_(),
                    "The second mower stands on: " + b.state()));
            // When the ride time runs out he is set down.
            helper.m_177306_(60L, () -> {
                // By tick 60 the ride is over: the rider is off, and the mower is either BROKEN or
                // already removed.
                helper.m_246336_(rider.m_20202_() == null
                                && (a.state() == Lawnmower.State.BROKEN || a.m_213877_()),
                        "After the ride: on " + rider.m_20202_() + ", " + a.state());
                // Only the zombie in a's lane was in reach, so exactly one kill is expected; b's
                // lane had none.
                helper.m_246336_(!zombie.m_6084_() && zombie.getPersistentData().m_128471_("SzMowed")
                                && Lawnmower.testKills == 1,
                        "The zombie driven into: alive " + zombie.m_6084_()
                                + ", mowed " + Lawnmower.testKills);
                helper.m_246336_(villager.m_6084_() && villager.m_21223_() == villager.m_21233_()
                                && Lawnmower.testPushed.contains(villager.m_20148_()),
                        "The villager: " + villager.m_21223_()
                                + ", pushed " + Lawnmower.testPushed.contains(villager.m_20148_()));
            });
            // By then the ridden mower is gone.
            helper.m_177306_(80L, () -> {
                // By tick 80 the ridden mower must be removed, not just broken.
                helper.m_246336_(a.m_213877_() && rider.m_20202_() == null,
                        "The ridden mower stands on: " + a.state());
                ZenroVelTests.leave(helper, rider);
                ZenroVelTests.leave(helper, cold);
                helper.m_177412_();
            });
        });
    }

    // ── Redstone ────────────────────────────────────────────────────────────────

    /** A new signal starts it, and a signal already there does not. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_199_mow_redstone", m_177042_ = 100)
    public static void redstoneStartsIt(GameTestHelper helper) {
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            // A lever on the floor beside the first mower.
            BlockPos lever = new BlockPos(2, 2, 2);
            level.m_46597_(helper.m_177449_(lever),
                    Blocks.f_50164_.m_49966_().m_61124_(LeverBlock.f_53179_, AttachFace.FLOOR));
            Lawnmower a = FortTestKit.mower(helper, 2, 2, 3, Direction.EAST, null);
            level.m_46597_(helper.m_177449_(new BlockPos(2, 2, 8)), Blocks.f_50069_.m_49966_());
            // The button is on the west face of the block at (2, 2, 8), and mower b stands on that
            // block, so the signal reaches it from below.
            BlockPos button = SiegeTestKit.onWall(helper, Blocks.f_50124_, 2, 2, 8, Direction.WEST);
            Lawnmower b = FortTestKit.mower(helper, 2, 3, 8, Direction.EAST, null);

            // A lever that is already on when the mower is set beside it.
            BlockPos on = new BlockPos(2, 2, 12);
            // This lever is on before its mower exists, so the mower meets a signal that is
            // already there, not a new one.
            level.m_46597_(helper.m_177449_(on),
                    Blocks.f_50164_.m_49966_().m_61124_(LeverBlock.f_53179_, AttachFace.FLOOR)
                            .m_61124_(LeverBlock.f_54622_, true));
            Lawnmower already = FortTestKit.mower(helper, 2, 2, 13, Direction.EAST, null);

            // At tick 6 both mowers must still be IDLE with no signal; only then are the lever
            // pulled and the button pressed.
            helper.m_177306_(6L, () -> {
                helper.m_246336_(a.state() == Lawnmower.State.IDLE && b.state() == Lawnmower.State.IDLE,
                        "Started with no signal: " + a.state() + ", " + b.state());
                helper.m_177421_(lever);
                helper.m_177385_(button);
            });
            // By tick 14 the two new signals have started a and b, while the old signal must have
            // left the third mower IDLE.
            helper.m_177306_(14L, () -> {
                helper.m_246336_(a.state() == Lawnmower.State.RUNNING, "The lever did not start it: " + a.state());
                helper.m_246336_(b.state() == Lawnmower.State.RUNNING,
                        "The button under it did not start it: " + b.state());
                helper.m_246336_(already.state() == Lawnmower.State.IDLE,
                        "A signal already on when it was set started it: " + already.state());

                // The recipe follows the hunters switch.
                helper.m_246336_(new HuntersCondition("lawnmower").test(ICondition.IContext.EMPTY)
                                && SZConfig.huntersLawnmower(),
                        "hunters.lawnmower is off by default");
                // The override is set only around this one test of the condition and put back to
                // null right after.
                SZConfig.testHunters = false;
                boolean without = new HuntersCondition("lawnmower").test(ICondition.IContext.EMPTY);
                SZConfig.testHunters = null;
                helper.m_246336_(!without, "The switch off does not switch the recipe off");
                // The recipe must still be loaded under zenrovel:lawnmower.
                helper.m_246336_(level.m_7465_()
                                .m_44043_(new ResourceLocation("zenrovel", "lawnmower")).isPresent(),
                        "No lawnmower recipe");
                helper.m_177412_();
            });
        });
    }
}
