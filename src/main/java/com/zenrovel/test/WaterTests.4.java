package com.zenrovel.test;
import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.WaterCarrierZombie;
import com.zenrovel.entity.WaterRules;
import com.zenrovel.entity.goal.RefillGoal;
import com.zenrovel.world.LavaScan;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Every test runs in the "arena" structure with the same setup and waits for the area to load.
 * Most of them drain the arena's water before they succeed, so later tests start dry.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class WaterTests {

    /** Beside an absent player's moat it splashes nothing and spends no water. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_absent_moat", m_177042_ = 500)
    public static void carrierLeavesAnAbsentMoatAlone(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            SZConfig.testRaidHouseExtent = 3;
            RaidTestKit.absent(helper, 8, 8);
            WaterTestKit.moat(helper, 7, 9);
            var carrier = WaterTestKit.fireproof(helper, 3, 8);
            int full = carrier.getWater();
            WaterTestKit.keepsWanting(helper, carrier, 12, 8);

            // The largest number of refused cells the carrier held at once over the whole run. It
            // lives in a one-element array so the tick lambda can update it.
            int[] most = {0};
            helper.m_177423_(() -> {
                most[0] = Math.max(most[0], carrier.blacklistSize());
                helper.m_246336_(carrier.swings == 0,
                        "It splashed at the absent player's moat" + WaterTestKit.describe(helper, carrier));
                // The verdict waits until tick 400, leaving time to plan at the moat, refuse it
                // and keep on refusing. Any splash before then fails the test at once.
                if (helper.m_177436_() >= 400L) {
                    // Lava cells are counted over x 7..9, y 1, z 1..14, a 3 by 14 box, so a whole
                    // moat is 42 cells. Any lower count means water reached the lava.
                    helper.m_246336_(carrier.getWater() == full && lavaIn(helper, 7, 9, 1, 1, 1, 14) == 42,
                            "Water " + carrier.getWater() + ", " + lavaIn(helper, 7, 9, 1, 1, 1, 14)
                            + " of the moat's 42 cells lava" + WaterTestKit.describe(helper, carrier));
                    // More than 16 refused cells at once shows that it turned down the whole moat
                    // and not just a few cells near it.
                    helper.m_246336_(most[0] > 16,
                            "It left only " + most[0] + " refused cells alone at once");
                    WaterTestKit.drain(helper);
                    helper.m_177412_();
                }
            });
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_refill", m_177042_ = 450)
    public static void carrierRefillsWithoutTakingTheSource(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            // Stone under a single water block, so the source stands on solid ground and is the
            // only water in reach.
            helper.m_177107_(11, 0, 8, Blocks.f_50069_);
            helper.m_177107_(11, 1, 8, Blocks.f_49990_);
            BlockPos water = at(helper, 11, 1, 8);
            var carrier = WaterTestKit.carrier(helper, 3, 8);
            // It starts empty, so the success check fires only once it has refilled all the way to
            // maxWater.
            carrier.setWater(0);

            helper.m_177361_(() -> {
                helper.m_246336_(carrier.getWater() == WaterCarrierZombie.maxWater(),
                        "Not full" + WaterTestKit.describe(helper, carrier));
                // Filling up leaves the water source in place.
                var fluid = level.m_6425_(water);
                // It must still be a water source after filling, not flowing water or air. Filling
                // up may not use up the block.
                helper.m_246336_(fluid.m_205070_(FluidTags.f_13131_) && fluid.m_76170_(),
                        "The water it filled from is now " + block(helper, water));
                // The water block is set back to stone so no water is left over for later tests.
                level.m_7731_(water, Blocks.f_50069_.m_49966_(), 2);
            });
        });
    }

    /** One water search gives up after a bounded number of tries, and a dry carrier does not keep searching. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_refill_cost", m_177042_ = 400)
    public static void waterSearchIsBounded(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            // A walled pool of water broken up by stone pillars, with no cell to stand on beside the water.
            var water = new ArrayList<BlockPos>();
            for (int x = 5; x <= 14; x++) {
                for (int z = 1; z <= 14; z++) {
                    // The outer ring and every cell where x and z are both even become stone
                    // pillars three high. The water fills only layers 2 and 3 between them, and
                    // layer 4 stays stone, so no cell next to the water has air to stand in.
                    boolean rim = x == 5 || x == 14 || z == 1 || z == 14;
                    boolean onTiles = x % 2 == 0 && z % 2 == 0;
                    for (int y = 2; y <= 4; y++) {
                        if (rim || onTiles) helper.m_177107_(x, y, z, Blocks.f_50069_);
                        else if (y <= 3) {
                            helper.m_177107_(x, y, z, Blocks.f_49990_);
                            water.add(at(helper, x, y, z));
                        }
                    }
                }
            }
            // A stone box around the spot the search starts from.
            for (int x = 1; x <= 3; x++) {
                for (int z = 7; z <= 9; z++) {
                    if (x == 2 && z == 8) continue;
                    helper.m_177107_(x, 2, z, Blocks.f_50069_);
                    helper.m_177107_(x, 3, z, Blocks.f_50069_);
                }
            }

            // This calls findWater directly, outside the carrier's goals, so lastStandTries
            // reflects this one search only.
            var spot = LavaScan.findWater(level, at(helper, 2, 2, 8), 24, 4, 4);
            int tries = LavaScan.lastStandTries;
            // It must find nothing and try at most 32 stand cells, even though far more water
            // cells are in range. A search that tried every water cell would fail here.
            helper.m_246336_(spot == null && tries <= 32,
                    "One water search looked round " + tries + " of " + water.size()
                            + " water cells for a cell to stand on (found " + spot + ")");

            // Dry beside water it cannot use, it searches at most once.
            var carrier = WaterTestKit.carrier(helper, 2, 8);
            carrier.setWater(0);
            // The counter is global and never reset, so only the difference from this snapshot
            // counts.
            long before = LavaScan.waterSearches;
            helper.m_177306_(300L, () -> {
                long searches = LavaScan.waterSearches - before;
                // Over 300 ticks, one search is allowed. A carrier that searched again after each
                // failure would fail this.
                helper.m_246336_(searches <= 1,
                        "A dry carrier by water it cannot use searched " + searches + " times in 300 ticks"
                                + WaterTestKit.describe(helper, carrier));
                // The water is cleared to air, and the stone is left standing.
                water.forEach(p -> level.m_7731_(p, Blocks.f_50016_.m_49966_(), 2));
                helper.m_177412_();
            });
        });
    }

    /** Once a water spot is given up, the search finds the next water instead. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_refill_bad", m_177042_ = 100)
    public static void waterSearchSkipsABadSpot(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            var water = new ArrayList<BlockPos>();
            // Two water blocks side by side near the carrier at x 5, and a third farther away at x
            // 12. The test expects the first entry, (5, 8), to be the nearest.
            for (int[] w : new int[][]{{5, 8}, {5, 9}, {12, 8}}) {
                helper.m_177107_(w[0], 0, w[1], Blocks.f_50069_);
                helper.m_177107_(w[0], 1, w[1], Blocks.f_49990_);
                water.add(at(helper, w[0], 1, w[1]));
            }
            var carrier = WaterTestKit.still(helper, 2, 8, 0.0F);
            carrier.setWater(0);

            // waterSpot is called directly on a carrier that stands still, so goal ticking cannot
            // change what is found between the two calls.
            var first = carrier.waterSpot(level, 0);
            helper.m_246336_(first != null && first.water().equals(water.get(0)),
                    "The nearest water is " + (first == null ? "none" : rel(helper, first.water())));

            // Giving up the first spot must also rule out (5, 9), its neighbour in the same pool,
            // because the second result has to be the far water at x 12 rather than (5, 9).
            carrier.badWaterSpot(first);
            var second = carrier.waterSpot(level, 0);
            helper.m_246336_(second != null && second.water().equals(water.get(2)),
                    "With the near water given up it found " + (second == null ? "none" : rel(helper, second.water())));
            water.forEach(p -> level.m_7731_(p, Blocks.f_50069_.m_49966_(), 2));
            helper.m_177412_();
        });
    }

    /**
     * Run dry with no water in reach, it waits near the lava but out of its heat,
     * until rain refills the barrel.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_wait", m_177042_ = 900)
    public static void carrierWaitsByTheMoat(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            // With a refill radius of 4 there is no water within reach, and 1 splash per fill
            // empties it after a single throw at the moat.
            SZConfig.testWaterRefillRadius = 4;
            SZConfig.testWaterSplashes = 1;
            WaterTestKit.moat(helper, 7, 9);
            var carrier = WaterTestKit.carrier(helper, 3, 8);
            WaterTestKit.keepsWanting(helper, carrier, 13, 8);

            // Both start at -1, meaning the event has not happened yet. The test moves through
            // three stages: before it runs dry, while it waits dry, and after rain is turned on.
            long[] t = {-1L, -1L}; // [when dry, when rain was made]
            helper.m_177423_(() -> {
                if (t[0] < 0L) {
                    if (carrier.getWater() == 0) t[0] = helper.m_177436_();
                    else if (helper.m_177436_() > 400L) helper.m_177284_("It never ran dry" + WaterTestKit.describe(helper, carrier));
                    return;
                }
                long since = helper.m_177436_() - t[0];
                BlockPos lava = carrier.lastLava();
                if (t[1] < 0L) {
                    // 40 ticks after running dry, it must have walked to its waiting spot. After
                    // that the check runs on every tick.
                    if (since >= 40L) {
                        helper.m_246336_(lava != null, "Dry, but no lava to wait by");
                        double d = Math.sqrt(Mth.m_144952_(carrier.m_20185_() - (lava.m_123341_() + 0.5))
                                + Mth.m_144952_(carrier.m_20189_() - (lava.m_123343_() + 0.5)));
                        // 6.5 blocks is measured across the ground from the centre of the lava
                        // cell. Height is ignored.
                        helper.m_246336_(d <= 6.5, "Waiting " + d + " from the lava" + WaterTestKit.describe(helper, carrier));
                        // Near the lava, but out of its heat.
                        helper.m_246336_(RefillGoal.outOfTheHeat(level, carrier.m_20183_()),
                                "Waiting next to lava at " + rel(helper, carrier.m_20183_()));
                    }

                    // After 200 dry ticks it must be in WAIT_WATER. Rain is then turned on and its
                    // start time stored, so this branch runs only once.
                    if (since >= 200L) {
                        helper.m_246336_(task(carrier) == ZombieMind.Activity.WAIT_WATER,
                                "Dry with no water near, it is " + task(carrier));
                        // Let it rain.
                        SZConfig.testWaterRain = true;
                        SZConfig.testWaterRainSeconds = 1.0;
                        t[1] = helper.m_177436_();
                    }
                    return;
                }

                if (carrier.getWater() > 0) {
                    WaterTestKit.drain(helper);
                    helper.m_177412_();
                } else if (helper.m_177436_() - t[1] > 60L) {
                    helper.m_177284_("The rain gave it no water within 60 ticks" + WaterTestKit.describe(helper, carrier));
                }
            });
        });
    }

    /** It spends one splash on a burning zombie, and none on one burning in lava. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_douse", m_177042_ = 500)
    public static void carrierPutsOutBurningZombies(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            var carrier = WaterTestKit.carrier(helper, 3, 8);
            int full = carrier.getWater();

            var burning = WaterTestKit.actor(helper, 8, 8);
            // Turning off its AI stops it from walking away or being reached anywhere except where
            // it was placed.
            burning.m_21557_(true); // it cannot walk away while it burns
            burning.m_20254_(30);

            // One burning in lava, which no water can put out.
            helper.m_177107_(12, 0, 12, Blocks.f_50069_);
            WaterTestKit.lava(helper, 12, 1, 12);
            var inLava = WaterTestKit.actor(helper, 12, 1, 12);
            inLava.m_21557_(true);
            // Fire immunity keeps it alive in the lava, so it burns there for the rest of the
            // test.
            inLava.m_20331_(true); // so the lava does not kill it
            inLava.m_20254_(30);

            long[] out = {-1L};
            helper.m_177423_(() -> {
                if (out[0] < 0L) {
                    // The first tick on which the zombie on open ground is no longer burning.
                    // Exactly one water must have been spent by then.
                    if (!burning.m_6060_()) {
                        out[0] = helper.m_177436_();
                        helper.m_246336_(carrier.getWater() == full - 1,
                                "Putting it out cost " + (full - carrier.getWater()) + " water");
                    } else if (helper.m_177436_() > 200L) {
                        helper.m_177284_("The burning zombie was not put out within 200 ticks" + WaterTestKit.describe(helper, carrier));
                    }
                    return;
                }
                // For 100 more ticks the zombie in the lava must cost nothing, and must stay
                // alive, burning and in lava.
                if (helper.m_177436_() - out[0] >= 100L) {
                    // The burning zombie in the lava cost nothing, and it burns on in it.
                    helper.m_246336_(carrier.getWater() == full - 1,
                            "Water spent on the zombie burning in lava: " + (full - carrier.getWater()));
                    helper.m_246336_(inLava.m_6084_() && inLava.m_6060_() && inLava.m_20077_(),
                            "The zombie in the lava is not burning in it any more");
                    // The fire-immune zombie is removed, because it would otherwise outlive the
                    // test inside the lava.
                    inLava.m_146870_();
                    WaterTestKit.drain(helper);
                    helper.m_177412_();
                }
            });
        });
    }

    /** It spends no water on a zombie burning in the sun. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_sun", m_177042_ = 300)
    public static void carrierIgnoresSunBurning(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            level.m_8615_(6000L); // noon
            level.m_46465_();
            // A y that lies 40 blocks below the world's build height, converted to coordinates
            // relative to the test. This puts the platform well above other blocks so the sky is
            // open and the zombie burns in the sun.
            int y = level.m_151558_() - 40 - helper.m_177449_(BlockPos.f_121853_).m_123342_();

            // A stone floor high up with a stone rim, open to the sky above.
            for (int x = 0; x <= 14; x++) {
                for (int z = 0; z <= 14; z++) {
                    for (int dy = -3; dy <= 2; dy++) {
                        boolean rim = x == 0 || x == 14 || z == 0 || z == 14;
                        // Only the layers above the floor, inside the rim, are air. Everything
                        // else in the slab, including the rim, is stone.
                        level.m_7731_(at(helper, x, y + dy, z),
                                dy > 0 && !rim ? Blocks.f_50016_.m_49966_() : Blocks.f_50069_.m_49966_(), 2);
                    }
                }
            }

            var carrier = WaterTestKit.carrier(helper, 4, y + 1, 7);
            int full = carrier.getWater();
            var sunburnt = (Zombie) helper.m_177168_(EntityType.f_20501_, 10, y + 1, 7);
            sunburnt.m_21557_(true);
            sunburnt.m_20254_(15);
            // This checks that the test itself is set up right. If the zombie is not counted as
            // burning in the sun, the rest of the test proves nothing.
            helper.m_246336_(WaterRules.burningInTheSun(sunburnt), "The bare-headed zombie is not out in the sun");

            helper.m_177306_(200L, () -> {
                // Both results are taken before the platform is removed, so removing it cannot
                // change them. Dying in the sun also counts as not being put out.
                var water = carrier.getWater() == full;
                var burns = sunburnt.m_6060_() || !sunburnt.m_6084_();
                carrier.m_146870_();
                sunburnt.m_146870_();
                for (int x = 0; x <= 14; x++)
                    for (int z = 0; z <= 14; z++)
                        for (int dy = -3; dy <= 2; dy++)
                            level.m_7731_(at(helper, x, y + dy, z), Blocks.f_50016_.m_49966_(), 2);
                helper.m_246336_(water, "Water spent on a zombie burning in the sun");
                helper.m_246336_(burns, "The zombie burning in the sun was put out");
                helper.m_177412_();
            });
        });
    }

    /**
     * It puts out a fire in its way only with dousing on and mob griefing allowed,
     * and pays water for it.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_fire", m_177042_ = 900)
    public static void carrierPutsOutFireInTheWay(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            var level = helper.m_177100_();
            WaterTestKit.corridor(helper, 8, 8, 4);
            helper.m_177107_(6, 1, 8, Blocks.f_50134_); // something for the fire to burn on
            helper.m_177107_(6, 2, 8, Blocks.f_50083_);
            // The campfire's lit property is set to true, giving a second kind of fire that also
            // stands in the way.
            helper.m_177112_(9, 2, 8, Blocks.f_50683_.m_49966_().m_61124_(CampfireBlock.f_51227_, true));
            var fire = at(helper, 6, 2, 8);
            var campfire = at(helper, 9, 2, 8);

            SZConfig.testWaterDousesFire = false;
            WaterCarrierZombie[] carrier = {WaterTestKit.carrier(helper, 2, 8)};
            // phase[0] is 0 with dousing off, 1 with dousing on but mobGriefing off, and 2 with
            // both on. phase[1] is when the current phase began. phase[2] is the water the carrier
            // had when it spawned.
            long[] phase = {0L, helper.m_177436_(), 0L};
            helper.m_177423_(() -> {
                var c = carrier[0];
                long since = helper.m_177436_() - phase[1];
                // Its target is set again every 50 ticks so the carrier keeps walking toward the
                // fire.
                if (since % 50L == 0L) WaterTestKit.wantsTo(helper, c, 13, 8);
                boolean burning = level.m_8055_(fire).m_204336_(BlockTags.f_13076_);
                boolean lit = CampfireBlock.m_51319_(level.m_8055_(campfire));
                if (phase[0] < 2L) {
                    // In phases 0 and 1, both fires must stay lit for all 150 ticks.
                    if (!burning || !lit) {
                        helper.m_177284_((phase[0] == 0L ? "dousesFire off" : "mobGriefing off")
                                + ": the fire " + (burning ? "burns" : "is out") + ", the campfire " + (lit ? "lit" : "out"));
                    }
                    // Next phase with a fresh carrier: dousing on, then mob griefing allowed as well.
                    if (since >= 150L) {
                        c.m_146870_();
                        carrier[0] = WaterTestKit.carrier(helper, 2, 8);
                        WaterTestKit.wantsTo(helper, carrier[0], 13, 8);
                        phase[0] += 1L;
                        phase[1] = helper.m_177436_();
                        phase[2] = carrier[0].getWater();
                        SZConfig.testWaterDousesFire = true;
                        // mobGriefing is turned on only when moving into phase 2. Moving into
                        // phase 1 turns it off.
                        level.m_46469_().m_46170_(GameRules.f_46132_).m_46246_(phase[0] == 2L, level.m_7654_());
                    }
                    return;
                }
                // Success needs both fires out and less water than the fresh carrier started with.
                if (!burning && !lit) {
                    helper.m_246336_(c.getWater() < phase[2], "The fire went out for no water");
                    helper.m_177412_();
                } else if (since > 400L) {
                    helper.m_177284_("The fire " + (burning ? "burns" : "is out") + ", the campfire " + (lit ? "lit" : "out")
                            + WaterTestKit.describe(helper, c));
                }
            });
        });
    }

    /** It attacks no one, and takes no target even when the player hits it. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_harmless", m_177042_ = 400)
    public static void carrierNeverFights(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            var villager = (Villager) helper.m_177321_(EntityType.f_20492_, 6, 2, 8);
            var player = NestTestKit.player(helper, 4, 6);
            var carrier = WaterTestKit.carrier(helper, 5, 8);
            float villagerHealth = villager.m_21223_();
            float playerHealth = player.m_21223_();
            long from = helper.m_177436_();

            helper.m_177423_(() -> {
                long since = helper.m_177436_() - from;
                if (since < 200L) {
                    helper.m_246336_(villager.m_21223_() >= villagerHealth && player.m_21223_() >= playerHealth,
                            "It hurt someone beside it");
                    return;
                }
                // The player hits it once, at tick 200. For the next 40 ticks it must take no
                // target, and its barrel must survive.
                if (since == 200L) carrier.m_6469_(level.m_269111_().m_269075_(player), 1.0F);
                helper.m_246336_(carrier.m_5448_() == null,
                        "Hit by the player, it took a target: " + carrier.m_5448_());
                if (since >= 240L) {
                    helper.m_246336_(!carrier.m_6779_(player) && !carrier.m_6779_(villager),
                            "It may attack");
                    helper.m_246336_(carrier.hasBarrel(), "A blow from the player burst its barrel");
                    helper.m_177412_();
                }
            });
        });
    }

    /**
     * An arrow in the back bursts the barrel: the water is gone, its hands are empty,
     * and from then on it fights.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_burst", m_177042_ = 500)
    public static void barrelBurstsWhenShotFromBehind(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            var carrier = WaterTestKit.still(helper, 4, 8, 0.0F);
            // Someone for it to attack once its barrel is gone.
            var villager = (Villager) helper.m_177321_(EntityType.f_20492_, 9, 2, 8);
            Vec3 c = carrier.m_20182_();
            // Shot from behind.
            WaterTestKit.arrow(helper,
                    c.m_82520_(0.0, 1.2, -1.6), c.m_82520_(0.0, 1.2, 0.0), 1.6);

            long[] burst = {-1L};
            helper.m_177423_(() -> {
                if (burst[0] < 0L) {
                    if (!carrier.hasBarrel()) {
                        burst[0] = helper.m_177436_();
                        helper.m_246336_(carrier.getWater() == 0 && carrier.m_21205_().m_41619_(),
                                "Burst, yet water " + carrier.getWater() + " and " + carrier.m_21205_() + " in hand");
                        var speed = carrier.m_21133_(Attributes.f_22279_);
                        // Once the barrel is gone, its movement speed must be exactly 0.23.
                        helper.m_246336_(Math.abs(speed - 0.23) < 1.0e-6, "Burst, its speed is " + speed);
                        // It was spawned standing still. Its AI is turned back on so it can go and
                        // attack the villager.
                        carrier.m_21557_(false); // let it move again
                    } else if (helper.m_177436_() > 40L) {
                        helper.m_177284_("The arrow in its back did not burst the barrel (health " + carrier.m_21223_() + ")");
                    }
                    return;
                }
                // Without its barrel, it fights.
                if (attacked(villager)) helper.m_177412_();
                else if (helper.m_177436_() - burst[0] > 300L)
                    helper.m_177284_("Burst, it did not fight" + WaterTestKit.describe(helper, carrier));
            });
        });
    }

    /** An arrow from the front hurts it but leaves the barrel whole. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_front", m_177042_ = 100)
    public static void shotFromTheFrontDoesNotBurst(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            var carrier = WaterTestKit.still(helper, 4, 8, 0.0F);
            float health = carrier.m_21223_();
            Vec3 c = carrier.m_20182_();
            WaterTestKit.arrow(helper,
                    c.m_82520_(0.0, 1.2, 1.6), c.m_82520_(0.0, 1.2, 0.0), 1.6); // shot from the front
            helper.m_177361_(() -> {
                helper.m_246336_(carrier.m_21223_() < health, "The arrow from the front missed");
                helper.m_246336_(carrier.hasBarrel() && carrier.getWater() == WaterCarrierZombie.maxWater(),
                        "An arrow from the front burst the barrel");
            });
        });
    }

    /**
     * A burst barrel turns the lava within 2 into obsidian and puts out a burning
     * zombie beside it, but leaves lava 4 away and lava beyond a doorway alone.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_burst_quench", m_177042_ = 100)
    public static void burstQuenchesLavaBesideIt(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            var level = helper.m_177100_();
            BlockPos near = WaterTestKit.lava(helper, 6, 1, 8);
            BlockPos near2 = WaterTestKit.lava(helper, 3, 1, 8);
            // Lava is placed at 1 block from the carrier on one side (3) and 1 on the other (6).
            // The lava at 9 is 4 blocks away, beyond the reach of 2.
            BlockPos far = WaterTestKit.lava(helper, 9, 1, 8); // out of reach
            smallDoorwayAlongZ(helper, 5, 10);
            // Lava in front of and inside the doorway stays lava.
            BlockPos front = WaterTestKit.lava(helper, 5, 2, 9);
            BlockPos door = WaterTestKit.lava(helper, 5, 2, 10);
            // A burning zombie beside it.
            var burning = WaterTestKit.actor(helper, 4, 7);
            burning.m_21557_(true);
            burning.m_20254_(20);
            var carrier = WaterTestKit.still(helper, 5, 8, 0.0F);
            // Shot from behind.
            Vec3 c = carrier.m_20182_();
            WaterTestKit.arrow(helper,
                    c.m_82520_(0.0, 1.2, -1.6), c.m_82520_(0.0, 1.2, 0.0), 1.6);
            helper.m_177361_(() -> {
                helper.m_246336_(!carrier.hasBarrel(), "The barrel did not burst");
                helper.m_246336_(level.m_8055_(near).m_60713_(Blocks.f_50080_)
                        && level.m_8055_(near2).m_60713_(Blocks.f_50080_),
                        "Lava within 2 is " + block(helper, near) + ", " + block(helper, near2));
                for (BlockPos p : List.of(front, door)) {
                    var state = level.m_8055_(p);
                    // The lava in the doorway must still be a lava source, so the burst does not
                    // reach through the doorway.
                    helper.m_246336_(WaterRules.isLava(state) && state.m_60819_().m_76170_(),
                            "The doorway's lava became " + block(helper, p) + " at " + rel(helper, p));
                }
                helper.m_246336_(WaterTestKit.isLava(helper, far), "Lava 4 away became " + block(helper, far));
                helper.m_246336_(!burning.m_6060_(), "The burning zombie beside it still burns");
                // The burst leaves no loose water behind, only obsidian.
                WaterTestKit.noWater(helper);
                WaterTestKit.drain(helper);
            });
        });
    }

}
