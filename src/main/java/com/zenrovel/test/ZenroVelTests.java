package com.zenrovel.test;
import com.zenrovel.ai.DigPlanner;
import com.zenrovel.ai.Hearing;
import com.zenrovel.ai.Role;
import com.zenrovel.ai.Roles;
import com.zenrovel.ai.Scaffolding;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.registry.ModBlocks;
import com.zenrovel.registry.ModItems;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * GameTests for the smart zombie AI. Most zombies here are given their prey (setTarget) and the
 * behaviour under test is how they act on it: through walls, up towers and across gaps.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class ZenroVelTests {

    private static final String ARENA = "arena";

    /** A zombie breaks through the hut wall to reach prey inside. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_break", m_177042_ = 900)
    public static void breaksThroughWallToReachPrey(GameTestHelper h) {
        // Every test calls its setup helper first, so each arena starts from the same base state.
        setup(h);
        // Hut walls plus a roof at y 4.
        for (int x = 9; x <= 13; x++) for (int z = 6; z <= 10; z++) for (int y = 2; y <= 4; y++) {
            // The walls stand on the hut's outline at y 2 and 3, and the roof covers the whole 5x5
            // square at y 4, so the villager inside is fully enclosed.
            if (isHutWall(x, z) || y == 4) {
                h.m_177107_(x, y, z, Blocks.f_50705_);
            }
        }
        Villager villager = h.m_177321_(EntityType.f_20492_, 11, 2, 8);
        // The zombie starts at x 3, outside the hut on the villager's row, so a wall block always
        // stands between them.
        Zombie zombie = zombie(h, 3, 8);
        zombie.m_6710_(villager);
        h.m_177361_(() -> h.m_246336_(wasAttacked(villager),
                "The zombie did not break into the hut" + describe(h, zombie)));
    }

    /** A zombie builds a scaffold up to prey out of reach on a pillar. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_pillar", m_177042_ = 900)
    public static void buildsPillarUpToPrey(GameTestHelper h) {
        setup(h);
        // The pillar is four blocks tall (y 2 to 5), so the villager at y 6 stands on its top and
        // is out of reach from the ground.
        for (int y = 2; y <= 5; y++) h.m_177107_(8, y, 8, Blocks.f_50080_);
        // The villager stands on top of the pillar.
        Villager villager = h.m_177321_(EntityType.f_20492_, 8, 6, 8);
        Zombie zombie = zombie(h, 4, 8);
        zombie.m_6710_(villager);
        // At least three scaffold blocks are required, so reaching the villager any other way does
        // not pass this test.
        h.m_177361_(() -> h.m_246336_(
                count(h, ModBlocks.ROTTEN_SCAFFOLD.get()) >= 3 && wasAttacked(villager),
                "The zombie did not climb up to its prey" + describe(h, zombie)
                        + " scaffold=" + count(h, ModBlocks.ROTTEN_SCAFFOLD.get())
                        + " villager removed=" + villager.m_213877_() + " hp=" + villager.m_21223_()
                        + " at " + villager.m_20183_().m_121996_(h.m_177449_(BlockPos.f_121853_)).m_123344_()));
    }

    /** A zombie gets across a lava moat to reach prey. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_bridge", m_177042_ = 900)
    public static void bridgesOverLava(GameTestHelper h) {
        setup(h);
        // The lava strip is three blocks wide (x 7 to 9) and runs the full arena length (z 1 to
        // 14), so there is no way around it. Stone is laid underneath so the lava has a floor.
        for (int x = 7; x <= 9; x++) for (int z = 1; z <= 14; z++) {
            h.m_177107_(x, 0, z, Blocks.f_50069_);
            h.m_177107_(x, 1, z, Blocks.f_49991_);
        }
        Villager villager = h.m_177321_(EntityType.f_20492_, 12, 2, 8);
        Zombie zombie = zombie(h, 3, 8);
        zombie.m_6710_(villager);
        h.m_177361_(() -> h.m_246336_(wasAttacked(villager),
                "The zombie did not get across the lava" + describe(h, zombie)));
    }

    /** A zombie with no target comes over to a noise. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_hearing", m_177042_ = 400)
    public static void comesToCheckOutANoise(GameTestHelper h) {
        setup(h);
        Zombie zombie = zombie(h, 2, 2);
        // The noise is the centre of the block at relative (13, 2, 13), which is the opposite
        // corner from the zombie at (2, 2).
        Vec3 noise = Vec3.m_82539_(h.m_177449_(new BlockPos(13, 2, 13)));
        // The noise is emitted a few ticks in, after the zombie has spawned, so it is there to
        // hear it. The zombie has no target, so only the noise can draw it across.
        h.m_177306_(5, () -> Hearing.emit(h.m_177100_(), noise, 24, null));
        // The check is a squared distance, so 9 means within 3 blocks of the noise.
        h.m_177361_(() -> h.m_246336_(
                zombie.m_20238_(noise) < 9,
                "The zombie did not come to the noise" + describe(h, zombie)));
    }

    /** A zombie that has a target calls its horde mates. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_horde", m_177042_ = 400)
    public static void hordeAnswersTheCall(GameTestHelper h) {
        setup(h);
        Player bait = bait(h, 3, 3);
        // The friend spawns far away at (12, 12) and never gets a target. Only the caller's horde
        // call can bring it within 5 blocks of the bait (25 is the squared distance).
        Zombie friend = zombie(h, 12, 12);
        Zombie caller = zombie(h, 6, 3);
        caller.m_6710_(bait);
        h.m_177361_(() -> h.m_246336_(
                friend.m_20280_(bait) < 25.0,
                "The other zombie did not answer the horde call" + describe(h, friend)));
    }

    /** After losing sight of prey a zombie keeps searching the last known spot instead of wandering off. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_memory", m_177042_ = 400)
    public static void searchesWherePreyWasLastSeen(GameTestHelper h) {
        setup(h);
        Player bait = bait(h, 12, 12);
        // The bait's position is saved before it is moved, so this is the spot the zombie last saw
        // it.
        Vec3 seenAt = bait.m_20182_();
        Zombie zombie = zombie(h, 2, 2);
        zombie.m_6710_(bait);
        // After 20 ticks the zombie has had time to see its prey. The bait is then lifted 60
        // blocks up and the target is cleared, so only the zombie's memory of the spot can keep it
        // there.
        h.m_177306_(20, () -> {
            // The prey slips out of sight, far above the roof.
            bait.m_6034_(seenAt.f_82479_, seenAt.f_82480_ + 60, seenAt.f_82481_);
            zombie.m_6710_(null);
        });
        // Requiring more than 25 ticks means the check cannot pass before the prey vanished at
        // tick 20. It only passes once the zombie has been near the spot after the target was
        // dropped.
        h.m_177361_(() -> h.m_246336_(
                h.m_177436_() > 25 && zombie.m_20238_(seenAt) < 9.0,
                "The zombie gave up instead of searching" + describe(h, zombie)));
    }

    /** A zombie hears a block being broken nearby and comes to check it out. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_hearing_event", m_177042_ = 400)
    public static void hearsABlockBeingBroken(GameTestHelper h) {
        setup(h);
        BlockPos stone = new BlockPos(12, 2, 12);
        h.m_177245_(stone, Blocks.f_50069_);
        Zombie zombie = zombie(h, 4, 4);
        // The block is broken at tick 5, once the zombie exists. The breaking itself must be the
        // only thing that draws the zombie over.
        h.m_177306_(5, () -> h.m_177434_(stone));
        Vec3 noise = Vec3.m_82539_(h.m_177449_(stone));
        h.m_177361_(() -> h.m_246336_(zombie.m_20238_(noise) < 9.0,
                "The zombie did not hear the block break" + describe(h, zombie)));
    }

    /** A pack surrounds its prey instead of all taking the shortest path and blocking each other. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_flank", m_177042_ = 300)
    public static void packSurroundsItsPrey(GameTestHelper h) {
        setup(h);
        // Open ground; the bait stands at the far side.
        Player bait = bait(h, 13, 8);
        // Three zombies start close together on the same side, so without flanking they would all
        // take the same line.
        List<Zombie> pack = List.of(zombie(h, 3, 8), zombie(h, 2, 6), zombie(h, 2, 10));
        pack.forEach(z -> z.m_6710_(bait));
        // This only checks that some zombie switched to flanking, not where each one ended up.
        h.m_177361_(() -> h.m_246336_(
                pack.stream().anyMatch(z -> ZombieMind.get(z).flanking),
                "Nobody tried to flank" + describe(h, pack.get(1))));
    }

    /** An iron-block wall is beyond the zombie's strength - it does not get into the hut. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_iron", m_177042_ = 500)
    public static void ironWallsHold(GameTestHelper h) {
        setup(h);
        // Same hut as in the wall-breaking test, built of iron blocks.
        for (int x = 9; x <= 13; x++) for (int z = 6; z <= 10; z++) for (int y = 2; y <= 4; y++) {
            if (isHutWall(x, z) || y == 4) {
                h.m_177107_(x, y, z, Blocks.f_50075_);
            }
        }
        Villager villager = h.m_177321_(EntityType.f_20492_, 11, 2, 8);
        Zombie zombie = zombie(h, 3, 8);
        zombie.m_6710_(villager);
        // The check runs at a fixed tick instead of succeeding as soon as it can. The test has to
        // prove that nothing broke during the whole wait.
        h.m_177127_(400, () -> {
            // 57 is the number of iron blocks in the hut as built above. Any lower count means the
            // zombie broke one.
            h.m_246336_(count(h, Blocks.f_50075_) == 57 && !wasAttacked(villager),
                    "The zombie broke an iron wall" + describe(h, zombie));
            h.m_177412_();
        });
    }

    /** Scaffold placed by a zombie schedules its own crumbling. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_scaffold")
    public static void scaffoldCrumblesByItself(GameTestHelper h) {
        setup(h);
        Zombie builder = zombie(h, 3, 3);
        BlockPos pos = h.m_177449_(new BlockPos(7, 2, 7));
        // The scaffold is placed directly, without any AI running, so this only tests that placing
        // it schedules a block tick.
        h.m_246336_(Scaffolding.place(h.m_177100_(), pos, builder), "Could not place scaffold");
        h.m_246336_(h.m_177100_().m_183326_().m_183582_(pos, ModBlocks.ROTTEN_SCAFFOLD.get()),
                "Scaffold will never crumble");
        h.m_177412_();
    }

    /** A zombie tunnels under obsidian walls to reach a villager inside. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_tunnel", m_177042_ = 1200)
    public static void tunnelsUnderObsidianWalls(GameTestHelper h) {
        setup(h);
        // The arena is built only once its area is loaded, so the block edits and spawns land in
        // the level.
        whenLoaded(h, () -> {
            Villager villager = obsidianBox(h, false);
            Zombie zombie = zombie(h, 4, 8);
            zombie.m_6710_(villager);
            // The box is 27 obsidian blocks minus the two hollow blocks in the middle column, so
            // 25. The count staying at 25 proves the zombie dug under the box and did not break
            // through it.
            h.m_177361_(() -> h.m_246336_(
                    wasAttacked(villager) && count(h, Blocks.f_50080_) == 25,
                    "The zombie did not dig its way in" + describe(h, zombie)));
        });
    }

    /** With obsidian under the villager's floor as well, the box is safe. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_sealed", m_177042_ = 800)
    public static void sealedObsidianBoxIsSafe(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            Villager villager = obsidianBox(h, true);
            Zombie zombie = zombie(h, 4, 8);
            zombie.m_6710_(villager);
            h.m_177127_(700, () -> {
                // The sealed box has one more block under the villager, so 26. The count must stay
                // at 26, and the villager must be unhurt, right up to tick 700.
                h.m_246336_(!wasAttacked(villager) && count(h, Blocks.f_50080_) == 26,
                        "The zombie got into a sealed box" + describe(h, zombie));
                h.m_177412_();
            });
        });
    }

    /** The tunnel also works when the surface is a dirt path. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_tunnel_path", m_177042_ = 1200)
    public static void tunnelsFromADirtPath(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            // The surface block here differs from the dirt beneath it, so the zombie must also dig
            // through the top layer.
            Villager villager = obsidianBox(h, false, Blocks.f_50493_, Blocks.f_152481_);
            Zombie zombie = zombie(h, 4, 8);
            zombie.m_6710_(villager);
            h.m_177361_(() -> h.m_246336_(wasAttacked(villager),
                    "The zombie did not dig in from a dirt path" + describe(h, zombie)));
        });
    }

    /** Digging through deepslate is slow, but the zombie keeps at it. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_tunnel_slow", m_177042_ = 2400)
    public static void tunnelsThroughHardStone(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            // Deepslate is used for the surface as well as the ground below it, so every block dug
            // is slow. That is why the time limit is 2400 ticks.
            Villager villager = obsidianBox(h, false, Blocks.f_152550_, Blocks.f_152550_);
            Zombie zombie = zombie(h, 4, 8);
            zombie.m_6710_(villager);
            h.m_177361_(() -> h.m_246336_(wasAttacked(villager),
                    "The zombie gave up digging through deepslate" + describe(h, zombie)));
        });
    }

    /** A zombie digs under a wall it cannot jump over. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_tunnel_wall", m_177042_ = 1200)
    public static void tunnelsUnderAWallItCannotJump(GameTestHelper h) {
        setup(h);
        fillGround(h, Blocks.f_50493_, Blocks.f_50493_);
        // The wall runs the full arena length at x 8, so the zombie cannot walk around it.
        for (int z = 1; z <= 14; z++) {
            h.m_177107_(8, 2, z, Blocks.f_152554_); // wall between the zombie and the villager
        }
        Villager villager = h.m_177321_(EntityType.f_20492_, 12, 2, 8);
        Zombie zombie = zombie(h, 4, 8);
        zombie.m_6710_(villager);
        // The wall still has all 14 blocks, so the zombie got through underneath it, not through
        // the wall.
        h.m_177361_(() -> h.m_246336_(wasAttacked(villager)
                        && count(h, Blocks.f_152554_) == 14,
                "The zombie did not get under the wall" + describe(h, zombie)));
    }

    /** With mobGriefing turned off mid-tunnel, the zombie stops digging. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_tunnel_griefing", m_177042_ = 1200)
    public static void tunnelStopsWhenMobGriefingIsTurnedOff(GameTestHelper h) {
        setup(h);
        Villager villager = obsidianBox(h, false, Blocks.f_50493_, Blocks.f_50493_);
        Zombie zombie = zombie(h, 4, 8);
        zombie.m_6710_(villager);
        // These are one-element arrays so the tick lambdas can change them.
        long[] switchedOffAt = {-1};
        int[] dirtLeft = {0};
        h.m_177423_(() -> {
            // The game rule is switched off only once, on the first tick the zombie is tunnelling.
            if (switchedOffAt[0] >= 0) return;
            if (ZombieMind.get(zombie).siegeActivity != ZombieMind.Activity.TUNNEL) return;
            h.m_177100_().m_46469_().m_46170_(GameRules.f_46132_)
                    .m_46246_(false, h.m_177100_().m_7654_());
            switchedOffAt[0] = h.m_177436_();
            // The dirt left at the moment of the switch is the baseline for the final check.
            dirtLeft[0] = countIn(h, Blocks.f_50493_, -2, 1);
        });
        h.m_177361_(() -> {
            // Until this holds, the check fails and is retried, so the test keeps waiting instead
            // of failing early.
            h.m_246336_(switchedOffAt[0] >= 0 && h.m_177436_() > switchedOffAt[0] + 300,
                    "Waiting for the tunnel to start");
            // Well after the switch: at most one more block dug and the villager untouched.
            h.m_246336_(countIn(h, Blocks.f_50493_, -2, 1) >= dirtLeft[0] - 1 && !wasAttacked(villager),
                    "The zombie kept digging with mobGriefing off" + describe(h, zombie));
        });
    }

    /** Fills x and z 1..14 from y -2 to 1 with the ground block, the top layer (y 1) with the surface block. */
    private static void fillGround(GameTestHelper h, Block ground, Block surface) {
        // y 1 gets the surface block and y -2 to 0 get the ground block, so the ground is four
        // layers deep.
        for (int x = 1; x <= 14; x++) for (int z = 1; z <= 14; z++) for (int y = -2; y <= 1; y++) {
            h.m_177107_(x, y, z, y == 1 ? surface : ground);
        }
    }

    /**
     * Fresh dirt ground with a 3x3 obsidian box at relative (9..11, 2..4, 7..9), hollow in the middle
     * column below the roof, and a villager inside. {@code sealed} also puts obsidian under the villager.
     */
    private static Villager obsidianBox(GameTestHelper h, boolean sealed) {
        return obsidianBox(h, sealed, Blocks.f_50493_, Blocks.f_50493_);
    }

    private static Villager obsidianBox(GameTestHelper h, boolean sealed, Block ground, Block surface) {
        fillGround(h, ground, surface);
        for (int x = 9; x <= 11; x++) for (int z = 7; z <= 9; z++) for (int y = 2; y <= 4; y++) {
            // The condition skips only x 10, z 8 at y 2 and 3. That leaves the space where the
            // villager stands and keeps the roof whole.
            if (y == 4 || x != 10 || z != 8) {
                h.m_177107_(x, y, z, Blocks.f_50080_);
            }
        }
        // Sealing fills the block the villager stands on, so there is no dirt left to tunnel up
        // through into the box.
        if (sealed) h.m_177107_(10, 1, 8, Blocks.f_50080_);
        return h.m_177321_(EntityType.f_20492_, 10, 2, 8);
    }

    // ----- Zombie roles -----

    /** A normal zombie breaks the hut door but never the planks. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_roles_door", m_177042_ = 900)
    public static void rolesNormalZombieBreaksTheDoorButNotThePlanks(GameTestHelper h) {
        setupRoles(h);
        whenLoaded(h, () -> {
            Villager villager = plankHut(h, true);
            Zombie zombie = zombie(h, 3, 8);
            zombie.m_6710_(villager);
            // 55 is two fewer than the 57 of the full hut. This allows for exactly the door being
            // broken and no planks.
            h.m_177361_(() -> h.m_246336_(
                    wasAttacked(villager) && count(h, Blocks.f_50705_) == 55,
                    "The normal zombie did not get in through the door (or broke planks)" + describe(h, zombie)));
        });
    }

    /** A zombie that cannot get in (planks) calls a breaker over. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_roles_help", m_177042_ = 1000)
    public static void rolesStuckZombieCallsABreaker(GameTestHelper h) {
        setupRoles(h);
        plankHut(h, false);
        Player bait = bait(h, 11, 8);
        Zombie normal = zombie(h, 6, 8);
        normal.m_6710_(bait);
        // The breaker starts far off at (3, 13) with no target, so it only comes if the stuck
        // zombie calls it.
        Zombie breaker = zombieWith(h, 3, 13, new net.minecraft.world.item.ItemStack(Items.f_42428_));
        // Any block count below 57 passes, so it does not matter which zombie broke in.
        h.m_177361_(() -> h.m_246336_(
                count(h, Blocks.f_50705_) < 57,
                "Nobody broke into the hut" + describe(h, normal) + describe(h, breaker)));
    }

    /** A diamond miner cuts obsidian a normal zombie can never touch. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_roles_diamond", m_177042_ = 2400)
    public static void rolesDiamondMinerBreaksObsidian(GameTestHelper h) {
        setupRoles(h);
        // The box is sealed, so there is no way in except by breaking obsidian.
        Villager villager = obsidianBox(h, true);
        Zombie miner = zombieWith(h, 4, 8, new net.minecraft.world.item.ItemStack(Items.f_42390_));
        miner.m_6710_(villager);
        h.m_177361_(() -> h.m_246336_(wasAttacked(villager),
                "The diamond miner did not break in" + describe(h, miner)));
    }

    /** A stone pickaxe is NOT good enough on obsidian. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_roles_stone_pick", m_177042_ = 800)
    public static void rolesStonePickaxeCannotBreakObsidian(GameTestHelper h) {
        setupRoles(h);
        Villager villager = obsidianBox(h, true);
        Zombie miner = zombieWith(h, 4, 8, new net.minecraft.world.item.ItemStack(Items.f_42427_));
        miner.m_6710_(villager);
        h.m_177127_(700, () -> {
            // The 26 obsidian blocks of the sealed box must all remain at tick 700.
            h.m_246336_(!wasAttacked(villager) && count(h, Blocks.f_50080_) == 26,
                    "A stone pickaxe broke obsidian" + describe(h, miner));
            h.m_177412_();
        });
    }

    /** A digger tunnels into the obsidian box. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_roles_digger", m_177042_ = 1200)
    public static void rolesDiggerTunnelsIntoTheBox(GameTestHelper h) {
        setupRoles(h);
        whenLoaded(h, () -> {
            Villager villager = obsidianBox(h, false);
            Zombie digger = zombieWith(h, 4, 8, new net.minecraft.world.item.ItemStack(Items.f_42421_));
            digger.m_6710_(villager);
            h.m_177361_(() -> h.m_246336_(wasAttacked(villager),
                    "The digger did not tunnel in" + describe(h, digger)));
        });
    }

    /** A Builder's scaffolding actually serves the zombies behind it: they climb the stairs up to prey. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_roles_stairs", m_177042_ = 1200)
    public static void rolesBuilderMakesStairsForTheHorde(GameTestHelper h) {
        setupRoles(h);
        platform(h);
        Villager villager = sturdyVillager(h, 11, 5, 8);
        Zombie builder = zombieWith(h, 4, 8, new net.minecraft.world.item.ItemStack(ModItems.ROTTEN_SCAFFOLD.get(), 24));
        List<Zombie> horde = List.of(zombie(h, 3, 4), zombie(h, 3, 12));
        builder.m_6710_(villager);
        horde.forEach(z -> z.m_6710_(villager));
        boolean[] climbed = trackClimb(h, horde, 6);
        h.m_177361_(() -> h.m_246336_(climbed[0],
                "No normal zombie climbed up" + describe(h, builder) + describe(h, horde.get(0)) + scaffoldMap(h) + describe(h, horde.get(1))
                        + " builderHand=" + builder.m_21205_()
                        + " villager removed=" + villager.m_213877_() + " hp=" + villager.m_21223_()
                        + " at " + villager.m_20183_().m_121996_(h.m_177449_(BlockPos.f_121853_)).m_123344_()));
    }

    /** Tool wear: a pickaxe on its last durability breaks after one block. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_roles_wear", m_177042_ = 800)
    public static void rolesToolWearsOut(GameTestHelper h) {
        setupRoles(h);
        // A two-high stone wall to dig through; the villager on its far side.
        for (int z = 1; z <= 14; z++) {
            h.m_177107_(8, 2, z, Blocks.f_50069_);
            h.m_177107_(8, 3, z, Blocks.f_50069_);
        }
        Villager villager = h.m_177321_(EntityType.f_20492_, 12, 2, 8);
        ItemStack pickaxe = new ItemStack(Items.f_42422_);
        // The damage is set one below the tool's maximum, so the next use breaks it.
        pickaxe.m_41721_(pickaxe.m_41776_() - 1); // one hit from breaking
        Zombie miner = zombieWith(h, 4, 8, pickaxe);
        miner.m_6710_(villager);
        // The wall has 2 x 14 = 28 stone blocks, and 27 means exactly one was dug before the
        // pickaxe broke.
        h.m_177361_(() -> h.m_246336_(
                miner.m_21205_().m_41619_() && countIn(h, Blocks.f_50069_, 2, 3) == 27,
                "The worn pickaxe did not break after one block" + describe(h, miner)));
    }

    /** Spawn-gear rolls match the expected specialist and builder rates. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_roles_balance")
    public static void rolesSpawnRatesMatchTheBalance(GameTestHelper h) {
        setupRoles(h);
        // A fixed seed makes the rolled shares repeatable from run to run.
        RandomSource random = RandomSource.m_216335_(42L);
        checkSpecialists(h, random, Difficulty.EASY, 0, 35.0);
        checkSpecialists(h, random, Difficulty.NORMAL, 0, 45.0);
        checkSpecialists(h, random, Difficulty.NORMAL, 30, 60.0);
        checkSpecialists(h, random, Difficulty.HARD, 100, 70.0);
        int builders = 0;
        int specialists = 0;
        // 4000 rolls keep the random spread of the builder share well inside the 3-point
        // allowance.
        for (int i = 0; i < 4000; i++) {
            // The first days wield no diamond, however high the difficulty.
            Roles.Loadout early = Roles.roll(random, Difficulty.HARD, i % 5, true);
            h.m_246336_(early.tier() != Roles.Tier.DIAMOND, "A diamond tool in the first days");
            Roles.Loadout late = Roles.roll(random, Difficulty.NORMAL, 20, true);
            if (late.role() != Role.NORMAL) {
                specialists++;
                if (late.role() == Role.BUILDER) builders++;
            }
        }
        // The share is taken among specialists only. For example, 90 builders out of 600
        // specialists is 15%.
        double builderShare = 100.0 * builders / specialists;
        h.m_246336_(Math.abs(builderShare - 15.0) < 3.0,
                "Builders are " + builderShare + "% of specialists, expected 15%");
        h.m_177412_();
    }

    /** In classic mode the dig planner never plans a route over laid floors. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_classic_planner", m_177042_ = 100)
    public static void classicPlannerNeverLaysFloors(GameTestHelper h) {
        setup(h);
        platform(h); // same ledge the Builder test climbs
        Villager villager = h.m_177321_(EntityType.f_20492_, 11, 5, 8);
        Zombie zombie = zombie(h, 4, 8);
        List<Zombie> others = List.of(zombie(h, 3, 6), zombie(h, 3, 10));
        // The route is planned directly after 10 ticks, without any AI tick. The other zombies are
        // there only so the level looks like the Builder test.
        h.m_177306_(10, () -> {
            LongOpenHashSet localNavBlocked = new LongOpenHashSet();
            List<BlockPos> route = DigPlanner.findRoute(zombie,
                    BlockPos.m_274446_(villager.m_20182_().m_82520_(0, 0.5, 0)), localNavBlocked, true);
            // A null route, meaning no route was found, also passes.
            h.m_246336_(route == null || layFloors(h, route).isEmpty(),
                    "Classic mode planned stairs or bridges: " + route + others.size());
            h.m_177412_();
        });
    }

}
