package com.zenrovel.test;
import com.zenrovel.SZConfig;
import com.zenrovel.entity.BruteZombie;
import com.zenrovel.entity.ThrownBucket;
import com.zenrovel.entity.WaterCarrierZombie;
import com.zenrovel.entity.goal.ThrowBucketGoal;
import com.zenrovel.event.BloodMoon;
import com.zenrovel.event.BloodMoonData;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.world.LavaScan;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class WaterTests {

    /**
     * A hit during the wind-up cancels the throw: no bucket flies, no
     * water is spent, and the carrier winds up again only after a while.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_throw_hit", m_177042_ = 800)
    public static void hitDuringWindUpCancelsTheThrow(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            WaterTestKit.lavafallCorridor(h, 10, 10);
            ServerPlayer player = NestTestKit.player(h, 2, 12);
            WaterCarrierZombie carrier = WaterTestKit.fireproof(h, 3, 8);
            int full = carrier.getWater();
            WaterTestKit.keepsWanting(h, carrier, 14, 8);
            long[] t = {-1};
            h.m_177423_(() -> {
                // Until the hit, t[0] stays -1; after the hit it holds the tick of the hit.
                if (t[0] < 0) {
                    // Hit it by the player as soon as it winds up
                    if (carrier.getThrowState() == 1) {
                        carrier.m_6469_(level.m_269111_().m_269075_(player),
                                1.0f);
                        t[0] = h.m_177436_();
                    } else if (h.m_177436_() > 300) {
                        h.m_177284_(
                                "It never wound up a throw"
                                        + WaterTestKit.describe(h, carrier));
                    }
                    return;
                }
                // Ticks since the hit; it starts at 0 on the tick of the hit itself.
                long since = h.m_177436_() - t[0];
                if (since == 0) {
                    return; // Same tick as the hit
                }
                // A new wind-up before 100 ticks fails; at or after 100 it passes and ends the
                // test.
                if (carrier.getThrowState() == 1) {
                    h.m_246336_(since >= 100,
                            "It wound up again " + since
                                    + " ticks after the hit");
                    WaterTestKit.drain(h);
                    h.m_177412_();
                    return;
                }
                h.m_246336_(WaterTestKit.buckets(h).isEmpty(),
                        "A bucket flew although the wind-up was hit");
                // The water count must not fall from its value at spawn, so the cancelled wind-up
                // spent none.
                h.m_246336_(carrier.getWater() == full,
                        "The cancelled throw cost "
                                + (full - carrier.getWater()) + " water");
                // Without a new wind-up within 400 ticks of the hit, the test fails instead of
                // running to its timeout.
                if (since > 400) {
                    h.m_177284_(
                            "It never tried again" + WaterTestKit
                                    .describe(h, carrier));
                }
            });
        });
    }

    /**
     * A source 13 up is out of reach: no bucket is thrown at it, it stays
     * lava and the carrier spends no water.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_throw_high", m_177042_ = 500)
    public static void tooHighStaysADefence(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            BlockPos source = WaterTestKit.lavafallCorridor(h, 10, 15);
            WaterCarrierZombie carrier = WaterTestKit.fireproof(h, 3, 8);
            int full = carrier.getWater();
            WaterTestKit.keepsWanting(h, carrier, 14, 8);
            h.m_177423_(() -> {
                h.m_246336_(WaterTestKit.buckets(h).isEmpty(),
                        "A bucket was thrown at a source 13 up");
                // The source and water are checked only once 400 ticks have gone by, giving the
                // carrier time to try; the bucket check runs on every tick before that.
                if (h.m_177436_() >= 400) {
                    h.m_246336_(WaterTestKit.isLava(h, source)
                                    && carrier.getWater() == full
                                    && carrier.swings == 0,
                            "The source is " + block(h, source)
                                    + WaterTestKit.describe(h, carrier));
                    WaterTestKit.drain(h);
                    h.m_177412_();
                }
            });
        });
    }

    /**
     * A lava trough on top of a wall that feeds nothing in the carrier's
     * way is no target: the scan finds nothing up there, and neither the
     * carrier nor a Brute goes for it.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_throw_pool", m_177042_ = 500)
    public static void highLavaFeedingNothingIsLeftAlone(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // Lets the Brute try a throw, so an absent attempt shows the trough was not taken as a
            // target.
            SZConfig.testBruteThrowChance = true;
            // A solid stone wall across the arena
            for (int x = 8; x <= 10; x++) {
                for (int z = 1; z <= 14; z++) {
                    for (int y = 2; y <= 8; y++) {
                        h.m_177107_(x, y, z, Blocks.f_50069_);
                    }
                }
            }
            List<BlockPos> trough = new ArrayList<>();
            for (int z = 2; z <= 5; z++) {
                trough.add(WaterTestKit.lava(h, 9, 8, z));
            }
            trough.add(WaterTestKit.lava(h, 9, 8, 10));
            // Flowing lava runs down both sides of the source at z 10: at d = 1, 2, 3 it sits at z
            // 10 ± d with levels 6, 4, 2.
            for (int d = 1; d <= 3; d++) {
                trough.add(WaterTestKit.flowing(h, 9, 8, 10 - d, 8 - 2 * d,
                        false));
                trough.add(WaterTestKit.flowing(h, 9, 8, 10 + d, 8 - 2 * d,
                        false));
            }
            // The scan itself must find no target up there
            BlockPos feet = at(h, 7, 2, 8);
            // The scan runs from the carrier's feet towards the goal at x 14 with the high reach
            // from the config, before any mob spawns.
            List<LavaScan.Target> targets = LavaScan.targets(level,
                    Vec3.m_82539_(feet), feet,
                    Vec3.m_82539_(at(h, 14, 2, 8)), p -> false, true,
                    SZConfig.waterHighReach());
            h.m_246336_(targets.isEmpty(),
                    "The scan took lava up there that feeds nothing in the "
                            + "way: " + describe(h, targets));
            // A Brute nearby that could lift the carrier
            emptyBrute(h, 3, 4);
            WaterCarrierZombie carrier = WaterTestKit.carrier(h, 3, 8);
            int full = carrier.getWater();
            WaterTestKit.keepsWanting(h, carrier, 14, 8);
            h.m_177423_(() -> {
                h.m_246336_(WaterTestKit.buckets(h).isEmpty(),
                        "A bucket was thrown at the trough"
                                + WaterTestKit.describe(h, carrier));
                // No Brute asked, not ridden, not throwing
                h.m_246336_(carrier.pendingBrute() == null
                                && carrier.m_20202_() == null
                                && carrier.getThrowState() == 0,
                        "It went for the trough (a Brute asked, a ride or a "
                                + "throw)" + WaterTestKit.describe(h, carrier));
                if (h.m_177436_() >= 400) {
                    h.m_246336_(carrier.getWater() == full
                                    && carrier.swings == 0,
                            "It spent water at the wall"
                                    + WaterTestKit.describe(h, carrier));
                    // Every trough block has to be lava still; the message lists the ones that are
                    // not.
                    h.m_246336_(trough.stream()
                                    .allMatch(p -> WaterTestKit.isLava(h, p)),
                            "The trough was quenched at " + trough.stream()
                                    .filter(p -> !WaterTestKit.isLava(h, p))
                                    .map(p -> rel(h, p))
                                    .collect(Collectors.joining(" ")));
                    WaterTestKit.drain(h);
                    h.m_177412_();
                }
            });
        });
    }

    /**
     * A thrown bucket quenches only where the gates allow: with
     * mobGriefing off, a claim on the source, the thrower gone or the
     * source in an absent neighbour's yard, the source stays lava.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_throw_gates", m_177042_ = 600)
    public static void thrownBucketRespectsTheGates(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // Sets a raid house extent of 3 before the neighbour's yard in case 4 is set up.
            SZConfig.testRaidHouseExtent = 3;
            // A stone pillar at x 9, z 8 up to y 7 carries the source at y 8.
            for (int y = 2; y <= 7; y++) {
                h.m_177107_(9, y, 8, Blocks.f_50069_);
            }
            // Stone on all four sides of the source forms the cup the bucket has to land in.
            for (Direction d : Direction.Plane.HORIZONTAL) {
                h.m_177107_(9 + d.m_122429_(), 8, 8 + d.m_122431_(),
                        Blocks.f_50069_);
            }
            BlockPos source = WaterTestKit.lava(h, 9, 8, 8);
            String[] cases = {"nothing in the way", "mobGriefing off",
                    "a claim on the source", "the thrower gone",
                    "an absent neighbour's yard"};
            WaterCarrierZombie[] carrier = {null};
            long[] t = {-1, -1};
            h.m_177423_(() -> {
                // Once the case's bucket is gone, check the source and
                // reset for the next case
                if (t[1] >= 0 && h.m_177436_() - t[1] > 2
                        && WaterTestKit.buckets(h).isEmpty()) {
                    // t[0] holds the index of the case under way; it starts at -1 so the first
                    // pre-increment runs case 0, the control.
                    int k = (int) t[0];
                    boolean quenched = level.m_8055_(source)
                            .m_60713_(Blocks.f_50080_);
                    // Case 0 is the control: a source that accepts the
                    // water has to be quenched, or the negative cases
                    // prove nothing
                    h.m_246336_(k == 0 ? quenched : WaterTestKit.isLava(h, source),
                            cases[k] + ": the source is " + block(h, source));
                    // Turns mobGriefing back on after every case, so only case 1 runs with it off
                    // and later cases are not blocked by it.
                    level.m_46469_()
                            .m_46170_(GameRules.f_46132_)
                            .m_46246_(true, level.m_7654_());
                    // Claims are cleared per case
                    WaterTestKit.Claims.clear();
                    if (carrier[0] != null) {
                        carrier[0].m_146870_();
                    }
                    // After the last case the test ends here and the source is not put back.
                    if (k == cases.length - 1) {
                        WaterTestKit.drain(h);
                        h.m_177412_();
                        return;
                    }
                    // Put the lava source back for the next case
                    level.m_7731_(source, Blocks.f_49991_.m_49966_(), 3);
                    // Marks that no bucket is in flight, so the branch below starts the next case
                    // on this same tick.
                    t[1] = -1;
                }
                if (t[1] < 0) {
                    // Pre-increment moves to the next case; the cases array and this switch must
                    // stay in the same order.
                    int k = (int) ++t[0];
                    if (k == 1) {
                        level.m_46469_()
                                .m_46170_(GameRules.f_46132_)
                                .m_46246_(false, level.m_7654_());
                    } else if (k == 2) {
                        WaterTestKit.Claims.denyDestroy(source);
                    } else if (k == 4) {
                        RaidTestKit.absent(h, 11, 10);
                    }
                    // A still carrier facing the source throws at it
                    WaterCarrierZombie c = WaterTestKit.still(h, 3, 8,
                            -90.0f);
                    carrier[0] = c;
                    // The hand point is taken from the new carrier's position, so each case aims
                    // from the same spot even after the previous carrier was discarded.
                    Vec3 from = ThrowBucketGoal.handPoint(c.m_20182_(),
                            source);
                    Vec3 velocity = ThrownBucket.aim(level, from, source);
                    // A null velocity means no arc was found from the hand point into the cup of
                    // stone around the source.
                    h.m_246336_(velocity != null, "No arc into the cup");
                    c.throwBucket(level, source, from, velocity);
                    // The thrower is gone while the bucket flies
                    if (k == 3) {
                        // Discarding the carrier right after the throw leaves the bucket in flight
                        // without its thrower.
                        c.m_146870_();
                    }
                    // Recording the throw tick arms the check above for the following ticks.
                    t[1] = h.m_177436_();
                }
            });
        });
    }

    /**
     * A bucket thrown at a villager neither hurts it nor leaves items or
     * water behind.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_throw_safe", m_177042_ = 200)
    public static void thrownBucketNeverHurtsOrDrops(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // No items about before the throw
            RaidTestKit.clearItems(h);
            WaterCarrierZombie carrier = WaterTestKit.still(h, 3, 8,
                            -90.0f);
            Villager villager = h.m_177321_(
                    EntityType.f_20492_, 8, 2,
                    8);
            float health = villager.m_21223_();
            // Aimed at the villager's chest
            BlockPos chest = at(h, 8, 3, 8);
            Vec3 from = ThrowBucketGoal.handPoint(carrier.m_20182_(),
                    chest);
            Vec3 velocity = ThrownBucket.aim(level, from, chest);
            h.m_246336_(velocity != null, "No arc at the villager");
            carrier.throwBucket(level, chest, from, velocity);
            // The 80-tick wait is counted from the tick of the throw.
            long from0 = h.m_177436_();
            boolean[] flew = {false};
            h.m_177423_(() -> {
                // Remembers whether a bucket was ever seen, since by the time of the checks it
                // should be gone.
                flew[0] |= !WaterTestKit.buckets(h).isEmpty();
                if (h.m_177436_() - from0 < 80) {
                    return;
                }
                h.m_246336_(flew[0], "No bucket flew");
                h.m_246336_(WaterTestKit.buckets(h).isEmpty(),
                        "The bucket is still about");
                // Health must not have dropped below its value before the throw, and the villager
                // must still be alive.
                h.m_246336_(villager.m_6084_()
                                && villager.m_21223_() >= health,
                        "The bucket hurt the villager");
                h.m_246336_(WaterTestKit.items(h).isEmpty(),
                        "Items lie about: " + WaterTestKit.items(h));
                WaterTestKit.noWater(h);
                h.m_177412_();
            });
        });
    }

    /** Places a Brute without an imp. */
    private static BruteZombie emptyBrute(GameTestHelper h, int x, int z) {
        BruteZombie brute = h.m_177168_(
                ModEntities.BRUTE.get(), x, 2,
                z);
        brute.setHasImp(false);
        return brute;
    }

    /**
     * A Brute picks the carrier up and throws it at the source: the
     * splash in flight quenches it for one water, and no bucket is
     * thrown.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_brute_throw", m_177042_ = 700)
    public static void bruteThrowsTheCarrierAtTheSource(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            SZConfig.testBruteThrowChance = true;
            // No aim error
            SZConfig.testBruteThrowError = 0.0;
            BlockPos source = WaterTestKit.lavafallCorridor(h, 11, 10);
            BruteZombie brute = emptyBrute(h, 2, 8);
            WaterCarrierZombie carrier = WaterTestKit.fireproof(h, 6, 8);
            int full = carrier.getWater();
            WaterTestKit.keepsWanting(h, carrier, 14, 8);
            boolean[] lifted = {false};
            h.m_177423_(() -> {
                // Records whether the carrier has ridden the Brute at any point before the source
                // was quenched.
                lifted[0] |= carrier.m_20202_() == brute;
                if (!level.m_8055_(source).m_60713_(Blocks.f_50080_)) {
                    if (h.m_177436_() > 600) {
                        h.m_177284_(
                                "The Brute's throw did not quench the source"
                                        + " (picked up: " + lifted[0]
                                        + ", Brute " + brute.getState() + ")"
                                        + WaterTestKit.describe(h, carrier));
                    }
                    return;
                }
                h.m_246336_(lifted[0],
                        "The source went, but the Brute never picked the "
                                + "carrier up");
                // The splash in flight costs exactly one water from the count at spawn.
                h.m_246336_(carrier.getWater() == full - 1,
                        "The splash in flight cost "
                                + (full - carrier.getWater()) + " water");
                h.m_246336_(WaterTestKit.buckets(h).isEmpty(),
                        "A bucket was thrown as well");
                WaterTestKit.drain(h);
                h.m_177412_();
            });
        });
    }

    /**
     * With an aim error of 3.5 blocks the Brute's throw misses: the source
     * stays lava, the Brute does not pick the carrier up again within 300
     * ticks, and the carrier lands.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_brute_miss", m_177042_ = 900)
    public static void bruteThrowCanMiss(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            SZConfig.testBruteThrowChance = true;
            SZConfig.testBruteThrowError = 3.5;
            // With bucket throws off, only the Brute's throw can reach the source.
            SZConfig.testThrowBucket = false;
            BlockPos source = WaterTestKit.lavafallCorridor(h, 11, 10);
            BruteZombie brute = emptyBrute(h, 2, 8);
            WaterCarrierZombie carrier = WaterTestKit.carrier(h, 6, 8);
            WaterTestKit.keepsWanting(h, carrier, 14, 8);
            // Tick of the throw, pick-ups so far, riding last tick
            long[] t = {-1, 0, 0};
            h.m_177423_(() -> {
                boolean riding = carrier.m_20202_() == brute;
                // A pick-up counts only when riding starts, not on every tick of the ride.
                if (riding && t[2] == 0) {
                    t[1]++;
                }
                // The throw is the tick the carrier stops riding while its throw state is 2, and
                // only the first one is recorded.
                if (!riding && t[2] == 1 && t[0] < 0
                        && carrier.getThrowState() == 2) {
                    t[0] = h.m_177436_();
                }
                t[2] = riding ? 1 : 0;
                if (t[0] < 0) {
                    if (h.m_177436_() > 500) {
                        h.m_177284_(
                                "The Brute never threw the carrier (pick-ups "
                                        + t[1] + ", Brute " + brute.getState()
                                        + ")" + WaterTestKit
                                        .describe(h, carrier));
                    }
                    return;
                }
                h.m_246336_(WaterTestKit.isLava(h, source),
                        "A throw 3.5 blocks short quenched the source");
                // Exactly one pick-up up to now means the Brute has not lifted it again since the
                // throw.
                h.m_246336_(t[1] == 1,
                        "The Brute picked the carrier up again within "
                                + "300 ticks");
                if (h.m_177436_() - t[0] >= 300) {
                    // A carrier that died also counts as landed.
                    h.m_246336_(!carrier.m_6084_()
                                    || carrier.getThrowState() == 0,
                            "It never landed");
                    WaterTestKit.drain(h);
                    h.m_177412_();
                }
            });
        });
    }

    /**
     * An arrow bursts the barrel of a carrier in flight beside the source:
     * the burst still quenches it, and the carrier lands without a barrel
     * or water.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_brute_burst", m_177042_ = 200)
    public static void burstInFlightStillQuenches(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // A stone column at x 8, z 8 up to y 5, with a stone ring at y 6, holds the source.
            for (int y = 2; y <= 5; y++) {
                h.m_177107_(8, y, 8, Blocks.f_50069_);
            }
            for (Direction d : Direction.Plane.HORIZONTAL) {
                h.m_177107_(8 + d.m_122429_(), 6, 8 + d.m_122431_(),
                        Blocks.f_50069_);
            }
            BlockPos source = WaterTestKit.lava(h, 8, 6, 8);
            WaterCarrierZombie carrier = h.m_177173_(
                    ModEntities.WATER_CARRIER.get(),
                    new Vec3(6.5, 5.6, 8.5));
            carrier.m_8061_(EquipmentSlot.HEAD,
                    new ItemStack(Items.f_42407_));
            // Facing the source
            carrier.m_146922_(-90.0f);
            carrier.m_5618_(-90.0f);
            carrier.m_5616_(-90.0f);
            // Sent into flight as if thrown
            carrier.launch(new Vec3(0, 0.15, 0), null);
            Vec3 c = carrier.m_20182_();
            // An arrow shot across the carrier
            WaterTestKit.arrow(h, c.m_82520_(-1.4, 1.2, 0.0),
                    c.m_82520_(0.0, 1.25, 0.0), 2.0);
            boolean[] burst = {false};
            h.m_177423_(() -> {
                if (!burst[0]) {
                    // The first tick without a barrel is taken as the burst, and the source has to
                    // be quenched on that same tick.
                    if (!carrier.hasBarrel()) {
                        burst[0] = true;
                        h.m_246336_(
                                level.m_8055_(source)
                                        .m_60713_(Blocks.f_50080_),
                                "The barrel burst in flight beside the "
                                        + "source, which is "
                                        + block(h, source));
                    } else if (h.m_177436_() > 40) {
                        h.m_177284_(
                                "The arrow did not burst the barrel in flight"
                                        + WaterTestKit
                                        .describe(h, carrier));
                    }
                    return;
                }
                // Wait until it has landed
                if (carrier.getThrowState() != 0
                        || !carrier.m_20096_()) {
                    return;
                }
                h.m_246336_(!carrier.hasBarrel()
                                && carrier.getWater() == 0,
                        "Landed with a barrel");
                WaterTestKit.noWater(h);
                WaterTestKit.drain(h);
                h.m_177412_();
            });
        });
    }

    /** With both throws off, a source 8 up stays lava and no water is spent. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_throw_off", m_177042_ = 500)
    public static void highThrowsOffKeepsW1(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            SZConfig.testThrowBucket = false;
            SZConfig.testBruteThrow = false;
            BlockPos source = WaterTestKit.lavafallCorridor(h, 10, 10);
            WaterCarrierZombie carrier = WaterTestKit.fireproof(h, 3, 8);
            int full = carrier.getWater();
            WaterTestKit.keepsWanting(h, carrier, 14, 8);
            // The checks run once, 400 ticks after setup, rather than on every tick.
            h.m_177306_(400L, () -> {
                h.m_246336_(WaterTestKit.isLava(h, source),
                        "With both throws off the source 8 up became "
                                + block(h, source));
                h.m_246336_(
                        carrier.getWater() == full && carrier.swings == 0,
                        "With both throws off it spent water under the "
                                + "lavafall" + WaterTestKit
                                .describe(h, carrier));
                h.m_246336_(WaterTestKit.buckets(h).isEmpty(),
                        "A bucket flew");
                WaterTestKit.drain(h);
                h.m_177412_();
            });
        });
    }

    /** Forces a Blood Moon to rise. */
    private static BloodMoonData moon(
            GameTestHelper h) {
        h.m_246336_(BloodMoon.forceStart(
                        h.m_177100_()),
                "The Blood Moon would not rise");
        BloodMoonData data =
                BloodMoonData.get(h.m_177100_());
        // No wave comes on its own
        data.nextWaveAt = Long.MAX_VALUE;
        return data;
    }

    private static ServerPlayer resident(GameTestHelper h, int x, int z) {
        ServerPlayer player = RaidTestKit.owner(h, x, z);
        RaidTestKit.dwell(h, player.m_20148_(), x, z, 30);
        return player;
    }

    private static long today(GameTestHelper h) {
        // 24000 ticks make a day, so game time 50000 gives day 2.
        return h.m_177100_().m_46468_() / 24000L;
    }

    private static boolean spotAt(GameTestHelper h,
            BloodMoonData.LavaSpot spot,
            int x, int z) {
        BlockPos pos = at(h, x, 2, z);
        // A spot matches when it lies within one block of the given column on both x and z,
        // whatever its height.
        return Math.abs(spot.x - pos.m_123341_()) <= 1
                && Math.abs(spot.z - pos.m_123343_()) <= 1;
    }

    private static String spots(GameTestHelper h, List<
            BloodMoonData.LavaSpot> spots) {
        return spots.stream()
                .map(s -> rel(h, new BlockPos(s.x,
                        h.m_177449_(BlockPos.f_121853_).m_123342_(),
                        s.z)) + " day " + s.day + " src " + s.src)
                .collect(Collectors.joining("; ", "[",
                        "]"));
    }

    /** Tags a mob as one of a Blood Moon wave sent at the given player. */
    private static <T extends Mob> T ofWave(
            BloodMoonData data, T mob, UUID player,
            int wave) {
        CompoundTag tag = mob.getPersistentData();
        tag.m_128379_("zenrovel_bloodmoon", true);
        // The mob is tagged with the day of the current moon, so it counts as part of that moon's
        // wave.
        tag.m_128356_("zenrovel_bloodmoon_day",
                data.moonDay);
        tag.m_128405_("zenrovel_bloodmoon_wave", wave);
        tag.m_128362_("zenrovel_bloodmoon_player",
                player);
        return mob;
    }

    private static WaterCarrierZombie waveCarrier(GameTestHelper h,
            BloodMoonData data, UUID player,
            int x, int z) {
        WaterCarrierZombie carrier = ofWave(data,
                WaterTestKit.still(h, x, z, 0.0f), player, 2);
        // The carrier is both tracked against the player and listed among the moon's carriers.
        data.track(carrier.m_20148_(), player);
        data.carriers.add(carrier.m_20148_());
        return carrier;
    }

    private static List<WaterCarrierZombie> carriersOf(
            GameTestHelper h, ServerPlayer player) {
        // Counts only living carriers within 16 blocks around the arena that are tagged as Blood
        // Moon mobs sent at this player.
        return h.m_177100_().m_6443_(WaterCarrierZombie.class,
                WaterTestKit.around(h).m_82400_(16.0),
                c -> c.m_6084_() && c.getPersistentData().m_128471_(
                        "zenrovel_bloodmoon")
                        && c.getPersistentData().m_128403_(
                        "zenrovel_bloodmoon_player")
                        && c.getPersistentData().m_128342_(
                        "zenrovel_bloodmoon_player")
                        .equals(player.m_20148_()));
    }

}
