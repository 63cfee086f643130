/*
 * Game tests that build stone walls in the arena, spawn masons, owners, mercenaries, librarians
 * and wall braces, and then drive the defence code through chains of timed steps. Each test calls
 * setup and then does all its work inside ZenroVelTests.whenLoaded. It reads static counters on
 * Masons, WallHoles, Librarians and WallGuard to see what happened, and it tunes the behaviour
 * through Masons.testHoldTicks and SZConfig.testBraceHits. The helpers here lay walls cell by
 * cell, turn test-relative positions into level positions, spawn masons and braces, find live
 * braces and dropped brace items, and move the clock to the next morning.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.BlockBreaker;
import com.zenrovel.defence.DefenceData;
import com.zenrovel.defence.Librarians;
import com.zenrovel.defence.Masons;
import com.zenrovel.defence.WallBrace;
import com.zenrovel.defence.WallBraceItem;
import com.zenrovel.defence.WallGuard;
import com.zenrovel.defence.WallHoles;
import com.zenrovel.merc.MercKind;
import com.zenrovel.merc.MercMode;
import com.zenrovel.merc.Mercenary;
import com.zenrovel.registry.ModBlocks;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Game tests for the masons and the wall braces. */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class MasonTests {

    private static final String ARENA = "arena";

    /**
     * Each test calls this first, before anything is placed or spawned.
     */
    static void setup(GameTestHelper h) { ZenroVelTests.setup(h); }

    /**
     * Fills a plane at fixed x with block b, for z from z0 to z1 and y from y0 to y1, both ends
     * inclusive, in test-relative coordinates. For example, wallX(h, 3, 2, 13, 2, 3, b) sets 12 ×
     * 2 = 24 cells.
     */
    private static void wallX(GameTestHelper h, int x, int z0, int z1, int y0, int y1, Block b) {
        for (int z = z0; z <= z1; z++)
            for (int y = y0; y <= y1; y++) h.m_177245_(new BlockPos(x, y, z), b);
    }

    /**
     * Same as wallX, for a plane at fixed z running over x from x0 to x1 and y from y0 to y1,
     * inclusive.
     */
    private static void wallZ(GameTestHelper h, int z, int x0, int x1, int y0, int y1, Block b) {
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++) h.m_177245_(new BlockPos(x, y, z), b);
    }

    /**
     * Converts a test-relative position to the level position through the helper. Calls that take
     * the ServerLevel directly (BlockBreaker, WallGuard, WallHoles, setUp) get their positions
     * from here.
     */
    private static BlockPos abs(GameTestHelper h, int x, int y, int z) {
        return h.m_177449_(new BlockPos(x, y, z));
    }

    /**
     * Spawns a villager through MercTestKit.walker at relative (x, z), passing the profession
     * constant f_35595_ and the value 2 as they are. Each test treats the result as the mason
     * under test.
     */
    private static Villager mason(GameTestHelper h, int x, int z) {
        return MercTestKit.walker(h, x, z, VillagerProfession.f_35595_, 2);
    }

    /**
     * Makes a WallBrace at level position (x, 2, z) with the given facing, owner and starting
     * wear. setUp also receives abs(8, 2, 8), which is the centre of every box and search in this
     * class, together with (byte) 0 and 0L.
     */
    private static WallBrace brace(GameTestHelper h, int x, int z, Direction facing,
                                   UUID owner, int wear) {
        WallBrace b = ModEntities.WALL_BRACE.get().m_20615_(h.m_177100_());
        // A null from the entity type fails the test here with a clear message, rather than
        // failing later on a null brace.
        if (b == null) throw new GameTestAssertException("No brace was made");
        b.setUp(abs(h, x, 2, z), facing, (byte) 0, owner, abs(h, 8, 2, 8), wear, 0L);
        // Adds the brace to the level. braces() searches the level, so it cannot see a brace until
        // this has run.
        h.m_177100_().m_7967_(b);
        return b;
    }

    /**
     * Lists braces in the box from relative (0,0,0) to (16,8,16) that pass m_6084_. The tests use
     * the same check to report whether a brace or a mason is alive.
     */
    private static List<WallBrace> braces(GameTestHelper h) {
        return h.m_177100_().m_6443_(WallBrace.class,
                new AABB(abs(h, 0, 0, 0), abs(h, 16, 8, 16)), Entity::m_6084_);
    }

    private static List<ItemEntity> braceItems(GameTestHelper h) {
        // Looks within 16 blocks of abs(8, 2, 8) for item entities that pass m_6084_ and hold a
        // wall brace item. The tests count these to tell a brace that was knocked down as an item
        // from one that wore out and vanished.
        return h.m_177100_().m_6443_(ItemEntity.class, new AABB(abs(h, 8, 2, 8)).m_82400_(16),
                e -> e.m_6084_() && e.m_32055_().m_150930_(ModItems.WALL_BRACE.get()));
    }

    private static void nextMorning(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        // Rounds the time up to the next multiple of 24_000 and adds 1_000. For example, 14_000 /
        // 24_000 = 0, so the time set is (0 + 1) × 24_000 + 1_000 = 25_000. Called at 25_000, it
        // gives 49_000.
        level.m_8615_((level.m_46468_() / 24_000L + 1) * 24_000L + 1_000L);
    }

    /** Blows on dirt leave the sleeping mason be; blows on the wall bring him to hold it,
        which slows the crack to a third, and once his hold time is spent he holds no more. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_197_mason_hold", m_177042_ = 1400)
    public static void masonHoldsTheWall(GameTestHelper h) {
        // Nothing may be placed before setup. The whole body waits for whenLoaded, so the arena
        // exists first.
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            MastersTestKit.on197(h, 14_000L);
            ServerLevel level = h.m_177100_();
            // Cuts the hold to 100 ticks so the test can time it. The later step allows 85 to 160
            // ticks, which leaves room for the ticks spent retrying the checks.
            Masons.testHoldTicks = 100;
            wallX(h, 3, 2, 13, 2, 3, Blocks.f_50652_);
            // This cell lies off the x = 3 wall. The blows aimed at it during phase 0 must neither
            // wake the mason nor count as a hold.
            h.m_177245_(new BlockPos(12, 2, 3), Blocks.f_50493_); // dirt, not part of the wall
            BlockPos wall = abs(h, 3, 2, 8);
            BlockPos dirt = abs(h, 12, 2, 3);
            MercTestKit.owner(h, 13, 8, 8, 8);
            BlockPos bed = MercTestKit.bed(h, 12, 11);
            Villager mason = mason(h, 12, 12);
            // The mason starts in his bed (m_5802_). The first step checks that the blows on the
            // dirt leave m_5803_ true.
            mason.m_5802_(bed);

            // Lambdas can capture only effectively final locals, so mutable state lives in
            // one-element arrays. The same holds for c, at, hitting, ticks and fourth in the other
            // tests.
            int[] phase = {0}; // 0: swing at the dirt, 1: swing at the wall, 2: stop swinging
            float sips = 0.001f;
            // Runs on every tick of the test. Which block it hits depends on phase: the dirt in
            // phase 0, the wall in phase 1, nothing in phase 2.
            h.m_177423_(() -> {
                if (phase[0] == 0) BlockBreaker.hit(level, dirt, sips);
                else if (phase[0] == 1) BlockBreaker.hit(level, wall, sips);
            });

            // c[0] and c[1] are crack readings 20 ticks apart before the hold. c[2] and c[3] are
            // readings 20 ticks apart during it. at[0] is the tick the hold was first seen.
            float[] c = new float[4];
            long[] at = new long[2];
            h.m_177425_()
                    .m_177546_(30, () -> {
                        h.m_246336_(Masons.testHolds == 0 && WallGuard.holdCount() == 0
                                && mason.m_5803_(), "The dirt woke the mason: holds "
                                + Masons.testHolds + ", sleeping " + mason.m_5803_());
                        phase[0] = 1;
                        // Switches the blows to the wall and takes the first unheld crack reading.
                        c[0] = BlockBreaker.crack(level, wall);
                    })
                    .m_177546_(20, () -> {
                        c[1] = BlockBreaker.crack(level, wall);
                        // No hold may begin within these 20 ticks, so c[1] − c[0] measures the
                        // unheld rate.
                        h.m_246336_(WallGuard.holdCount() == 0, "Held too soon");
                    })
                    .m_177552_(() -> h.m_246336_(WallGuard.holdCount() == 1 && Masons.testHolds == 1,
                            "No hold: holds " + Masons.testHolds + ", the mason at "
                                    + mason.m_20183_() + ", sleeping " + mason.m_5803_()))
                    .m_177562_(() -> {
                        c[2] = BlockBreaker.crack(level, wall);
                        at[0] = h.m_177436_();
                        // The hold slows the struck cell and the cell given by m_7494_ (factor
                        // below 0.4, about a third). The cell given by m_122013_(2) keeps the full
                        // factor of 1.0.
                        h.m_246336_(WallGuard.factor(level, wall) < 0.4f
                                        && WallGuard.factor(level, wall.m_7494_()) < 0.4f
                                        && WallGuard.factor(level, wall.m_122013_(2)) == 1.0f,
                                "The hold's cells");
                        // The mason must stand within 1.5 blocks (2.25 squared) of the centre of
                        // relative (4, 2, 8). That is the cell on the x = 4 side of the wall, not
                        // the wall itself.
                        h.m_246336_(mason.m_20238_(Vec3.m_82539_(abs(h, 4, 2, 8))) <= 2.25,
                                "The mason is not inside the wall");
                    })
                    .m_177546_(20, () -> {
                        c[3] = BlockBreaker.crack(level, wall);
                        double before = (c[1] - c[0]) / 20.0;
                        double during = (c[3] - c[2]) / 20.0;
                        // The ratio must fall within 0.05 of one third. For example, before =
                        // 0.001 per tick and during = 0.00033 per tick gives 0.33, inside the band
                        // from 0.2833 to 0.3833. The check before > 0 also rules out dividing by
                        // zero.
                        h.m_246336_(before > 0 && Math.abs(during / before - 0.3333333333333333) <= 0.05,
                                "The crack grows at " + during + " held, " + before + " before");
                    })
                    .m_177552_(() -> h.m_246336_(WallGuard.holdCount() == 0, "The hold goes on"))
                    .m_177562_(() -> {
                        // Counted from the tick the hold was seen to the tick holdCount was seen
                        // back at 0.
                        long took = h.m_177436_() - at[0];
                        h.m_246336_(took >= 85 && took <= 160,
                                "The hold lasted " + took + " ticks, not about 100");
                        at[1] = h.m_177436_();
                    })
                    .m_177546_(60, () -> {
                        // The blows go on for these 60 ticks, yet testHolds is still 1. With his
                        // hold time spent, he starts no new hold.
                        h.m_246336_(Masons.testHolds == 1 && WallGuard.holdCount() == 0,
                                "A new hold with his time spent: " + Masons.testHolds);
                        // The per-tick callback stays registered. Phase 2 turns it into a no-op
                        // for the rest of the test.
                        phase[0] = 2;
                    })
                    .m_177543_();
        });
    }

    /** A zombie on the mason's side of the wall ends his hold at once, and he does not
        go back to it. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_197_mason_flee", m_177042_ = 900)
    public static void masonLeavesAZombieOnHisSide(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            MastersTestKit.on197(h, 14_000L);
            ServerLevel level = h.m_177100_();
            wallX(h, 3, 2, 13, 2, 3, Blocks.f_50652_);
            BlockPos wall = abs(h, 3, 2, 8);
            MercTestKit.owner(h, 13, 8, 8, 8);
            // The mason stands at x = 9, on the same side of the x = 3 wall as the zombie that
            // appears later at x = 6.
            Villager mason = mason(h, 9, 8);

            boolean[] hitting = {true};
            h.m_177423_(() -> {
                // Hits at half the rate the hold test uses, 0.0005 per tick, which is enough to
                // bring him to the wall.
                if (hitting[0]) BlockBreaker.hit(level, wall, 0.0005f);
            });

            long[] at = new long[1];
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(WallGuard.holdCount() == 1,
                            "No hold: the mason at " + mason.m_20183_()))
                    .m_177562_(() -> {
                        Zombie z = MercTestKit.zombie(h, 6, 8);
                        // The zombie must be within 3 blocks of the mason. Otherwise his leaving
                        // would not show that it was the zombie that made him go.
                        h.m_246336_(z.m_20270_(mason) <= 3, "The zombie is "
                                + z.m_20270_(mason) + " off");
                        at[0] = h.m_177436_();
                    })
                    .m_177552_(() -> h.m_246336_(WallGuard.holdCount() == 0 && Masons.testFled == 1,
                            "He holds on beside a zombie"))
                    .m_177562_(() -> {
                        // He must drop the hold within 12 ticks of the zombie being spawned.
                        h.m_246336_(h.m_177436_() - at[0] <= 12, "He left after "
                                + (h.m_177436_() - at[0]) + " ticks");
                        // A factor of 1.0 means the hold's slowing is gone from the struck cell.
                        h.m_246336_(WallGuard.factor(level, wall) == 1.0f, "The wall is still held");
                    })
                    .m_177546_(60, () -> {
                        // The wall is still being hit for these 60 ticks. testHolds staying at 1
                        // shows he did not return to the wall.
                        h.m_246336_(Masons.testHolds == 1 && WallGuard.holdCount() == 0,
                                "He went back to the wall: holds " + Masons.testHolds);
                        hitting[0] = false;
                    })
                    .m_177543_();
        });
    }

    /** A mason at a wall under attack calls the patrolling man-at-arms, who comes and takes
        on the zombie, while the one standing at his post stays there. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_197_mason_call", m_177042_ = 900)
    public static void masonCallsTheManAtArms(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            MastersTestKit.on197(h, 14_000L);
            ServerLevel level = h.m_177100_();
            // This wall runs from z = 1 to 14, two cells longer than in the other hold tests.
            wallX(h, 3, 1, 14, 2, 3, Blocks.f_50652_);
            BlockPos wall = abs(h, 3, 2, 8);
            ServerPlayer owner = MercTestKit.owner(h, 13, 8, 8, 8);
            // The patrolling man-at-arms starts near (12..14, 12). The check below requires him to
            // start at least 10 blocks (100 squared) from the struck cell, so the later 4-block
            // check proves that he walked there.
            Mercenary patrol = MastersTestKit.merc(h, owner, MercKind.MAN_AT_ARMS, 12, 12, 14, 12,
                    MercMode.PATROL);
            Mercenary stand = MastersTestKit.merc(h, owner, MercKind.MAN_AT_ARMS, 9, 4, 11, 5,
                    MercMode.STAND);
            // The post is read before anything happens, so the later check compares against where
            // he began.
            BlockPos post = stand.post();
            mason(h, 8, 10);
            // The zombie is spawned at x = 1, across the x = 3 wall from the mason and both
            // mercenaries.
            Zombie zombie = MercTestKit.zombie(h, 1, 8);
            h.m_246336_(patrol.m_20238_(Vec3.m_82512_(wall)) >= 100,
                    "The man-at-arms starts too close");

            boolean[] hitting = {true};
            h.m_177423_(() -> {
                if (hitting[0]) BlockBreaker.hit(level, wall, 0.0005f);
            });

            long[] at = new long[1];
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(Masons.testCalls == 1,
                            "Nobody called: holds " + Masons.testHolds))
                    .m_177562_(() -> at[0] = h.m_177436_())
                    .m_177552_(() -> h.m_246336_(patrol.m_20238_(Vec3.m_82512_(wall)) <= 16
                                    && patrol.m_5448_() == zombie,
                            "The man-at-arms is " + Math.sqrt(patrol.m_20238_(Vec3.m_82512_(wall)))
                                    + " off, his target " + patrol.m_5448_()))
                    .m_177562_(() -> {
                        h.m_246336_(h.m_177436_() - at[0] <= 300, "He came after "
                                + (h.m_177436_() - at[0]) + " ticks");
                        // The standing man-at-arms must stay within 2.5 blocks (6.25 squared) of
                        // his post and must not be targeting the zombie. A null post fails the
                        // check.
                        h.m_246336_(post != null && stand.m_20238_(Vec3.m_82539_(post)) <= 6.25
                                        && stand.m_5448_() != zombie,
                                "The one standing left his post: " + stand.m_20183_()
                                        + ", his target " + stand.m_5448_());
                        // calledTo() stays null because the call went only to the one on patrol.
                        h.m_246336_(stand.calledTo() == null, "The one standing was called");
                        // Stops the blows, since the per-tick callback outlives the sequence.
                        hitting[0] = false;
                    })
                    .m_177543_();
        });
    }

    /** Holes noted in the night are patched by the mason in the morning; one he cannot
        patch is dropped, and past sixteen a day the rest wait for the next morning. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_197_mason_patch", m_177042_ = 3600)
    public static void masonPatchesHolesInTheMorning(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            MastersTestKit.on197(h, 14_000L);
            ServerLevel level = h.m_177100_();
            // Three layers high, y = 2 to 4, so the y = 3 holes lie inside the wall.
            wallX(h, 3, 2, 13, 2, 4, Blocks.f_50652_);
            h.m_177245_(new BlockPos(3, 3, 6), Blocks.f_50086_);
            h.m_177245_(new BlockPos(3, 3, 8), Blocks.f_50090_);
            BlockState door = Blocks.f_50154_.m_49966_();       // and a door
            // The door is placed as its two halves, lower at y = 2 and upper at y = 3, in the wall
            // at z = 10.
            h.m_177252_(new BlockPos(3, 2, 10), door.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER));
            h.m_177252_(new BlockPos(3, 3, 10), door.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER));
            MercTestKit.owner(h, 13, 8, 8, 8);
            Villager mason = mason(h, 8, 8);
            // This zombie is created but never added to the level. It serves only as the breaker
            // handed to WallHoles.broken.
            Zombie zombie = EntityType.f_20501_.m_20615_(level);

            // Four holes at y = 3. broken is given the cell's state before the cell is opened with
            // f_50016_, the same block used for every hole in this class.
            for (int z : new int[]{4, 6, 8, 12}) {        // four holes from fights
                BlockPos p = new BlockPos(3, 3, z);
                BlockPos abs = abs(h, 3, 3, z);
                WallHoles.broken(level, abs, level.m_8055_(abs), zombie);
                h.m_177245_(p, Blocks.f_50016_);
            }
            // The door is noted once, through its lower half, and then both halves are opened.
            // That makes five noted holes in all: the four above plus the door.
            WallHoles.broken(level, abs(h, 3, 2, 10), level.m_8055_(abs(h, 3, 2, 10)), zombie);
            h.m_177245_(new BlockPos(3, 3, 10), Blocks.f_50016_);
            h.m_177245_(new BlockPos(3, 2, 10), Blocks.f_50016_);
            // An armour stand is spawned at the z = 12 hole. It is removed before the second
            // round.
            ArmorStand stand = h.m_177168_(EntityType.f_20529_, 3, 3, 12);
            h.m_246336_(WallHoles.testHoles == 5 && DefenceData.of(level).holes() == 5,
                    "Holes noted: " + WallHoles.testHoles);

            // From the starting time of 14_000, this sets the clock to 25_000.
            nextMorning(h);
            List<BlockPos> twenty = new ArrayList<>();
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(Masons.testPatched == 3 && Masons.testDropped == 1
                                    && DefenceData.of(level).holes() == 1,
                            "Patched " + Masons.testPatched + ", dropped " + Masons.testDropped
                                    + ", holes left " + DefenceData.of(level).holes()
                                    + ", the mason at " + mason.m_20183_()))
                    .m_177562_(() -> {
                        // Start over: two walls and twenty fresh holes in them.
                        h.m_177208_(Blocks.f_50652_, new BlockPos(3, 3, 4));
                        // After the first morning the checks expect: the wall block at z = 4,
                        // f_50222_ at z = 6 and z = 8, and f_50016_ in the door's cells and at z =
                        // 12.
                        h.m_177208_(Blocks.f_50222_, new BlockPos(3, 3, 6));
                        h.m_177208_(Blocks.f_50222_, new BlockPos(3, 3, 8));
                        h.m_177208_(Blocks.f_50016_, new BlockPos(3, 2, 10));
                        h.m_177208_(Blocks.f_50016_, new BlockPos(3, 3, 10));
                        h.m_177208_(Blocks.f_50016_, new BlockPos(3, 3, 12));
                        stand.m_146870_();
                        // Clearing DefenceData and the Masons counters makes the second round
                        // count from zero.
                        DefenceData.of(level).clear();
                        Masons.clear();
                        wallX(h, 3, 2, 13, 2, 4, Blocks.f_50652_);
                        wallZ(h, 3, 5, 13, 2, 4, Blocks.f_50652_);
                        // z runs from 2 to 13 and skips 10, which gives 11 cells. The next loop
                        // adds x from 5 to 13, 9 cells. That is 20 holes along the two walls at y
                        // = 3.
                        for (int z = 2; z <= 13; z++) if (z != 10) twenty.add(new BlockPos(3, 3, z));
                        for (int x = 5; x <= 13; x++) twenty.add(new BlockPos(x, 3, 3));
                        for (BlockPos p : twenty) {
                            // Each hole is noted with the wall block's default state, not the
                            // state currently in the level.
                            WallHoles.broken(level, h.m_177449_(p), Blocks.f_50652_.m_49966_(), zombie);
                            h.m_177245_(p, Blocks.f_50016_);
                        }
                        h.m_246336_(twenty.size() == 20 && DefenceData.of(level).holes() == 20,
                                "Holes: " + DefenceData.of(level).holes());
                    })
                    // Sixteen are patched today; the other four wait for tomorrow.
                    .m_177552_(() -> h.m_246336_(Masons.testPatched == 16,
                            "Patched " + Masons.testPatched + " of 16 today"))
                    .m_177546_(100, () -> {
                        h.m_246336_(Masons.testPatched == 16 && DefenceData.of(level).holes() == 4,
                                "Patched " + Masons.testPatched + " today, holes left "
                                        + DefenceData.of(level).holes());
                        nextMorning(h);
                        Masons.clear();
                    })
                    .m_177552_(() -> h.m_246336_(Masons.testPatched == 4 && DefenceData.of(level).holes() == 0,
                            "Patched " + Masons.testPatched + " the next day, holes left "
                                    + DefenceData.of(level).holes()))
                    .m_177562_(() -> { for (BlockPos p : twenty) h.m_177208_(Blocks.f_50652_, p); })
                    .m_177543_();
        });
    }

    /** With the owner away the mason does not hold the wall, put up braces for a warned
        raid, or patch holes. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_197_mason_away", m_177042_ = 600)
    public static void masonRestsWhileTheOwnerIsAway(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            MastersTestKit.on197(h, 14_000L);
            ServerLevel level = h.m_177100_();
            // A random id that belongs to no player in the test owns the home, which is how the
            // owner is away.
            UUID away = UUID.randomUUID();
            BlockPos bell = MercTestKit.home(h, away, 8, 8);
            wallX(h, 3, 2, 13, 2, 3, Blocks.f_50652_);
            wallZ(h, 3, 5, 13, 2, 3, Blocks.f_50652_);
            BlockPos wall = abs(h, 3, 2, 8);
            Villager mason = mason(h, 8, 10);
            Zombie zombie = EntityType.f_20501_.m_20615_(level);
            boolean[] hitting = {true};
            // Wall blows start at once. The first step expects no hold after 80 ticks of them.
            h.m_177423_(() -> { if (hitting[0]) BlockBreaker.hit(level, wall, 0.0005f); });

            h.m_177425_()
                    .m_177546_(80, () -> {
                        hitting[0] = false;
                        h.m_246336_(Masons.testHolds == 0 && WallGuard.holdCount() == 0,
                                "A hold with the owner away");
                        // The warning names the bell, a point 100 blocks off in x and z, and only
                        // the absent owner's id.
                        Masons.raidWarned(level, bell, bell.m_7918_(-100, 0, -100), List.of(away));
                        // A hole in the wall, which must go unmended.
                        WallHoles.broken(level, abs(h, 3, 3, 6), Blocks.f_50652_.m_49966_(), zombie);
                        h.m_177245_(new BlockPos(3, 3, 6), Blocks.f_50016_);
                        h.m_246336_(WallHoles.testHoles == 1, "The hole was not noted");
                        nextMorning(h);
                    })
                    .m_177546_(200, () -> {
                        // 200 ticks into the morning, no brace may have been put up or found, and
                        // nothing patched. The hole still holds f_50016_, and the mason must still
                        // pass m_6084_.
                        h.m_246336_(Masons.testBraces == 0 && braces(h).isEmpty(),
                                "Braces with the owner away");
                        h.m_246336_(Masons.testPatched == 0, "Patched with the owner away");
                        h.m_177208_(Blocks.f_50016_, new BlockPos(3, 3, 6));
                        h.m_246336_(mason.m_6084_(), "The mason is gone");
                    })
                    .m_177543_();
        });
    }

    /** Only wall cobblestone counts as a hole, the blast's too, not the plants or the
        scaffold it takes; the mason patches the holes in his owner's walls and leaves the
        one by an absent neighbour's home. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_197_mason_skip", m_177042_ = 2400)
    public static void masonSkipsPlantsAndAnAbsentNeighbour(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            MastersTestKit.on197(h, 14_000L);
            ServerLevel level = h.m_177100_();
            MercTestKit.owner(h, 13, 13, 13, 13);
            // A second home, at (0, 0), belongs to a random id with no player, which is the absent
            // neighbour.
            MercTestKit.home(h, UUID.randomUUID(), 0, 0); // an absent neighbour
            // The owner's wall stands at x = 10 (z 11..15), near the owner at (13, 13). The
            // neighbour's wall stands at z = 3 (x 0..2), near the home at (0, 0).
            wallX(h, 10, 11, 15, 2, 4, Blocks.f_50652_);
            wallZ(h, 3, 0, 2, 2, 4, Blocks.f_50652_);
            Villager mason = mason(h, 8, 8);
            Zombie zombie = EntityType.f_20501_.m_20615_(level);
            // A hole in each wall.
            for (BlockPos p : new BlockPos[]{new BlockPos(10, 3, 12), new BlockPos(1, 3, 3)}) {
                // Each hole is noted with the state actually in the cell, then the cell is opened.
                WallHoles.broken(level, h.m_177449_(p), level.m_8055_(h.m_177449_(p)), zombie);
                h.m_177245_(p, Blocks.f_50016_);
            }
            // Plants and a rotten scaffold for the blast to take.
            h.m_177245_(new BlockPos(11, 2, 9), Blocks.f_50093_);
            h.m_177245_(new BlockPos(11, 3, 9), Blocks.f_50092_);
            h.m_177252_(new BlockPos(12, 2, 9), Blocks.f_50050_.m_49966_()
                    .m_61124_(LeavesBlock.f_54419_, true));
            h.m_177245_(new BlockPos(12, 2, 8), Blocks.f_50440_);
            h.m_177245_(new BlockPos(12, 3, 8), Blocks.f_50034_);
            h.m_177245_(new BlockPos(10, 2, 9), ModBlocks.ROTTEN_SCAFFOLD.get());
            // Six of these cells are the plants, the leaves and the scaffold. The last one, (10,
            // 3, 14), is in the owner's wall.
            List<BlockPos> blast = List.of(
                    new BlockPos(11, 2, 9), new BlockPos(11, 3, 9),
                    new BlockPos(12, 2, 9), new BlockPos(12, 2, 8), new BlockPos(12, 3, 8),
                    new BlockPos(10, 2, 9),
                    new BlockPos(10, 3, 14));                         // the wall
            BlockPos centre = abs(h, 11, 3, 10);
            // The explosion is only built, never set off. Its block list (m_46081_) is filled by
            // hand and handed to WallHoles.onDetonate inside a Detonate event, so only the
            // hole-noting path runs.
            Explosion blastAt = new Explosion(
                    level, zombie, centre.m_123341_(), centre.m_123342_(), centre.m_123343_(),
                    2, false, Explosion.BlockInteraction.DESTROY);
            blast.forEach(p -> blastAt.m_46081_().add(h.m_177449_(p)));
            WallHoles.onDetonate(new ExplosionEvent.Detonate(
                    level, blastAt, new ArrayList<>()));
            // The blast cells are emptied only after onDetonate has seen their original blocks.
            blast.forEach(p -> h.m_177245_(p, Blocks.f_50016_));
            // Three holes: the two hand-made wall holes plus the blast's wall cell. None of the
            // six non-wall blast cells counts.
            h.m_246336_(WallHoles.testHoles == 3 && DefenceData.of(level).holes() == 3,
                    "Holes noted: " + WallHoles.testHoles
                            + " (the two walls' and the blast's cobblestone only)");

            nextMorning(h);
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(Masons.testPatched == 2,
                            "Patched " + Masons.testPatched + ", the mason at "
                                    + mason.m_20183_()))
                    .m_177546_(200, () -> {
                        h.m_246336_(Masons.testPatched == 2 && DefenceData.of(level).holes() == 1,
                                "Patched " + Masons.testPatched + ", holes left "
                                        + DefenceData.of(level).holes());
                        // The owner's wall is whole again; the neighbour's hole and the
                        // plants' places stay empty.
                        h.m_177208_(Blocks.f_50652_, new BlockPos(10, 3, 12));
                        h.m_177208_(Blocks.f_50652_, new BlockPos(10, 3, 14));
                        h.m_177208_(Blocks.f_50016_, new BlockPos(1, 3, 3));
                        // Skips z = 14. That blast cell is the owner's wall cell, which was just
                        // checked for the wall block.
                        for (BlockPos p : blast)
                            if (p.m_123343_() != 14) h.m_177208_(Blocks.f_50016_, p);
                    })
                    .m_177543_();
        });
    }

    /** Warned of a raid, the mason puts braces up on the walls' inner faces, at least
        three apart, and they come down in the morning. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_197_mason_braces", m_177042_ = 2400)
    public static void masonBracesBeforeAWarnedRaid(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            MastersTestKit.on197(h, 14_000L);
            ServerLevel level = h.m_177100_();
            // Two walls meeting at a corner.
            wallZ(h, 3, 1, 12, 2, 3, Blocks.f_50652_);
            wallX(h, 3, 1, 12, 2, 3, Blocks.f_50652_);
            ServerPlayer owner = MercTestKit.owner(h, 12, 13, 10, 10);
            // The bell's level position. raidMustered gets it, a point 100 blocks off, and the
            // owner's id.
            BlockPos bell = abs(h, 10, 2, 10);
            mason(h, 9, 9);
            // The raid warning goes through this librarian. The first wait is for
            // Librarians.testWarnings to reach 1.
            MercTestKit.walker(h, 11, 13, VillagerProfession.f_35594_, 2); // a librarian to carry the warning
            h.m_246336_(Librarians.raidMustered(level, bell, bell.m_7918_(-100, 0, -100), List.of(owner.m_20148_())),
                    "No librarian set out");

            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(Librarians.testWarnings == 1, "Not warned yet"))
                    .m_177552_(() -> h.m_246336_(Masons.testBraces >= 2,
                            "Braces up: " + Masons.testBraces))
                    .m_177546_(120, () -> {
                        List<WallBrace> up = braces(h);
                        // 120 ticks after at least two braces are up, the live braces must match
                        // the count put up, and there may be no more than four.
                        h.m_246336_(up.size() == Masons.testBraces && up.size() <= 4,
                                "Braces " + up.size() + ", put up " + Masons.testBraces);
                        for (WallBrace b : up) {
                            // The wall cell is turned back into a test-relative position, so the
                            // check can require it to lie in the z = 3 or the x = 3 wall.
                            BlockPos rel = b.wall().m_121996_(h.m_177449_(BlockPos.f_121853_));
                            // Each brace must be marked as the mason's and must face NORTH or
                            // WEST, the two facings this test accepts as the inner faces.
                            h.m_246336_(b.mason() && (b.facing() == Direction.NORTH || b.facing() == Direction.WEST),
                                    "A brace facing " + b.facing());
                            h.m_246336_(level.m_8055_(b.wall()).m_60713_(Blocks.f_50652_)
                                            && (rel.m_123343_() == 3 || rel.m_123341_() == 3),
                                    "A brace on " + rel);
                            // Every pair must be at least 3 apart (9 squared) cell to cell. Each
                            // pair is checked from both ends, and a brace is never compared with
                            // itself.
                            for (WallBrace o : up)
                                h.m_246336_(o == b || o.cell().m_123331_(b.cell()) >= 9,
                                        "Two braces closer than 3");
                        }
                        // Moves to morning. The last step waits for braces() to come back empty.
                        nextMorning(h);
                    })
                    .m_177552_(() -> h.m_246336_(braces(h).isEmpty(),
                            "The mason's braces stay in the morning"))
                    .m_177543_();
        });
    }

    /** A brace covers the wall cells beside it and slows their cracking to a third. Each
        blow wears it, and once worn out it is gone without dropping anything. A block broken
        by a Brute or a mutant knocks the brace down as an item keeping its wear, one broken
        by a plain zombie does not, and a Brute's hammer takes the brace off and cracks the
        block at full speed. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_197_mason_brace", m_177042_ = 600)
    public static void braceSlowsBreakingAndWears(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            MastersTestKit.on197(h, 14_000L);
            ServerLevel level = h.m_177100_();
            // Five blows wear a brace out. The steps below expect it alive with wear 4 after four
            // blows and removed after the fifth.
            SZConfig.testBraceHits = 5;
            wallX(h, 3, 1, 14, 2, 4, Blocks.f_50652_);
            ServerPlayer owner = MercTestKit.owner(h, 13, 8, 8, 8);
            WallBrace brace = brace(h, 4, 8, Direction.WEST, owner.m_20148_(), 0);
            BlockPos covered = abs(h, 3, 2, 8);
            BlockPos open = abs(h, 3, 2, 13);
            // The brace at relative (4, 2, 8) facing WEST covers the wall cells at z 7..9 and y
            // 2..4, and the cells behind the wall at x = 2. It does not cover z = 10, two away, or
            // the brace's own column at x = 4.
            h.m_246336_(brace.covers(covered) && brace.covers(abs(h, 3, 4, 9))
                            && brace.covers(abs(h, 2, 3, 7))
                            && !brace.covers(abs(h, 3, 2, 10))
                            && !brace.covers(abs(h, 4, 3, 8)), "The brace's cover");

            // Exactly 20 blows at 0.003 land on each cell, then the callback stops.
            int[] ticks = {0};
            h.m_177423_(() -> {
                if (ticks[0] < 20) {
                    BlockBreaker.hit(level, covered, 0.003f);
                    BlockBreaker.hit(level, open, 0.003f);
                    ticks[0]++;
                }
            });
            WallBrace[] fourth = new WallBrace[1];
            h.m_177425_()
                    .m_177546_(25, () -> {
                        float held = BlockBreaker.crack(level, covered);
                        float free = BlockBreaker.crack(level, open);
                        // Twenty blows at 0.003 give the open cell about 0.06, which is above the
                        // 0.05 floor. The braced cell should reach about 0.02, a ratio of about
                        // one third. The tolerance is 0.05.
                        h.m_246336_(free > 0.05f && Math.abs(held / free - 0.33333334f) <= 0.05f,
                                "Cracks: braced " + held + ", open " + free);
                        // First of the five blows, spaced 16 ticks apart.
                        WallGuard.struck(level, covered);
                    })
                    .m_177546_(16, () -> WallGuard.struck(level, covered))
                    .m_177546_(16, () -> WallGuard.struck(level, covered))
                    .m_177546_(16, () -> {
                        WallGuard.struck(level, covered);
                        h.m_246336_(brace.m_6084_() && brace.wear() == 4,
                                "After 4 blows: wear " + brace.wear() + ", alive " + brace.m_6084_());
                    })
                    .m_177546_(16, () -> {
                        WallGuard.struck(level, covered);
                        // The fifth blow removes the brace (m_213877_), and no brace item is
                        // dropped.
                        h.m_246336_(brace.m_213877_() && braceItems(h).isEmpty(),
                                "Worn out: alive " + brace.m_6084_() + ", items " + braceItems(h).size());

                        // A block broken by a Brute knocks the brace down as an item.
                        WallBrace second = brace(h, 4, 8, Direction.WEST, owner.m_20148_(), 3);
                        WallHoles.broken(level, covered, level.m_8055_(covered),
                                ModEntities.BRUTE.get().m_20615_(level));
                        h.m_246336_(second.m_213877_(), "The Brute did not knock it down");
                    })
                    .m_177546_(2, () -> {
                        List<ItemEntity> items = braceItems(h);
                        h.m_246336_(items.size() == 1 && WallBraceItem.wear(items.get(0).m_32055_()) == 3,
                                "The Brute's: items " + items.size());
                        // The item is removed so that the next count sees only the mutant's drop.
                        items.forEach(Entity::m_146870_);

                        // So does one broken by a mutant.
                        WallBrace third = brace(h, 4, 8, Direction.WEST, owner.m_20148_(), 2);
                        // The mutant breaks (3, 3, 9), another covered cell, and this brace starts
                        // with wear 2.
                        WallHoles.broken(level, abs(h, 3, 3, 9), level.m_8055_(abs(h, 3, 3, 9)),
                                ModEntities.MUTANT.get().m_20615_(level));
                        h.m_246336_(third.m_213877_(), "The mutant did not knock it down");

                        // One broken by a plain zombie does not.
                        fourth[0] = brace(h, 4, 8, Direction.WEST, owner.m_20148_(), 0);
                        WallHoles.broken(level, covered, level.m_8055_(covered),
                                EntityType.f_20501_.m_20615_(level));
                        h.m_246336_(fourth[0].m_6084_(), "A plain zombie knocked it down");
                    })
                    .m_177546_(2, () -> {
                        List<ItemEntity> items = braceItems(h);
                        h.m_246336_(items.size() == 1 && WallBraceItem.wear(items.get(0).m_32055_()) == 2,
                                "The mutant's: items " + items.size());
                        items.forEach(Entity::m_146870_);
                        // The zombie's brace and one more new brace at the same cell must both be
                        // up, so that the hammer has two braces to take off.
                        h.m_246336_(fourth[0].m_6084_()
                                        && brace(h, 4, 8, Direction.WEST, owner.m_20148_(), 0).m_6084_(),
                                "No braces to hammer");

                        // A Brute's hammer takes the braces off and cracks the block at
                        // the full rate.
                        Mob brute = ModEntities.BRUTE.get().m_20615_(level);
                        h.m_246336_(brute != null, "No Brute was made");
                        // The Brute stands at the centre of the braces' cell, relative (4, 2, 8).
                        brute.m_6027_(abs(h, 4, 2, 8).m_123341_() + 0.5, abs(h, 4, 2, 8).m_123342_(),
                                abs(h, 4, 2, 8).m_123343_() + 0.5);
                        float before = BlockBreaker.crack(level, covered);
                        // A single hammer call at 0.003. The crack must grow by 0.003 ± 0.0002,
                        // the unbraced rate, and both braces must be gone from the cell's cover.
                        BlockBreaker.hammer(brute, level, covered, level.m_8055_(covered),
                                0.003f, new BlockBreaker.SwingTimer());
                        float gained = BlockBreaker.crack(level, covered) - before;
                        h.m_246336_(fourth[0].m_213877_() && WallGuard.covering(level, covered).isEmpty()
                                        && Math.abs(gained - 0.003f) < 0.0002f,
                                "The Brute's hammer: brace removed " + fourth[0].m_213877_()
                                        + ", covering " + WallGuard.covering(level, covered).size()
                                        + ", the crack grew " + gained);
                    })
                    .m_177543_();
        });
    }

    /** The wall brace item: its shaped recipe, putting it up against a wall face (not on a
        floor or a lone block, and not spent when it fails), and only the placer taking it
        down again, getting it back with its wear. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_197_mason_item", m_177042_ = 200)
    public static void braceItemGoesUpAndComesDown(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            MastersTestKit.on197(h, 3_000L);
            ServerLevel level = h.m_177100_();

            // The recipe: logs on one diagonal, iron in the other two corners, two braces out.
            Optional<? extends Recipe<?>> recipe =
                    level.m_7465_().m_44043_(new ResourceLocation(
                            "zenrovel", "wall_brace"));
            h.m_246336_(recipe.isPresent()
                    && recipe.get().m_6671_() == RecipeType.f_44107_,
                    "No wall_brace recipe");
            // The result must be the brace item with a count of 2.
            ItemStack out = recipe.get().m_8043_(level.m_9598_());
            h.m_246336_(out.m_150930_(ModItems.WALL_BRACE.get()) && out.m_41613_() == 2,
                    "The recipe makes " + out);
            // The nine ingredients are read row by row, with index = row × 3 + column. So 0, 4 and
            // 8 are one diagonal, 2 and 6 are the other two corners, and 1, 3, 5 and 7 are the
            // edge cells, which must be empty (m_43947_).
            List<Ingredient> cells = recipe.get().m_7527_();
            h.m_246336_(cells.size() == 9, "Not a 3x3 recipe: " + cells.size());
            for (int i : new int[]{0, 4, 8})
                h.m_246336_(cells.get(i).test(new ItemStack(Items.f_41839_))
                                && cells.get(i).test(new ItemStack(Items.f_41837_)),
                        "Cell " + i + " takes no log");
            for (int i : new int[]{2, 6})
                h.m_246336_(cells.get(i).test(new ItemStack(Items.f_42416_)),
                        "Cell " + i + " takes no iron");
            for (int i : new int[]{1, 3, 5, 7})
                h.m_246336_(cells.get(i).m_43947_(), "Cell " + i + " is not empty");

            wallX(h, 3, 6, 10, 2, 4, Blocks.f_50652_);     // a wall at x=3
            h.m_177245_(new BlockPos(10, 2, 3), Blocks.f_50652_); // a lone block in the open
            ServerPlayer owner = MercTestKit.owner(h, 6, 8, 8, 8);
            // The stack holds two, so a success leaves one and a refusal leaves the count
            // unchanged.
            ItemStack stack = new ItemStack(ModItems.WALL_BRACE.get(), 2);
            owner.m_21008_(InteractionHand.MAIN_HAND, stack);

            // Up: against the wall's east face.
            BlockPos clicked = abs(h, 3, 2, 8);
            // The click lands on the EAST face of relative (3, 2, 8): the hit point is the centre
            // moved +0.5 in x.
            InteractionResult up = stack.m_41720_().m_6225_(
                    new UseOnContext(owner, InteractionHand.MAIN_HAND, new BlockHitResult(
                            Vec3.m_82512_(clicked).m_82520_(0.5, 0.0, 0.0), Direction.EAST, clicked, false)));
            List<WallBrace> all = braces(h);
            h.m_246336_(up.m_19077_() && all.size() == 1 && stack.m_41613_() == 1,
                    "Put up: " + up + ", braces " + all.size() + ", stack " + stack.m_41613_());
            WallBrace brace = all.get(0);
            // The brace must face WEST, sit in relative (4, 2, 8) one cell east of the click, have
            // its wall at clicked.m_7494_(), not be marked as the mason's, and belong to the
            // placer.
            h.m_246336_(brace.facing() == Direction.WEST && brace.wall().equals(clicked.m_7494_())
                            && brace.cell().equals(abs(h, 4, 2, 8))
                            && !brace.mason() && owner.m_20148_().equals(brace.owner()),
                    "The brace: " + brace.facing() + " at " + brace.cell());

            // A brace going on the ground goes nowhere - and is not spent.
            BlockPos floor = abs(h, 8, 1, 12);
            BlockPos lone = abs(h, 10, 2, 3);
            InteractionResult onFloor = stack.m_41720_().m_6225_(
                    new UseOnContext(owner, InteractionHand.MAIN_HAND, new BlockHitResult(
                            Vec3.m_82512_(floor).m_82520_(0.0, 0.5, 0.0), Direction.UP, floor, false)));
            // Nor does one on a lone block.
            InteractionResult onLone = stack.m_41720_().m_6225_(
                    new UseOnContext(owner, InteractionHand.MAIN_HAND, new BlockHitResult(
                            Vec3.m_82512_(lone).m_82520_(0.0, 0.0, 0.5), Direction.SOUTH, lone, false)));
            h.m_246336_(!onFloor.m_19077_() && !onLone.m_19077_()
                            && braces(h).size() == 1 && stack.m_41613_() == 1,
                    "Put up where it does not fit: " + onFloor + "/" + onLone);

            // A stranger cannot take it down; the placer can, and gets it back with its wear.
            brace.setWear(7);
            ServerPlayer stranger = ZenroVelTests.realPlayer(h, 6, 10);
            // Both players get m_20260_(true) before m_6096_, so the two tries differ only in who
            // makes them.
            stranger.m_20260_(true);
            InteractionResult theirs = brace.m_6096_(stranger, InteractionHand.MAIN_HAND);
            h.m_246336_(!theirs.m_19077_() && brace.m_6084_(), "A stranger took it down: " + theirs);
            owner.m_20260_(true);
            InteractionResult mine = brace.m_6096_(owner, InteractionHand.MAIN_HAND);
            h.m_246336_(mine.m_19077_() && brace.m_213877_(),
                    "The placer could not take it down: " + mine);
            boolean back = false;
            // Scans every inventory slot for a brace stack whose wear reads 7.
            for (int i = 0; i < owner.m_150109_().m_6643_(); i++) {
                ItemStack s = owner.m_150109_().m_8020_(i);
                back |= s.m_150930_(ModItems.WALL_BRACE.get()) && WallBraceItem.wear(s) == 7;
            }
            h.m_246336_(back, "The brace did not come back with its wear");
            // All the checks above run at once inside whenLoaded, so the test ends here with no
            // step chain.
            h.m_177412_();
        });
    }

    /** A mason mends a worn brace back to no wear, and that does not count as patching. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_197_mason_mend", m_177042_ = 900)
    public static void masonMendsWornBraces(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            // This test starts at 1_000L, not the 14_000L most of the other tests use.
            MastersTestKit.on197(h, 1_000L);
            wallX(h, 3, 2, 13, 2, 4, Blocks.f_50652_);
            ServerPlayer owner = MercTestKit.owner(h, 13, 8, 8, 8);
            // Starts at wear 25. The chain waits until the mason has brought it to 0, then
            // requires the brace alive and testPatched still 0.
            WallBrace brace = brace(h, 4, 8, Direction.WEST, owner.m_20148_(), 25);
            mason(h, 10, 10);
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(brace.wear() == 0, "Wear " + brace.wear()))
                    .m_177562_(() -> h.m_246336_(brace.m_6084_() && Masons.testPatched == 0,
                            "Patched " + Masons.testPatched))
                    .m_177543_();
        });
    }
}
