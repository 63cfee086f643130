/*
 * Game tests for the siege bolts and the soul brazier: the crystal bolt's blast and what it
 * spares, the frost bolt's freezing, the brazier's cone of soul fire, its fuel and redstone
 * handling, and the recipes and switches behind them. Each test calls setup first, then puts its
 * work inside ZenroVelTests.whenLoaded. It builds a scene at relative arena coordinates with the
 * SiegeTestKit, HunterTestKit and ZenroVelTests helpers, then either checks once after a delay or
 * runs a chain of steps separated by tick waits. The checks read static counters on CrystalBlast
 * and SoulBrazier as absolute totals. Tests that set SZConfig test overrides put them back to null
 * in their last step.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.hunter.Ballista;
import com.zenrovel.hunter.BallistaBolt;
import com.zenrovel.hunter.BoltKind;
import com.zenrovel.hunter.CrystalBlast;
import com.zenrovel.hunter.Frost;
import com.zenrovel.hunter.HuntersCondition;
import com.zenrovel.hunter.NetheriteBallista;
import com.zenrovel.hunter.SoulBrazier;
import com.zenrovel.hunter.SoulBurn;
import com.zenrovel.nest.NestManager;
import com.zenrovel.network.ModNetwork;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModItems;
import com.zenrovel.registry.ModRecipes;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SmithingTransformRecipe;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.crafting.conditions.ICondition;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Registers these methods as game tests under the zenrovel namespace. Template names are used as
 * given, without a class-name prefix, so every test can share the one ARENA structure.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class SiegeBoltTests {

    /** The structure template every test here runs in. */
    private static final String ARENA = "arena";

    /**
     * Shared preparation that every test below calls before anything else. The common
     * ZenroVelTests setup runs first and the siege-specific kit step runs after it.
     */
    static void setup(GameTestHelper h) {
        ZenroVelTests.setup(h);
        SiegeTestKit.on198(h);
    }

    /** A crystal bolt fired straight down from 3.2 up; without an owner it counts as an automatic shot. */
    private static BallistaBolt crystal(GameTestHelper h, ServerPlayer owner,
                                        double x, double z) {
        // Aims the bolt straight down from 3.2 blocks above relative (x, z), so it lands on the
        // arena floor at that column. The position is made absolute through the helper because
        // bolts live in world coordinates.
        BallistaBolt bolt = BallistaBolt.shot(h.m_177100_(), owner,
                BoltKind.CRYSTAL, h.m_177227_(new Vec3(x, 3.2, z)),
                new Vec3(0, -1, 0), 5.0f, 1.4f);
        // Marking owner-less bolts as automatic is how the tests imitate a redstone shot. The
        // spare test expects such a shot to cause no explosion.
        bolt.setAuto(owner == null);
        // The bolt must be added to the level to fly. Returning it lets a caller inspect it,
        // though the tests here ignore the value.
        h.m_177100_().m_7967_(bolt);
        return bolt;
    }

    /**
     * Reports whether the arena floor block at relative (x, 1, z) still stands. A false result
     * means the crystal blast broke it, as the blast tests read it.
     */
    private static boolean floor(GameTestHelper h, int x, int z) {
        return !h.m_177100_().m_8055_(h.m_177449_(new BlockPos(x, 1, z))).m_60795_();
    }

    // ------------------------------------------------------------------
    // the crystal blast
    // ------------------------------------------------------------------

    /**
     * The crystal blast: zombies lose health by their distance from the
     * point and are thrown back, the floor around the point breaks, and a
     * diamond pickup, another player 3 off, the shooter and his ballista
     * are untouched.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_198_bolt_crystal",
            m_177042_ = 200)
    public static void crystalBoltBlastsFoesAndBlocks(GameTestHelper h) {
        // The crystal test, like every other, runs its scene only after ZenroVelTests.whenLoaded
        // fires, so no block or entity is touched before the arena is ready.
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // Clears every recorded home first, because a home stops the blast from breaking
            // blocks and would make the floor checks below fail.
            NestManager.data(level).homes.clear();
            // The shooter sits on a netherite ballista at relative (2, 3), far from the impact
            // point at (10.5, 10.5). The last check can then show that neither the shooter nor the
            // ballista is harmed by its own shot.
            NetheriteBallista b = SiegeTestKit.ballista(h,
                    ModEntities.NETHERITE_BALLISTA.get(), 2, 3, 2, 0);
            ServerPlayer shooter = ZenroVelTests.realPlayer(h, 2, 3);
            SiegeTestKit.seat(h, shooter, b);

            // The three zombies stand 1, 4 and 8 blocks from the impact point, measured from
            // (10.5, 10.5). Each starts at 300 health, so the loss is simply 300 minus what
            // remains.
            var near = SiegeTestKit.still(h, EntityType.f_20501_,
                    new Vec3(11.5, 2.0, 10.5), 300);
            var mid = SiegeTestKit.still(h, EntityType.f_20501_,
                    new Vec3(10.5, 2.0, 6.5), 300);
            var far = SiegeTestKit.still(h, EntityType.f_20501_,
                    new Vec3(2.5, 2.0, 10.5), 300);

            // A floating diamond 3 off the point.
            var at = h.m_177227_(new Vec3(7.5, 2.0, 10.5));
            // Built with zero velocity and then, on the next line, kept from falling. The item
            // then sits 3 blocks west of the point at body height, well inside the blast.
            ItemEntity diamond = new ItemEntity(level, at.f_82479_,
                    at.f_82480_, at.f_82481_, new ItemStack(Items.f_42415_),
                    0, 0, 0);
            diamond.m_20242_(true);
            level.m_7967_(diamond);

            // Placed at relative (10, 13), 3 blocks from the point along z. The health reading
            // right after spawning is the baseline the end check compares against.
            ServerPlayer other = ZenroVelTests.vulnerablePlayer(h, 10, 13);
            float otherHealth = other.m_21223_();

            // Track the largest knockback away from the point each tick.
            double[] thrown = new double[2];
            // Runs every tick until the test ends and keeps the peak push away from the point. For
            // near, at +x of the point, that is its largest x velocity. For mid, at −z of the
            // point, it is its largest negated z velocity.
            h.m_177423_(() -> {
                thrown[0] = Math.max(thrown[0], near.m_20184_().f_82479_);
                thrown[1] = Math.max(thrown[1], -mid.m_20184_().f_82481_);
            });
            // Fired only after the per-tick tracker is installed, so the push on the first tick
            // after impact is not missed.
            crystal(h, shooter, 10.5, 10.5);
            // All checks run once, 10 ticks after the shot, by which time the bolt has fallen 3.2
            // blocks and the blast has settled.
            h.m_177306_(10, () -> {
                // Together the two targets, 51.4 at 1 block and 25.7 at 4 blocks, fit a loss of 60
                // × (1 − d/7). That is 60 × 6/7 ≈ 51.4 and 60 × 3/7 ≈ 25.7, and the zombie 8 off
                // lies beyond the 7-block edge.
                float lostNear = 300 - near.m_21223_();
                float lostMid = 300 - mid.m_21223_();
                // A tolerance of 3 health on either side absorbs armor and rounding differences
                // without hiding a wrong falloff.
                h.m_246336_(Math.abs(lostNear - 51.4f) <= 3, "The zombie"
                        + " 1 off lost " + lostNear + " (≈ 51)");
                h.m_246336_(Math.abs(lostMid - 25.7f) <= 3, "The zombie"
                        + " 4 off lost " + lostMid + " (≈ 26)");
                h.m_246336_(far.m_21223_() == 300, "The zombie 8 off was"
                        + " hurt: " + far.m_21223_());
                // Knockback must exceed 0.3 per tick for the near zombie but only 0.1 for the mid
                // one, because it is farther from the point.
                h.m_246336_(thrown[0] > 0.3 && thrown[1] > 0.1,
                        "Not thrown back: " + thrown[0] + " / " + thrown[1]);
                // One explosion; the block under the point and some around it break.
                h.m_246336_(CrystalBlast.testExplosions == 1
                                && !floor(h, 10, 10), "The floor under the"
                                + " point is still there (explosions "
                                + CrystalBlast.testExplosions + ")");
                // Counts broken floor blocks in the 5 × 5 square centred on the point, 25 blocks
                // in all. At least 5 must be gone, which shows the blast reaches beyond the single
                // block under the point.
                int gone = 0;
                for (int dx = -2; dx <= 2; dx++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        gone += floor(h, 10 + dx, 10 + dz) ? 0 : 1;
                    }
                }
                h.m_246336_(gone >= 5, "Only " + gone
                        + " floor blocks within 2 broke");
                // Passes only if the pickup still exists and still holds exactly one item, so a
                // blast that destroys or splits it fails.
                h.m_246336_(diamond.m_6084_() && diamond.m_32055_().m_41613_() == 1,
                        "The diamond 3 off did not survive");
                h.m_246336_(other.m_21223_() == otherHealth, "The player"
                        + " 3 off was hurt: " + other.m_21223_());
                // Full health against maximum health catches any self-damage from the blast. The
                // ballista only has to still be alive.
                h.m_246336_(shooter.m_21223_() == shooter.m_21233_()
                                && b.m_6084_(), "The shooter or his"
                                + " ballista was hurt");
                // Both players are removed before the test succeeds, so they do not linger into
                // the next test in the same level.
                ZenroVelTests.leave(h, shooter);
                ZenroVelTests.leave(h, other);
                h.m_177412_();
            });
        });
    }

    /**
     * What the crystal blast spares: no block breaks in an absent player's
     * home, with or without the shooter's own home 30 off; outside any home
     * the floor breaks but a chest 2 off keeps its diamonds. An owner-less
     * shot and the crystalBoltBreaksBlocks switch off cause no explosion.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_198_bolt_spare",
            m_177042_ = 200)
    public static void crystalBoltSparesHomesChestsAndKeyOff(
            GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // Homes are cleared so the only home in play is the one this test creates next.
            NestManager.data(level).homes.clear();
            NetheriteBallista b = SiegeTestKit.ballista(h,
                    ModEntities.NETHERITE_BALLISTA.get(), 2, 3, 2, 0);
            ServerPlayer shooter = ZenroVelTests.realPlayer(h, 2, 3);
            SiegeTestKit.seat(h, shooter, b);

            // An absent player's home at the first point, a zombie beside it.
            UUID absent = HunterTestKit.home(h, 4, 11);
            // Stands 1 block east of the home's centre at (4.5, 11.5), where the first bolt lands.
            // Losing more than 40 of its 300 health shows the blast still hurts foes inside a home
            // even when it breaks nothing.
            var byHome = SiegeTestKit.still(h, EntityType.f_20501_,
                    new Vec3(5.5, 2.0, 11.5), 300);

            // The chest sits one block above the floor, 2 blocks east of the third impact point at
            // (11.5, 11.5). It holds 3 diamonds in slot 4 so the later check can count them.
            BlockPos chestAt = new BlockPos(13, 2, 11);
            level.m_46597_(h.m_177449_(chestAt),
                    Blocks.f_50087_.m_49966_());
            ((ChestBlockEntity) level.m_7702_(h.m_177449_(chestAt)))
                    .m_6836_(4, new ItemStack(Items.f_42415_, 3));

            // The steps fire five shots, each 5 ticks after the last. Each step checks the
            // previous shot and then changes one condition. The explosion counter climbs 1, 2, 3
            // and then must stay at 3 for the last two shots.
            h.m_177425_()
                    .m_177562_(() -> crystal(h, shooter, 4.5, 11.5))
                    .m_177544_(5)
                    .m_177562_(() -> {
                        // In the absent player's home the blast goes off,
                        // hurts the zombie, but breaks no block.
                        h.m_246336_(CrystalBlast.testExplosions == 1
                                        && floor(h, 4, 11)
                                        && floor(h, 5, 11)
                                        && floor(h, 4, 10),
                                "A block broke in an absent player's home"
                                        + " (explosions "
                                        + CrystalBlast.testExplosions + ")");
                        // 300 − 260 = 40 of loss is required. That is well under the ≈51 a zombie
                        // 1 block from the point takes in the blast test.
                        h.m_246336_(byHome.m_21223_() < 260,
                                "The zombie 1 off in the home was not"
                                        + " hurt: " + byHome.m_21223_());
                        // Give the shooter his own home 30 off and fire again.
                        NestManager.data(level).homes.respawn(
                                shooter.m_20148_(),
                                h.m_177449_(new BlockPos(34, 2, 11)),
                                level.m_46468_() / 24000L);
                        // The shooter's home is created at relative (34, 2, 11), 30 blocks from
                        // the absent player's home. The day passed is the level time divided by
                        // 24000 ticks per day. The second shot lands on the same spot to see
                        // whether the shooter's own distant home changes the outcome.
                        crystal(h, shooter, 4.5, 11.5);
                    })
                    .m_177544_(5)
                    .m_177562_(() -> {
                        // The counter reaching 2 proves the second blast did go off. The standing
                        // floor blocks prove that it still broke nothing inside the absent
                        // player's home.
                        h.m_246336_(CrystalBlast.testExplosions == 2
                                        && floor(h, 4, 11)
                                        && floor(h, 5, 11)
                                        && floor(h, 4, 10),
                                "With the shooter's own home 30 off a"
                                        + " block broke in an absent"
                                        + " player's home");
                        // Without any home: the floor breaks, the chest
                        // 2 off does not.
                        HunterTestKit.unhome(h, absent);
                        // Both homes are removed, so the third shot at (11.5, 11.5) lands where no
                        // home protects the floor.
                        HunterTestKit.unhome(h, shooter.m_20148_());
                        crystal(h, shooter, 11.5, 11.5);
                    })
                    .m_177544_(5)
                    .m_177562_(() -> {
                        // After the third shot the floor block under the point must be gone, while
                        // the chest next step stays whole.
                        h.m_246336_(CrystalBlast.testExplosions == 3
                                        && !floor(h, 11, 11),
                                "Outside any home the floor did not"
                                        + " break");
                        // The block must still be a chest and must still hold all 3 diamonds. A
                        // chest that was broken and dropped its items fails the first half.
                        h.m_246336_(level.m_8055_(h.m_177449_(chestAt))
                                        .m_60713_(Blocks.f_50087_)
                                        && ((ChestBlockEntity) level.m_7702_(
                                        h.m_177449_(chestAt)))
                                        .m_18947_(Items.f_42415_) == 3,
                                "The chest 2 off or its diamonds did not"
                                        + " survive");
                        // A redstone shot, with no owner: no explosion.
                        crystal(h, null, 11.5, 4.5);
                    })
                    .m_177544_(5)
                    .m_177562_(() -> {
                        // With no owner the counter must stay at 3 and both floor blocks at and
                        // beside (11, 4) must stand.
                        h.m_246336_(CrystalBlast.testExplosions == 3
                                        && floor(h, 11, 4)
                                        && floor(h, 12, 4),
                                "A redstone shot's crystal bolt broke"
                                        + " blocks");
                        // The switch off: no explosion, the floor holds.
                        SZConfig.testCrystalBreaks = false;
                        // Fired with a real owner at (5.5, 5.5), so only the config override
                        // explains a missing explosion.
                        crystal(h, shooter, 5.5, 5.5);
                    })
                    .m_177544_(5)
                    .m_177562_(() -> {
                        // The counter stays at 3 and the floor at and beside (5, 5) stands.
                        h.m_246336_(CrystalBlast.testExplosions == 3
                                        && floor(h, 5, 5) && floor(h, 6, 5),
                                "With crystalBoltBreaksBlocks off a block"
                                        + " broke");
                        // The override is a static field that outlives this test, so it is cleared
                        // before the test ends.
                        SZConfig.testCrystalBreaks = null;
                        ZenroVelTests.leave(h, shooter);
                    }).m_177543_();
        });
    }

    // ------------------------------------------------------------------
    // frost
    // ------------------------------------------------------------------

    /**
     * The frost bolt: the ordinary ballista fires it, the struck zombie
     * takes half a bolt, the zombies within 3 freeze and a burning one
     * stops burning, the one 5 off is untouched. A mutant freezes and
     * thaws within 25 ticks; a frozen chaser barely moves.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_198_bolt_frost",
            m_177042_ = 300)
    public static void frostBoltFreezesFoes(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // A plain ballista at relative (7, 1, 2) with no rider, fired directly through
            // fire(null). This shows the ordinary ballista can shoot frost bolts on its own.
            Ballista o = SiegeTestKit.ballista(h,
                    ModEntities.BALLISTA.get(), 7, 1, 2, 0);
            // Four frost bolts in rack slot 0 give the ballista something to fire.
            o.setRack(0, new ItemStack(ModItems.FROST_BOLT.get(), 4));

            // The struck zombie lies in line with the ballista. The side and behind zombies are
            // each 2 blocks from it, and the far one is 5 blocks away. All four start at 300
            // health.
            Zombie struck = SiegeTestKit.still(h, EntityType.f_20501_,
                    new Vec3(7.5, 2.0, 6.5), 300);
            Zombie side = SiegeTestKit.still(h, EntityType.f_20501_,
                    new Vec3(9.5, 2.0, 6.5), 300);
            side.m_20254_(10); // Burning: the frost goes out
            Zombie behind = SiegeTestKit.still(h, EntityType.f_20501_,
                    new Vec3(7.5, 2.0, 8.5), 300);
            // 5 blocks from the struck zombie, outside the 3-block freezing reach that the side
            // and behind zombies fall inside.
            Zombie far = SiegeTestKit.still(h, EntityType.f_20501_,
                    new Vec3(7.5, 2.0, 11.5), 300);

            // A zombie chasing a villager, to freeze once it has moved.
            Zombie chaser = h.m_177173_(EntityType.f_20501_,
                    new Vec3(2.5, 2.0, 3.5));
            // Given a head item before it is given a target, so it starts chasing at once from
            // (2.5, 3.5).
            chaser.m_8061_(EquipmentSlot.HEAD,
                    new ItemStack(Items.f_42407_));
            // The villager is a still target 10 blocks away along z. The chaser can cover ground
            // toward it before it is frozen at the 28-tick mark.
            var villager = SiegeTestKit.still(h, EntityType.f_20492_,
                    new Vec3(2.5, 2.0, 13.5), 20);
            // Gives the chaser a target so it walks toward the villager. The later movement checks
            // need it to be moving before it freezes.
            chaser.m_6710_(villager);

            // A mutant without AI, frozen directly.
            MutantZombie mutant = h.m_177173_(
                    ModEntities.MUTANT.get(),
                    new Vec3(12.5, 2.0, 12.5));
            // With AI off the mutant stays where it spawned, so Frost.burst can be aimed at its
            // position directly.
            mutant.m_21557_(true);

            // A one-element array so the lambdas can record the chaser's position when it is
            // frozen and read it in a later step.
            Vec3[] from = new Vec3[1];
            // Timeline after the shot: the first check comes at 3 ticks, the mutant and chaser
            // step at 28, the still-frozen check at 73 and the chaser movement check at 88. The
            // frozen zombies must therefore stay frozen for at least 70 ticks after the first
            // check.
            h.m_177425_()
                    .m_177562_(() -> h.m_246336_(o.fire(null) != null,
                            "The ordinary ballista did not fire its"
                                    + " frost bolt"))
                    .m_177544_(3)
                    .m_177562_(() -> {
                        // The struck zombie must lose more than 10 and less than 16 of its 300
                        // health, a window around the 15 a half bolt deals.
                        float lost = 300 - struck.m_21223_();
                        // A frozen zombie must pass three checks: it is fully frozen, it carries
                        // the checked effect, and that effect has amplifier 4.
                        h.m_246336_(lost > 10 && lost < 16, "The"
                                + " zombie struck lost " + lost
                                + " (half a bolt, 15)");
                        for (Zombie z : List.of(struck, side, behind)) {
                            h.m_246336_(z.m_146890_() && z.m_21023_(
                                            MobEffects.f_19597_)
                                            && z.m_21124_(MobEffects.f_19597_)
                                            .m_19564_() == 4, "A zombie"
                                            + " within 3 is not frozen: "
                                            + z.m_146888_() + " "
                                            + z.m_21124_(MobEffects.f_19597_));
                        }
                        h.m_246336_(!side.m_6060_(), "The burning zombie"
                                + " still burns");
                        // The far zombie must show zero frozen ticks and no effect, proving the
                        // burst stops short of 5 blocks.
                        h.m_246336_(far.m_146888_() == 0 && !far.m_21023_(
                                MobEffects.f_19597_), "The zombie 5 off froze");
                        // Bursts one block above the mutant's feet, with a filter that admits only
                        // the mutant. It must report exactly one frozen entity and leave the
                        // mutant fully frozen, so the thaw 25 ticks later can be timed.
                        h.m_246336_(Frost.burst(level,
                                        mutant.m_20182_().m_82520_(0, 1, 0),
                                        e -> e == mutant) == 1
                                        && mutant.m_146890_(),
                                "The mutant did not freeze");
                    })
                    .m_177544_(25)
                    // The mutant has thawed; the chaser is frozen now.
                    .m_177562_(() -> {
                        // The mutant must thaw within the 25-tick wait, much faster than the
                        // ordinary zombies, which must still be frozen 45 ticks later.
                        h.m_246336_(!mutant.m_146890_(),
                                "The mutant is still frozen after 25"
                                        + " ticks: " + mutant.m_146888_());
                        // The chaser has left its spawn toward the villager.
                        h.m_246336_(chaser.m_20182_().m_82554_(
                                        h.m_177227_(new Vec3(2.5, 2.0, 3.5)))
                                        > 0.3, "The chaser does not chase: "
                                        + chaser.m_20182_());
                        // Frozen through the same direct burst, filtered to the chaser alone, once
                        // its position shows it has moved more than 0.3 from spawn.
                        h.m_246336_(Frost.burst(level, chaser.m_20182_()
                                        .m_82520_(0, 1, 0),
                                e -> e == chaser) == 1, "The chaser did"
                                + " not freeze");
                        // The position at the moment of freezing is recorded here. The movement
                        // check 60 ticks later measures from it.
                        from[0] = chaser.m_20182_();
                    })
                    .m_177544_(45)
                    .m_177562_(() -> {
                        // At 70 ticks after the first check, all three zombies near the impact
                        // must still be frozen.
                        for (Zombie z : List.of(struck, side, behind)) {
                            h.m_246336_(z.m_146890_(), "A zombie thawed"
                                    + " before 70 ticks: " + z.m_146888_());
                        }
                    })
                    .m_177544_(15)
                    .m_177562_(() -> {
                        // Frozen, the chaser barely moved.
                        double moved = chaser.m_20182_()
                                .m_82546_(from[0]).m_165924_();
                        // Less than 1.5 blocks in 60 ticks: an unfrozen zombie chasing a target
                        // would cover far more.
                        h.m_246336_(moved < 1.5, "The frozen chaser"
                                + " moved " + moved + " in 60 ticks");
                    }).m_177543_();
        });
    }

    // ------------------------------------------------------------------
    // the soul brazier
    // ------------------------------------------------------------------

    /**
     * A ridden soul brazier, struck every 4 ticks, throws cones of soul
     * fire: the helmeted zombie in front burns with soul fire and backs
     * off, the zombie behind, the one 8 off and the villager in the cone
     * are untouched. Once nobody strikes it stops burning and leaves no
     * fire block.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_198_bolt_brazier",
            m_177042_ = 300)
    public static void brazierBurnsFoesInItsCone(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // The brazier overrides are set first so the brazier spawned next is created with
            // fright on and a reach of 3.
            SZConfig.testBrazierFright = true;
            SZConfig.testBrazierReach = 3;
            // Placed at relative (7, 1, 3) and ridden. The front zombie stands 4.5 blocks ahead
            // along z, the behind one is to the rear and the far one is 8 blocks off.
            SoulBrazier br = SiegeTestKit.ballista(h,
                    ModEntities.SOUL_BRAZIER.get(), 7, 1, 3, 0);
            // Four items of fuel in rack slot 0. The fuel test treats the same item as brazier
            // fuel.
            br.setRack(0, new ItemStack(Items.f_42049_, 4));
            ServerPlayer rider = ZenroVelTests.realPlayer(h, 7, 2);
            SiegeTestKit.seat(h, rider, br);
            // The front zombie is spawned normally, not with the still helper, so it can move and
            // back away from the flames.
            Zombie front = h.m_177173_(EntityType.f_20501_,
                    new Vec3(7.5, 2.0, 7.5));
            front.m_8061_(EquipmentSlot.HEAD,
                    new ItemStack(Items.f_42407_));
            // Both bystanders start at 100 health, so a check for exactly 100 shows no damage at
            // all.
            Zombie behind = SiegeTestKit.still(h, EntityType.f_20501_,
                    new Vec3(4.5, 2.0, 1.5), 100);
            Zombie far = SiegeTestKit.still(h, EntityType.f_20501_,
                    new Vec3(7.5, 2.0, 11.5), 100);
            // A villager in the cone: not a foe.
            var villager = SiegeTestKit.still(h, EntityType.f_20492_,
                    new Vec3(8.5, 2.0, 6.0), 20);

            // The starting gap between the front zombie and the brazier is the baseline for the
            // later check that it backed off.
            double start = front.m_20182_().m_82554_(br.m_20182_());
            // A counter shared with the per-tick lambda, because a lambda cannot update a local
            // int directly.
            int[] tick = new int[1];
            // The first step runs on each of 60 ticks. Striking when the counter is a multiple of
            // 4 gives strikes on ticks 0, 4, …, 56, which is 15 in all.
            h.m_177425_()
                    .m_177559_(60, () -> {
                        // The rider strikes every 4 ticks.
                        if (tick[0]++ % 4 == 0) {
                            // Sends the rider's strike through the same packet handler a client
                            // key press would reach, with the action code used as given.
                            ModNetwork.BallistaPacket.act(rider, (byte) 5);
                        }
                    })
                    .m_177562_(() -> {
                        // At least 4 cones from 15 strikes. The brazier may throw fewer cones than
                        // it is struck.
                        h.m_246336_(SoulBrazier.testCones >= 4,
                                "The brazier threw " + SoulBrazier.testCones
                                        + " cones");
                        // Lost health with a positive SoulBurn tick count shows the damage came
                        // from soul fire. The following check confirms the zombie is not burning
                        // with ordinary fire.
                        h.m_246336_(front.m_21223_() < front.m_21233_()
                                        && SoulBurn.ticks(front) > 0,
                                "The zombie in front: health "
                                        + front.m_21223_() + ", soul fire "
                                        + SoulBurn.ticks(front));
                        // A larger distance than at the start shows the fright override made the
                        // zombie retreat.
                        h.m_246336_(front.m_20182_().m_82554_(br.m_20182_())
                                        > start, "The zombie did not back"
                                        + " off: "
                                        + front.m_20182_().m_82554_(
                                                br.m_20182_())
                                        + " (stood " + start + ")");
                        h.m_246336_(!front.m_6060_(), "The zombie burns"
                                + " with vanilla's fire");
                        // Each bystander must keep full health and carry no soul fire, showing the
                        // cone is limited to foes in front and within reach.
                        h.m_246336_(behind.m_21223_() == 100
                                        && SoulBurn.ticks(behind) == 0,
                                "The zombie behind was burned");
                        h.m_246336_(far.m_21223_() == 100
                                        && SoulBurn.ticks(far) == 0,
                                "The zombie 8 off was burned");
                        h.m_246336_(villager.m_21223_() == 20
                                        && SoulBurn.ticks(villager) == 0,
                                "The villager in the cone was burned");
                    })
                    .m_177544_(60)
                    .m_177562_(() -> {
                        // Nobody strikes now: the fire is out and no fire
                        // block is left in the arena.
                        h.m_246336_(!br.burning(), "It still burns with"
                                + " nobody at the key");
                        // Scans every block in the 16 × 5 × 16 box above the arena floor, 1280
                        // positions, for any block in the fire tag.
                        for (BlockPos p : BlockPos.m_121940_(
                                h.m_177449_(new BlockPos(0, 1, 0)),
                                h.m_177449_(new BlockPos(15, 5, 15)))) {
                            h.m_246336_(!level.m_8055_(p)
                                    .m_204336_(BlockTags.f_13076_),
                                    "A fire block at " + p);
                        }
                        ZenroVelTests.leave(h, rider);
                    }).m_177543_();
        });
    }

    /**
     * Fuel: two soul soil burn out after 220 ticks, a hopper feeds a
     * brazier its fuel but keeps what is not fuel, a comparator reads the
     * fuel, and a lever on the wall lights a brazier and puts it out.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_198_bolt_fuel",
            m_177042_ = 400)
    public static void brazierBurnsFuelAndObeysRedstone(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // Two soul soil, burned for 220 ticks.
            SoulBrazier soil = SiegeTestKit.ballista(h,
                    ModEntities.SOUL_BRAZIER.get(), 3, 1, 3, 0);
            // Two soul soil, which burnFor below lights for 220 ticks in total.
            soil.setRack(0, new ItemStack(Items.f_42050_, 2));

            // A hopper east of a brazier, facing into it.
            SoulBrazier fed = SiegeTestKit.ballista(h,
                    ModEntities.SOUL_BRAZIER.get(), 11, 1, 3, 0);
            // The hopper sits at relative (12, 2, 3), one block east of the brazier at x 11.
            // Facing west, it outputs into the brazier.
            BlockPos hopperAt = h.m_177449_(new BlockPos(12, 2, 3));
            level.m_46597_(hopperAt, Blocks.f_50332_.m_49966_()
                    .m_61124_(HopperBlock.f_54021_, Direction.WEST));
            HopperBlockEntity hopper = (HopperBlockEntity)
                    level.m_7702_(hopperAt);
            // Slot 0 holds 5 items the brazier must refuse and slot 1 holds 10 fuel. Passing the
            // refused stack over proves the brazier's input check rejects non-fuel.
            hopper.m_6836_(0, new ItemStack(Items.f_42594_, 5));
            // After 40 ticks the hopper should have moved all 10 fuel into the brazier's rack and
            // kept the 5 other items.
            hopper.m_6836_(1, new ItemStack(Items.f_42049_, 10));

            // A comparator reading the fed brazier.
            BlockPos comparator = SiegeTestKit.comparator(h,
                    new BlockPos(10, 2, 3), Direction.EAST);

            // A brazier with a lever on its wall.
            SoulBrazier wired = SiegeTestKit.ballista(h,
                    ModEntities.SOUL_BRAZIER.get(), 7, 3, 11, 0);
            wired.setRack(0, new ItemStack(Items.f_42049_, 4));
            BlockPos lever = SiegeTestKit.onWall(h, Blocks.f_50164_,
                    7, 3, 11, Direction.EAST);

            // A 250-tick timeline: 40 ticks to the first check, then the lever is on for 25 ticks,
            // then off for 5 ticks, then 180 more. That final check falls 30 ticks after the 220
            // ticks of soil run out.
            h.m_177425_()
                    .m_177562_(() -> soil.burnFor(null, 220))
                    .m_177544_(40)
                    .m_177562_(() -> {
                        // 40 ticks in: one soil used, still burning.
                        h.m_246336_(soil.burning() && soil.rack(0)
                                        .m_41613_() == 1, "40 ticks in:"
                                        + " burning " + soil.burning()
                                        + ", fuel " + soil.rack(0));
                        // The brazier's rack must hold exactly the 10 fuel and the hopper's slot 0
                        // must still hold all 5 other items.
                        h.m_246336_(fed.rack(0).m_150930_(Items.f_42049_)
                                        && fed.rack(0).m_41613_() == 10
                                        && hopper.m_8020_(0).m_150930_(
                                                Items.f_42594_)
                                        && hopper.m_8020_(0).m_41613_() == 5,
                                "The hopper fed " + fed.rack(0)
                                        + ", left " + hopper.m_8020_(0));
                        // 10 fuel of 64 reads 3.
                        int out = SiegeTestKit.comparatorOut(h, comparator);
                        // Fits the vanilla container formula: 1 + ⌊10 / 64 × 14⌋ = 1 + ⌊2.19⌋ = 3.
                        h.m_246336_(out == 3, "10 of 64 fuel read "
                                + out);
                        h.m_246336_(!wired.burning(), "The wired brazier"
                                + " burns with the lever off");
                        h.m_177421_(lever);
                    })
                    .m_177544_(25)
                    // The lever on: it burns with nobody riding it.
                    .m_177562_(() -> {
                        // After 25 ticks lit by the lever, the wired brazier must be burning with
                        // no rider, and its 4 fuel must have dropped to 3.
                        h.m_246336_(wired.burning() && !wired.m_20160_()
                                        && wired.rack(0).m_41613_() == 3,
                                "A lever on its wall did not light it:"
                                        + " burning " + wired.burning()
                                        + ", fuel " + wired.rack(0));
                        // Pulled a second time to turn the lever back off. Five ticks later the
                        // brazier must be out.
                        h.m_177421_(lever);
                    })
                    .m_177544_(5)
                    .m_177562_(() -> h.m_246336_(!wired.burning(),
                            "The lever off: it still burns"))
                    .m_177544_(180)
                    // 250 ticks in: the 220 ticks of fuel are spent.
                    .m_177562_(() -> h.m_246336_(!soil.burning()
                            && soil.rack(0).m_41619_()
                            && soil.fireLeft() == 0, "220 ticks of 2"
                            + " soul soil: burning " + soil.burning()
                            + ", fuel " + soil.rack(0)
                            + ", fire left " + soil.fireLeft()))
                    .m_177543_();
        });
    }

    // ------------------------------------------------------------------
    // the recipes and the switches
    // ------------------------------------------------------------------

    /**
     * The fletching recipes, the soul burner's crafting recipe and the
     * smithing of a ballista with the burner into a brazier load; a
     * netherite ballista makes no brazier, and the hunters switches turn
     * the recipes off.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_198_bolt_recipes",
            m_177042_ = 100)
    public static void siegeRecipesLoad(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // Fletching: tip, shaft and fletching; wrong parts make nothing.
            fletch(h, Items.f_42729_, Items.f_42585_, Items.f_42714_,
                    ModItems.CRYSTAL_BOLT.get(), 1);
            // The same tip and shaft with a different third item must match no recipe, so the
            // helper expects an empty result.
            fletch(h, Items.f_42729_, Items.f_42585_, Items.f_42402_,
                    null, 0);
            fletch(h, Items.f_42363_, Items.f_41911_, Items.f_42452_,
                    ModItems.FROST_BOLT.get(), 2);
            // With the first item changed, the frost bolt ingredients no longer match and the
            // helper expects nothing.
            fletch(h, Items.f_42201_, Items.f_41911_, Items.f_42452_,
                    null, 0);

            // The soul burner from nine items.
            ServerPlayer player = ZenroVelTests.realPlayer(h, 7, 7);
            // Each ingredient is a single stack reused in several grid cells. The list below is
            // read row by row into a 3 × 3 grid: b l b, then g c g, then m n m.
            ItemStack b = new ItemStack(Items.f_42585_);
            ItemStack l = new ItemStack(Items.f_42779_);
            ItemStack g = new ItemStack(Items.f_42586_);
            ItemStack c = new ItemStack(Items.f_42782_);
            ItemStack m = new ItemStack(Items.f_42258_);
            ItemStack n = new ItemStack(Items.f_42418_);
            // Goes through a real player so the recipe lookup sees a crafting context like a
            // player's.
            ItemStack burner = SiegeTestKit.craft(level, player,
                    List.of(b, l, b, g, c, g, m, n, m));
            h.m_246336_(burner.m_150930_(ModItems.SOUL_BURNER.get())
                            && burner.m_41613_() == 1,
                    "The nine items make " + burner);
            // An iron ingot in the netherite ingot's place makes no burner.
            ItemStack noIngot = SiegeTestKit.craft(level, player,
                    List.of(b, l, b, g, c, g, m,
                            new ItemStack(Items.f_42416_), m));
            // Only the centre bottom cell changes. No burner shows the recipe insists on that
            // exact item.
            h.m_246336_(!noIngot.m_150930_(ModItems.SOUL_BURNER.get()),
                    "An iron ingot for the netherite one makes "
                            + noIngot);

            // Smithing: template, ballista and burner make a brazier;
            // a netherite ballista matches no recipe.
            ItemStack template = new ItemStack(Items.f_265918_);
            // The three slots follow smithing order: template, base item, addition. The template
            // is copied so the netherite check below can reuse a fresh copy.
            SimpleContainer slots = new SimpleContainer(
                    template.m_41777_(),
                    new ItemStack(ModItems.BALLISTA.get()),
                    new ItemStack(ModItems.SOUL_BURNER.get()));
            // Looked up with the vanilla smithing recipe type. The result must be a smithing
            // transform recipe, not some other recipe.
            var recipe = level.m_7465_().m_44015_(RecipeType.f_44113_,
                    slots, level);
            h.m_246336_(recipe.isPresent() && recipe.get()
                            instanceof SmithingTransformRecipe,
                    "The template, a ballista and the burner match no"
                            + " vanilla smithing recipe");
            // recipe.get() is reached only after the presence assertion passes, since a failed
            // assertion stops the test.
            ItemStack made = recipe.get().m_5874_(slots,
                    level.m_9598_());
            h.m_246336_(made.m_150930_(ModItems.SOUL_BRAZIER.get())
                            && made.m_41613_() == 1,
                    "The conversion made " + made);
            // Identical to the first container except the base is a netherite ballista. No recipe
            // may match it.
            SimpleContainer netherite = new SimpleContainer(
                    template.m_41777_(),
                    new ItemStack(ModItems.NETHERITE_BALLISTA.get()),
                    new ItemStack(ModItems.SOUL_BURNER.get()));
            h.m_246336_(level.m_7465_().m_44015_(RecipeType.f_44113_,
                            netherite, level).isEmpty(),
                    "The burner turns a netherite ballista into a"
                            + " brazier");

            // The switches are on by default; with the hunters off they
            // turn the recipes off.
            for (String feature : new String[] { "frostBolt", "soulBrazier" }) {
                // Each switch must report its condition as true with the empty context. The
                // message describes the failing case.
                h.m_246336_(new HuntersCondition(feature).test(
                        ICondition.IContext.EMPTY),
                        "hunters." + feature + " is off by default");
            }
            // Turning the hunters override off must turn off both the recipe condition and the
            // frost bolt switch in SZConfig.
            SZConfig.testHunters = false;
            h.m_246336_(!new HuntersCondition("soulBrazier").test(
                    ICondition.IContext.EMPTY)
                            && !SZConfig.huntersFrostBolt(),
                    "The switches off do not switch the recipes off");
            // Cleared before the test succeeds, because the static override would otherwise carry
            // into later tests.
            SZConfig.testHunters = null;
            ZenroVelTests.leave(h, player);
            h.m_177412_();
        });
    }

    /**
     * Checks one fletching combination. A null result means the combination must make nothing, and
     * otherwise the output must be result with count n.
     */
    private static void fletch(GameTestHelper h, Item tip, Item shaft,
                                Item fletching, Item result, int n) {
        // The container's slot order is tip, shaft, then fletching, which is the order the recipe
        // is matched against.
        SimpleContainer c = new SimpleContainer(new ItemStack(tip),
                new ItemStack(shaft), new ItemStack(fletching));
        // A missing recipe becomes the empty stack, so the no-result case and a wrong item can be
        // checked the same way.
        ItemStack made = h.m_177100_().m_7465_().m_44015_(
                        ModRecipes.FLETCHING.get(), c, h.m_177100_())
                .map(r -> r.m_5874_(c, h.m_177100_().m_9598_()))
                .orElse(ItemStack.f_41583_);
        // An empty stack passes only when no result was expected. Otherwise both the item and the
        // count must match, so 1 crystal bolt or 2 frost bolts.
        h.m_246336_(result == null ? made.m_41619_()
                        : made.m_150930_(result) && made.m_41613_() == n,
                tip + " + " + shaft + " + " + fletching + " make "
                        + made + " (wanted " + n + " " + result + ")");
    }
}
