package com.zenrovel.test;
import com.zenrovel.SZConfig;
import com.zenrovel.ai.DigPlanner;
import com.zenrovel.ai.Scaffolding;
import com.zenrovel.entity.WaterRules;
import com.zenrovel.event.BloodMoonWaves;
import com.zenrovel.nest.HomeRegistry;
import com.zenrovel.nest.NestMemory;
import com.zenrovel.nest.raid.Lesson;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidOutcome;
import com.zenrovel.nest.raid.RaidPlanner;
import com.zenrovel.nest.raid.RaidRole;
import com.zenrovel.nest.raid.RaidSettings;
import com.zenrovel.registry.ModBlocks;
import com.zenrovel.registry.ModItems;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Game tests for quenching lava with water ({@link WaterRules}), water carriers in blood-moon waves
 *  ({@link BloodMoonWaves}) and in raids ({@link RaidPlanner#compose}), the LAVA raid lesson, and
 *  bridging over lava ({@link Scaffolding}, {@link DigPlanner}). */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class WaterTests {

    // ------------------------------------------------------------------
    // quenching: lava on our own side of the midline is quenched, lava in an absent neighbour's yard is not
    // ------------------------------------------------------------------

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_midline", m_177042_ = 200)
    public static void quenchNeverTouchesAnAbsentYard(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            var level = helper.m_177100_();
            var s = RaidSettings.DEFAULTS;
            var p = UUID.randomUUID();
            var b = UUID.randomUUID();
            // two yards, range 24: P at (0,0), B at (40,0); the midline is x = 20
            var houses = List.of(
                    new RaidPlanner.House(p, new BlockPos(0, 64, 0), 24),
                    new RaidPlanner.House(b, new BlockPos(40, 64, 0), 24));

            // B is away
            var moatOfB = new BlockPos(40, 64, 25);
            // Midline example: houses at x 0 and x 40 put the midline at x 20, so (40, 25) lies in
            // B's yard and is refused while only P is present.
            helper.m_277053_(WaterRules.zoneAllows(moatOfB, houses, Set.of(p), false, s),
                    "B's moat (40, 25) counted as P's or as wild while B is away");
            helper.m_246336_(WaterRules.zoneAllows(moatOfB, houses, Set.of(p, b), false, s),
                    "B's moat refused with B at home");

            // (10,0) is on P's side of the midline (x < 20)
            helper.m_246336_(WaterRules.zoneAllows(new BlockPos(10, 64, 0), houses, Set.of(p), false, s),
                    "(10, 0), P's side of the midline, refused");

            // two houses sharing one yard: with B away the shared yard stays protected
            var shared = List.of(
                    new RaidPlanner.House(p, new BlockPos(0, 64, 0), 24),
                    new RaidPlanner.House(b, new BlockPos(2, 64, 0), 24));
            // Houses at x 0 and x 2 share one yard; with B absent even (20, 0) stays refused
            // instead of falling to P.
            helper.m_277053_(WaterRules.zoneAllows(new BlockPos(20, 64, 0), shared, Set.of(p), false, s),
                    "A shared house's yard taken with one of its owners away");
            // land that is lived in but has no yard at all is refused
            helper.m_277053_(WaterRules.zoneAllows(new BlockPos(500, 64, 500), List.of(), Set.of(), true, s),
                    "Lived-in land counted as wild");
            // far from any house and not lived in: wild
            helper.m_246336_(WaterRules.zoneAllows(new BlockPos(500, 64, 500), List.of(), Set.of(), false, s),
                    "Wild land refused");

            // the level overload follows livedIn, which the test hook testLivedIn forces
            var here = helper.m_177449_(new BlockPos(5, 1, 5));
            // testLivedIn forces HomeRegistry.livedIn; true must make the level overload refuse
            // the zone even though no house is there.
            SZConfig.testLivedIn = true;
            helper.m_246336_(HomeRegistry.livedIn(level, here)
                            && !WaterRules.zoneAllows(level, here),
                    "testLivedIn = true: the land is not lived in");
            // With the override cleared, livedIn reads the level itself, and a chunk a million
            // blocks out is not loaded.
            SZConfig.testLivedIn = null;
            // a chunk that is not loaded counts as lived in
            helper.m_246336_(HomeRegistry.livedIn(level,
                            here.m_7918_(1_000_000, 0, 0)),
                    "A chunk that is not loaded does not count as lived in");
            // Forcing false shows the level overload allows a spot nobody lives on and that has no
            // house.
            SZConfig.testLivedIn = false;
            helper.m_246336_(!HomeRegistry.livedIn(level, here)
                            && WaterRules.zoneAllows(level, here),
                    "No house and nobody lived there, yet not wild");

            // an owner's house and an absent neighbour's house, with the house extent forced to 3
            SZConfig.testRaidHouseExtent = 3;
            RaidTestKit.owner(helper, 3, 8);
            RaidTestKit.absent(helper, 12, 8);
            var actor = WaterTestKit.actor(helper, 8, 3);
            var mine = WaterTestKit.lava(helper, 6, 1, 8);          // on our own side of the midline
            var edge = WaterTestKit.lava(helper, 14, 1, 13);        // edges of the absent neighbour's yard
            var edge2 = WaterTestKit.lava(helper, 12, 1, 1);
            var r = convert(helper, actor, mine);
            helper.m_246336_(r == WaterRules.Result.DONE,
                    "Lava on P's side of the midline: " + r);
            for (var yard : List.of(edge, edge2)) {
                r = convert(helper, actor, yard);
                // A refused quench must leave the lava in place, not only report REFUSED_ZONE.
                helper.m_246336_(r == WaterRules.Result.REFUSED_ZONE && WaterTestKit.isLava(helper, yard),
                        "The absent neighbour's yard edge " + rel(helper, yard) + ": " + r);
            }
            // noWater then drain makes sure no refused attempt left water behind before the arena
            // is cleared.
            WaterTestKit.noWater(helper);
            WaterTestKit.drain(helper);
            helper.m_177412_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_nether", m_177042_ = 200)
    public static void ultraWarmQuenchesNothing(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            var actor = WaterTestKit.actor(helper, 2, 2);
            var lava = WaterTestKit.lava(helper, 7, 1, 7);
            // The ultrawarm override lets this run outside the Nether; switching it off shows the
            // same lava then quenches.
            SZConfig.testWaterUltraWarm = true;
            var r = convert(helper, actor, lava);
            helper.m_246336_(r == WaterRules.Result.ULTRAWARM && WaterTestKit.isLava(helper, lava),
                    "In an ultrawarm level: " + r + ", " + block(helper, lava));
            SZConfig.testWaterUltraWarm = false;
            helper.m_246336_(convert(helper, actor, lava) == WaterRules.Result.DONE,
                    "Outside the Nether it was not quenched");
            WaterTestKit.drain(helper);
            helper.m_177412_();
        });
    }

    // ------------------------------------------------------------------
    // waves: a carrier goes first, on top of the waves as they were
    // ------------------------------------------------------------------

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_compose_moon", m_177042_ = 100)
    public static void waveCompositionAddsCarriers(GameTestHelper helper) {
        setup(helper);
        for (int moon = 1; moon <= 6; moon++) {
            for (int i = 1; i <= 8; i++) {
                // Each moon and wave gets its own seed, and all three compositions reuse it so
                // their random draws line up.
                long seed = moon * 100L + i;
                var old = BloodMoonWaves.compose(moon, i, RandomSource.m_216335_(seed));
                // with no carriers the waves are the same as before
                var none = BloodMoonWaves.compose(moon, i, RandomSource.m_216335_(seed), 0);
                var one = BloodMoonWaves.compose(moon, i, RandomSource.m_216335_(seed), 1);
                var at = "moon " + moon + " wave " + i;
                helper.m_246336_(old.equals(none), at + ": the old waves changed");
                helper.m_246336_(old.stream().noneMatch(BloodMoonWaves.Spawn::carrier),
                        at + ": a carrier without lava");
                // The carrier is put first and the rest of the wave is unchanged, so adding a
                // carrier shifts no other spawn.
                helper.m_246336_(one.size() == old.size() + 1 && one.get(0).carrier()
                                && one.stream().filter(BloodMoonWaves.Spawn::carrier).count() == 1
                                && one.subList(1, one.size()).equals(old),
                        at + ": one carrier is not first, alone, with the rest as before");
            }
        }
        helper.m_177412_();
    }

    // ------------------------------------------------------------------
    // the lesson: a raid that burned enough of its party teaches LAVA
    // ------------------------------------------------------------------

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_lesson", m_177042_ = 100)
    public static void raidLessonLava(GameTestHelper helper) {
        setup(helper);
        var s = RaidSettings.DEFAULTS;

        // half the losses to lava teaches LAVA, a quarter does not
        helper.m_246336_(Lesson.LAVA.in(RaidPlanner.lessonsOf(beaten(2, 2))),
                "Lava 2 of 4 taught no LAVA");
        helper.m_277053_(Lesson.LAVA.in(RaidPlanner.lessonsOf(beaten(1, 3))),
                "Lava 1 of 4 taught LAVA");
        // a single lava death teaches nothing either
        helper.m_277053_(Lesson.LAVA.in(RaidPlanner.lessonsOf(beaten(1, 0))),
                "Lava 1 of 1 taught LAVA");

        // through learn: a BEATEN raid with enough lava deaths teaches LAVA
        var memory = new NestMemory();
        var t = new NestMemory.TargetMemory(BlockPos.f_121853_, UUID.randomUUID(), 500, 0, 0L, 0L);
        RaidPlanner.learn(memory, t, beaten(2, 2), RaidOutcome.BEATEN, 10L,
                RandomSource.m_216335_(1L), s);
        helper.m_246336_(Lesson.LAVA.in(t.lessons), "BEATEN in lava did not teach LAVA: " + t.lessons);

        // a WON raid keeps LAVA when it met lava (quenched some or lost one to it) and drops WALLS
        int both = Lesson.LAVA.bit | Lesson.WALLS.bit;
        var quenched = beaten(0, 0);
        // No deaths at all, but 3 quenched still counts as meeting lava for a won raid.
        quenched.quenched = 3;
        t.lessons = both;
        RaidPlanner.learn(memory, t, quenched, RaidOutcome.WON, 12L, RandomSource.m_216335_(1L), s);
        helper.m_246336_(t.lessons == Lesson.LAVA.bit, "A raid won by its carrier: lessons "
                + t.lessons);

        t.lessons = both;
        RaidPlanner.learn(memory, t, beaten(1, 0), RaidOutcome.WON, 14L, RandomSource.m_216335_(1L), s);
        helper.m_246336_(t.lessons == Lesson.LAVA.bit,
                "A won raid that burned one: lessons " + t.lessons);

        // a won raid that met no lava forgets LAVA
        t.lessons = both;
        RaidPlanner.learn(memory, t, beaten(0, 0), RaidOutcome.WON, 16L, RandomSource.m_216335_(1L), s);
        helper.m_246336_(t.lessons == 0, "A won raid that met no lava kept " + t.lessons);

        // a won raid does not invent a lesson that was not there
        t.lessons = Lesson.WALLS.bit;
        RaidPlanner.learn(memory, t, quenched, RaidOutcome.WON, 18L, RandomSource.m_216335_(1L), s);
        helper.m_246336_(t.lessons == 0, "A won raid learned LAVA it never had: " + t.lessons);

        // a raid with no lava writes no new keys, and loads back without lava deaths
        var old = RaidTestKit.filledRaid().save();
        // A raid with no lava leaves out the new keys, so saves from before them load with lava
        // and quenched at 0.
        helper.m_246336_(!old.m_128441_("Quenched") && !old.m_128469_("Deaths").m_128441_("Lava"),
                "A raid with no lava wrote the new keys: " + old);
        var loaded = Raid.load(old);
        // filledRaid has 3 deaths; adding 3 lava deaths brings the total to 6, so lava counts
        // toward total().
        helper.m_246336_(loaded.deaths.lava == 0 && loaded.quenched == 0
                        && loaded.deaths.total() == 3,
                "An old raid loaded lava " + loaded.deaths.lava + ", quenched " + loaded.quenched);

        // and the new fields do make it through a save
        var filled = RaidTestKit.filledRaid();
        filled.deaths.lava = 3;
        filled.quenched = 5;
        var back = Raid.load(filled.save());
        helper.m_246336_(back.deaths.lava == 3 && back.quenched == 5
                        && back.deaths.total() == 6,
                "Lava deaths " + back.deaths.lava + " and quenched " + back.quenched
                        + " after a save");
        helper.m_177412_();
    }

    /** A raid of 6 that lost {@code lava} to lava and {@code melee} in close combat, assault at {@code t=1000}. */
    private static Raid beaten(int lava, int melee) {
        // Size 6 with lost equal to lava plus melee keeps the loss count consistent with the death
        // tally the lessons read.
        var r = new Raid();
        r.size = 6;
        r.lost = lava + melee;
        r.deaths.lava = lava;
        r.deaths.melee = melee;
        r.assaultAt = 1000;
        r.firstOut = 900;
        r.broke = 1;
        return r;
    }

    // ------------------------------------------------------------------
    // the party: LAVA adds the carriers as QUENCHERs on top of the party
    // ------------------------------------------------------------------

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_compose_raid", m_177042_ = 100)
    public static void raidComposesAQuencher(GameTestHelper helper) {
        setup(helper);
        var s = RaidSettings.DEFAULTS;
        var pool = new ArrayList<RaidPlanner.Candidate>();
        pool.addAll(RaidTestKit.virtual("zenrovel:brute#-", 2));
        pool.addAll(RaidTestKit.virtual("minecraft:zombie#miner:iron", 4));
        pool.addAll(RaidTestKit.virtual("zenrovel:griefer#-", 2));
        pool.addAll(RaidTestKit.virtual("zenrovel:collector#-", 1));
        pool.addAll(RaidTestKit.virtual("zenrovel:bloater#-", 1));
        pool.addAll(RaidTestKit.virtual("minecraft:zombie#warrior:iron", 12));
        pool.addAll(RaidTestKit.virtual("minecraft:zombie#normal", 10));
        pool.addAll(RaidTestKit.virtual("zenrovel:water_carrier#-", 3));

        // LAVA: all three carriers come on top of the party, right after the last breaker
        for (int size : new int[]{7, 8}) {
            // Sizes 7 and 8 both give size + 3 picks: all three carriers in the pool go on top,
            // whatever the base size.
            var picks = RaidPlanner.compose(pool, size,
                    Lesson.LAVA.bit | Lesson.RANGED.bit, false, true, s);
            int quenchers = (int) RaidTestKit.count(picks, RaidRole.QUENCHER);
            int lastBreaker = -1, firstQuencher = -1;
            for (int i = 0; i < picks.size(); i++) {
                if (picks.get(i).role() == RaidRole.BREAKER) {
                    lastBreaker = i;
                }
                if (picks.get(i).role() == RaidRole.QUENCHER
                        && firstQuencher < 0) {
                    firstQuencher = i;
                }
            }
            // Carriers must come straight after the last breaker, and at least one breaker must be
            // there.
            helper.m_246336_(quenchers == 3 && picks.size() == size + 3
                            && firstQuencher == lastBreaker + 1 && lastBreaker >= 0
                            && picks.stream().filter(pk -> pk.role()
                                    == RaidRole.QUENCHER)
                                    .allMatch(pk -> pk.who().kind()
                                            .equals("zenrovel:water_carrier#-")),
                    "LAVA, a party of " + size + ": " + picks);
        }
        // no LAVA, no carrier, whatever the other lessons
        for (int lessons : new int[]{0, Lesson.WALLS.bit | Lesson.RANGED.bit | Lesson.CART.bit
                | Lesson.GOLEMS.bit | Lesson.LIGHT.bit}) {
            // A party size of 30 is larger than the pool, so every candidate can go, and still no
            // carrier goes without LAVA.
            var picks = RaidPlanner.compose(pool, 30, lessons, false, true, s);
            helper.m_246336_(RaidTestKit.count(picks, "zenrovel:water_carrier#-") == 0L
                            && RaidTestKit.count(picks, RaidRole.QUENCHER) == 0L,
                    "A carrier went without LAVA (lessons " + lessons + "): " + picks);
        }

        // LAVA does not change the party size: the carriers are added in compose
        int plain = RaidPlanner.partySize(20, false, 0, 0, false, s);
        int lava = RaidPlanner.partySize(20, false, 0, Lesson.LAVA.bit, false, s);
        helper.m_246336_(lava == plain, "LAVA: party " + plain + " -> " + lava
                + " (1.8.2.3: the carriers come on top, in compose)");

        // quenchers off: no carrier rides, and the party size stays
        var off = s.with(b -> b.quenchers = false);
        for (int size : new int[]{7, 8}) {
            var picks = RaidPlanner.compose(pool, size,
                    Lesson.LAVA.bit | Lesson.RANGED.bit, false, true, off);
            helper.m_246336_(RaidTestKit.count(picks, "zenrovel:water_carrier#-") == 0L
                            && RaidTestKit.count(picks, RaidRole.QUENCHER) == 0L,
                    "inRaids off, a party of " + size + ": " + picks);
        }
        int offSize = RaidPlanner.partySize(20, false, 0, Lesson.LAVA.bit, false, off);
        helper.m_246336_(offSize == plain,
                "inRaids off, LAVA: party " + plain + " -> " + offSize);

        // the current settings send quenchers only with both the raid switch and the carrier on
        SZConfig.testWaterInRaids = false;
        boolean noRaids = RaidSettings.current().quenchers();
        SZConfig.testWaterInRaids = true;
        SZConfig.testWaterCarrier = false;
        boolean noCarrier = RaidSettings.current().quenchers();
        SZConfig.testWaterCarrier = true;
        boolean both = RaidSettings.current().quenchers();
        helper.m_246336_(!noRaids && !noCarrier && both,
                "Carriers go on raids: inRaids off " + noRaids + ", the carrier off "
                        + noCarrier + ", both on " + both);
        helper.m_177412_();
    }

    // ------------------------------------------------------------------
    // the key: scaffolds go on or over lava only when bridgeLava is on, and routes are planned the same way
    // ------------------------------------------------------------------

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_bridge_key", m_177042_ = 1400)
    public static void lavaBridgingKey(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            var level = helper.m_177100_();
            // Every scaffold and route check below assumes bridgeLava starts off; each place that
            // turns it on switches it back before going on.
            SZConfig.testBridgeLava = false;
            var z = WaterTestKit.actor(helper, 1, 14);

            // single placements: on lava, over lava one and two up, and on air or water
            var onLava = WaterTestKit.lava(helper, 4, 1, 13);
            var onAir = helper.m_177449_(new BlockPos(6, 2, 13));
            helper.m_177107_(8, 2, 13, Blocks.f_49990_);
            var onWater = helper.m_177449_(new BlockPos(8, 2, 13));
            var sunkenLava = WaterTestKit.lava(helper, 11, 1, 13);
            var overLava = sunkenLava.m_7494_();
            var openLava = sunkenLava.m_6630_(2);
            helper.m_277053_(Scaffolding.place(level, onLava, z),
                    "bridgeLava = false: scaffold on lava");
            // One and two blocks above lava both count as over lava, so neither may take a
            // scaffold with bridgeLava off.
            helper.m_277053_(Scaffolding.place(level, overLava, z) || Scaffolding.place(level, openLava, z),
                    "bridgeLava = false: scaffold over lava");
            helper.m_246336_(Scaffolding.place(level, onAir, z) && Scaffolding.place(level, onWater, z),
                    "bridgeLava = false: no scaffold on air or water");
            SZConfig.testBridgeLava = true;
            helper.m_246336_(Scaffolding.place(level, onLava, z),
                    "bridgeLava = true: no scaffold on lava");
            SZConfig.testBridgeLava = false;
            // Clears the blocks placed above so they don't block the lanes built next; the two
            // lava cells become stone so they cannot flow into them.
            for (var pos : List.of(onAir, onWater, overLava, openLava)) {
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            }
            level.m_7731_(onLava, Blocks.f_50069_.m_49966_(), 3);
            level.m_7731_(sunkenLava, Blocks.f_50069_.m_49966_(), 3);
            z.m_146870_();

            // three lanes split by walls at z 4, 8 and 12
            for (int gx = 1; gx <= 14; gx++) {
                for (int gy = 2; gy <= 4; gy++) {
                    for (int gz : new int[] {4, 8, 12}) {
                        helper.m_177107_(gx, gy, gz, Blocks.f_50080_);
                    }
                }
            }
            // A stone block under the middle lane's lava at y -1 and 0 keeps the sunken lava from
            // draining into the ground below.
            for (int gx = 6; gx <= 10; gx++) {
                for (int gz = 4; gz <= 8; gz++) {
                    helper.m_177107_(gx, -1, gz, Blocks.f_50069_);
                    helper.m_177107_(gx, 0, gz, Blocks.f_50069_);
                }
            }
            // lane z 1-3: a lava moat; lane z 5-7: lava one below the surface; lane z 9-11: an open gap
            for (int gx = 7; gx <= 9; gx++) {
                // Stone at y 0 under lava at y 1 keeps the moat lava at surface height.
                for (int gz = 1; gz <= 3; gz++) {
                    helper.m_177107_(gx, 0, gz, Blocks.f_50069_);
                    helper.m_177107_(gx, 1, gz, Blocks.f_49991_);
                }
                // Lava at y 0 under air at y 1 leaves a gap one block above the lava, the "over
                // lava" case for placing a scaffold.
                for (int gz = 5; gz <= 7; gz++) {
                    helper.m_177107_(gx, 0, gz, Blocks.f_49991_);
                    helper.m_177107_(gx, 1, gz, Blocks.f_50016_);
                }
                // The open gap is cleared at y 0 and 1, so only a bridge, not a walk, gets a
                // zombie across it.
                for (int gz = 9; gz <= 11; gz++) {
                    helper.m_177107_(gx, 1, gz, Blocks.f_50016_);
                    helper.m_177107_(gx, 0, gz, Blocks.f_50016_);
                }
            }

            // the builder's planned route lays no floor over lava unless bridgeLava is on
            SZConfig.testRoles = true;
            var roleBuilder = WaterTestKit.actor(helper, 3, 2);
            roleBuilder.m_8061_(EquipmentSlot.MAINHAND,
                    new ItemStack(ModItems.ROTTEN_SCAFFOLD.get(), 24));
            var across = helper.m_177449_(new BlockPos(12, 2, 2)); // beyond the lava moat
            // With an empty set of known cells and false, both plans start from the same inputs,
            // so only bridgeLava differs between them.
            var planned = DigPlanner.findRoute(roleBuilder, across, new LongOpenHashSet(), false);
            // A sideways step onto a cell whose floor has no collision means the route needs a
            // scaffold laid there, so this finds where a bridge would be placed over lava.
            var floorMeetsLava = floorOverLava(level, planned);
            helper.m_246336_(floorMeetsLava == null, "bridgeLava = false: the builder's route lays a floor over lava at "
                    + (floorMeetsLava == null ? "" : rel(helper, floorMeetsLava)));
            SZConfig.testBridgeLava = true;
            var planned2 = DigPlanner.findRoute(roleBuilder, across, new LongOpenHashSet(), false);
            helper.m_246336_(floorOverLava(level, planned2) != null, "bridgeLava = true: the builder plans no bridge over lava: " + planned2);
            SZConfig.testBridgeLava = false;
            SZConfig.testRoles = false;
            roleBuilder.m_146870_();

            // a villager beyond each lane, a zombie chasing each
            var liveLava = helper.m_177321_(EntityType.f_20492_, 12, 2, 2);
            var sunken = helper.m_177321_(EntityType.f_20492_, 12, 2, 6);
            var dry = helper.m_177321_(EntityType.f_20492_, 12, 2, 10);
            var zombies = List.of(WaterTestKit.actor(helper, 3, 2), WaterTestKit.actor(helper, 3, 6),
                    WaterTestKit.actor(helper, 3, 10));
            zombies.get(0).m_6710_(liveLava);
            zombies.get(1).m_6710_(sunken);
            zombies.get(2).m_6710_(dry);

            long start = helper.m_177436_();
            // for the first 300 ticks nobody crosses the lava lanes and no scaffold goes up there
            helper.m_177423_(() -> {
                // After tick 300 this check stops asserting, so the later bridging of the open gap
                // in lane z 9-11 is not caught by it.
                if (helper.m_177436_() - start > 300L) {
                    return;
                }
                // Either villager beyond a lava lane being hurt or gone means a zombie crossed
                // that lane, which must not happen with bridgeLava off.
                if (!attacked(liveLava) && !attacked(sunken)) {
                    // Rows 1..7 cover the lava moat lane and the sunken lane; the wall at z 4 sits
                    // inside that range but holds no scaffold.
                    var scaffold = scaffoldIn(helper, 1, 7);
                    if (scaffold != null) {
                        throw new GameTestAssertException("bridgeLava = false: scaffold over lava at "
                                + rel(helper, scaffold));
                    }
                    return;
                }
                throw new GameTestAssertException("bridgeLava = false: a zombie got across "
                        + (attacked(liveLava) ? "the lava moat" : "the sunken moat"));
            });

            // after those 300 ticks the open gap must have been bridged
            helper.m_177361_(() -> {
                // Guards against the success check passing early, before the 300 ticks of the
                // no-crossing check have run.
                helper.m_246336_(helper.m_177436_() - start >= 300L, "Waiting out 300 ticks");
                helper.m_246336_(attacked(dry), "The open gap was not bridged (scaffold: " + scaffoldIn(helper, 9, 11) + ")");
                WaterTestKit.drain(helper);
            });
        });
    }

    /** The first floor the route steps onto sideways that has no collision and lies over lava, or null. */
    private static BlockPos floorOverLava(ServerLevel level, List<BlockPos> route) {
        // A route that could not be found counts as laying no floor over lava, which is what the
        // bridgeLava = false check expects.
        if (route == null) {
            return null;
        }
        // Starts at 1 because each step is judged against the cell before it; a route of zero or
        // one cell has no step and yields null.
        for (int i = 1; i < route.size(); i++) {
            var prev = route.get(i - 1);
            var cell = route.get(i);
            var below = cell.m_7495_();
            // Only steps that change x or z count; a straight vertical step onto an empty cell is
            // climbing or falling, not laying a floor.
            if ((prev.m_123341_() != cell.m_123341_() || prev.m_123343_() != cell.m_123343_())
                    && level.m_8055_(below).m_60812_(level, below).m_83281_()
                    && Scaffolding.overLava(level, below)) {
                return below;
            }
        }
        return null;
    }

    private static boolean attacked(Villager villager) {
        // A villager that was removed or lost health counts as reached; either one shows a zombie
        // got across its lane.
        return villager.m_213877_() || villager.m_21223_() < villager.m_21233_();
    }

    /** The first rotten scaffold in x 6..10, y -1..3 and z {@code row0}..{@code row1}, or null. */
    private static BlockPos scaffoldIn(GameTestHelper helper, int row0, int row1) {
        for (int gx = 6; gx <= 10; gx++) {
            for (int gy = -1; gy <= 3; gy++) {
                for (int gz = row0; gz <= row1; gz++) {
                    var abs = helper.m_177449_(new BlockPos(gx, gy, gz));
                    if (helper.m_177100_().m_8055_(abs).m_60713_(ModBlocks.ROTTEN_SCAFFOLD.get())) {
                        return abs;
                    }
                }
            }
        }
        return null;
    }

}
