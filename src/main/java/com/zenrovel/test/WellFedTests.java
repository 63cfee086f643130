package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.event.ModDays;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestSim;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.SimEnv;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.kits.ExtraKit;
import com.zenrovel.nest.farm.FarmSurveyor;
import com.zenrovel.nest.farm.Farmstead;
import com.zenrovel.nest.farm.Garden;
import com.zenrovel.nest.farm.MushroomFarm;
import com.zenrovel.nest.farm.WellFed;
import com.zenrovel.nest.forge.LarderSettings;
import com.zenrovel.nest.forge.NestLarder;
import com.zenrovel.nest.forge.SleeperGear;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.nest.secret.NestExtras;
import com.zenrovel.nest.secret.StudySurveyor;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Well-fed nests (an extra recruit and doubled healing while the larder is full) and the extra
 * farm rooms and garden plot that come with the later stages.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class WellFedTests {

    private static final String ARENA = "arena";

    /** Common setup shared by every case in this file. */
    static void setup(GameTestHelper h) {
        ZenroVelTests.setup(h);
        ForgeTestKit.clearPlaced();
        RewardTestKit.on192();
        HarvestTestKit.on();
        // Zero here so no paper hunting adds food to the larder during a test.
        SZConfig.testLarderPaperHunt = 0;
    }

    /** A larder stocked by absorbing the three kinds in order. */
    private static NestBank stocked(int mushrooms, int carrots, int beef) {
        NestBank bank = new NestBank();
        for (Object[] p : new Object[][]{
                {Items.f_41953_, mushrooms}, {Items.f_42619_, carrots}, {Items.f_42579_, beef}}) {
            // The larder must take the whole stack; any leftover means that kind is refused, and
            // the setup is aborted.
            if ((int) p[1] > 0 && !bank.larder.absorb(new ItemStack((Item) p[0], (int) p[1])).m_41619_()) {
                throw new IllegalStateException("The larder does not take " + p[0]);
            }
        }
        return bank;
    }

    /** What the larder holds of one kind. */
    private static int count(NestBank bank, Item item) {
        int k = 0;
        for (ItemStack s : bank.larder.meat) {
            // Only stacks of the given item are added to the total.
            k += s.m_150930_(item) ? s.m_41613_() : 0;
        }
        return k;
    }

    /**
     * Runs night 1 and night 2 on the same environment and returns the population afterwards.
     * {@code between} runs between the two nights.
     */
    private static int twoNights(GameTestHelper h, Nest n, NestBank bank, long g, long day,
                                 Runnable between) {
        // One environment is used for both nights, so anything the first night stores carries into
        // the second.
        SimEnv env = ForgeTestKit.quiet(h, bank);
        ForgeTestKit.night(n, env, g, day, 1);
        between.run();
        ForgeTestKit.night(n, env, g, day, 2);
        return NestSim.population(n, env);
    }

    // ---------------------------------------------------------------- well-fed nights --------

    /**
     * A well-fed nest gains exactly one extra recruit over two nights and eats 12 food,
     * mushrooms first; with the switch off nothing is eaten. At the cap no recruit is added,
     * but the nest still eats.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s192_fed_extra", m_177042_ = 100)
    public static void wellFedNestGetsItsRecruitAndEats(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            long g = 9000000L;
            long day = 700L;
            SZConfig.testWellFed = false;

            // The key off: a stocked larder changes nothing and nothing is fed.
            Nest plain = ForgeTestKit.dataNest(9921, 3, g, day);
            NestBank plainBank = stocked(10, 10, 10);
            // The same seed, stage and day as the fed run, so the only difference in population is
            // the well-fed recruit.
            int without = twoNights(h, plain, plainBank, g, day, () -> { });
            h.m_246336_(plainBank.larder.count() == 30 && !plain.fed && plain.fedNights == 0,
                    "The key off: " + plainBank.larder.save());

            // Null clears the test override so the configured value decides again.
            SZConfig.testWellFed = null;
            Nest fed = ForgeTestKit.dataNest(9922, 3, g, day);
            NestBank bank = stocked(10, 10, 10);
            int[] first = new int[1];
            int with = twoNights(h, fed, bank, g, day, () -> first[0] = bank.larder.count());

            // 30 stocked less 6 for the first night leaves 24; fedNights must then be 2 after the
            // second night.
            h.m_246336_(first[0] == 24 && fed.fedNights == 2 && fed.fed,
                    "The nights: " + first[0] + " after the first, " + fed.fedNights + " fed");
            // The with-nest must stay under its cap, or the extra recruit would be blocked and the
            // +1 would not show.
            h.m_246336_(with == without + 1 && with < NestSim.cap(fed, ForgeTestKit.quiet(h, bank)),
                    "Not one extra recruit: " + with + " vs " + without);
            // 12 eaten in total: all 10 mushrooms, then 2 carrots, beef untouched.
            h.m_246336_(bank.larder.count() == 18 && count(bank, Items.f_41953_) == 0
                    && count(bank, Items.f_42619_) == 8 && count(bank, Items.f_42579_) == 10,
                    "Not 12 eaten, mushrooms first: " + bank.larder.save());
            // The counters are saved only when set.
            Nest back = Nest.load(fed.save());
            // The fed nest must write Fed as true, while the never-fed nest writes neither Fed nor
            // FedNights.
            h.m_246336_(back.fed && back.fedNights == 2
                    && fed.save().m_128471_("Fed") && !plain.save().m_128441_("Fed")
                    && !plain.save().m_128441_("FedNights"),
                    "The record: " + fed.save().m_128423_("Fed") + "/" + fed.save().m_128423_("FedNights"));

            // Over the cap: no recruit, but the meal is still eaten.
            Nest full = ForgeTestKit.dataNest(9923, 3, g, day);
            NestBank fullBank = stocked(0, 0, 40);
            // Starting at 1 fed night, one more night must bring it to 2 even though no recruit
            // can join.
            full.fedNights = 1;
            SimEnv env = ForgeTestKit.quiet(h, fullBank);
            // Five over the cap, so population cannot rise from any source during the night.
            full.virtual.addTo("minecraft:zombie#normal", NestSim.cap(full, env) + 5);
            int before = NestSim.population(full, env);
            ForgeTestKit.night(full, env, g, day, 1);
            // 40 beef less one night's 6 leaves 34: the meal is still eaten at the cap.
            h.m_246336_(NestSim.population(full, env) == before && full.fedNights == 2
                    && fullBank.larder.count() == 34,
                    "At the cap: " + NestSim.population(full, env) + " of " + before
                    + ", food " + fullBank.larder.count());
            h.m_177412_();
        });
    }

    /**
     * A hungry nest gets nothing and its counters reset. The nest info command shows the
     * well-fed state as lang keys, and nothing while the switch is off.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s192_fed_hungry", m_177042_ = 100)
    public static void hungryNestGetsNothing(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            long g = 9000000L;
            long day = 700L;
            SZConfig.testWellFed = false;
            int without = twoNights(h, ForgeTestKit.dataNest(9924, 3, g, day),
                    stocked(0, 0, 10), g, day, () -> { });

            SZConfig.testWellFed = null;
            Nest n = ForgeTestKit.dataNest(9925, 3, g, day);
            // Setting fed with 3 nights beforehand shows that one hungry night resets both
            // counters to false and 0.
            n.fed = true;
            n.fedNights = 3;
            NestBank bank = stocked(0, 0, 10);
            int with = twoNights(h, n, bank, g, day, () -> { });
            // 10 beef alone is not enough to feed: none is eaten and the population matches the
            // switched-off run.
            h.m_246336_(with == without && bank.larder.count() == 10 && !n.fed && n.fedNights == 0,
                    "Hungry: " + with + " vs " + without + ", food " + bank.larder.count()
                    + ", fed " + n.fed + "/" + n.fedNights);

            // The info line on a live nest's real bank.
            Nest live = VillageTestKit.nest(h, 300, 1, 0);
            live.forge.ready = true;
            NestBank liveBank = NestManager.bank(level, live);
            liveBank.larder.absorb(new ItemStack(Items.f_42579_, 10));
            NestTestKit.CommandRun run = NestTestKit.command(h, "zenrovel nest info " + live.id + " farm");
            h.m_246336_(run.has("zenrovel.ui.fed.no") && !run.has("zenrovel.ui.fed.yes"),
                    "The info of a hungry nest: " + run.said());
            // 20 more food on top of the 10 beef turns the same nest from hungry to well-fed.
            liveBank.larder.absorb(new ItemStack(Items.f_41952_, 20));
            run = NestTestKit.command(h, "zenrovel nest info " + live.id + " farm");
            h.m_246336_(run.has("zenrovel.ui.fed.yes"),
                    "The info of a well-fed nest: " + run.said());
            // With the switch off the info shows neither the yes key nor the no key.
            SZConfig.testWellFed = false;
            run = NestTestKit.command(h, "zenrovel nest info " + live.id + " farm");
            h.m_246336_(!run.has("zenrovel.ui.fed.yes") && !run.has("zenrovel.ui.fed.no"),
                    "The info with the key off: " + run.said());
            h.m_177412_();
        });
    }

    // ---------------------------------------------------------------- infirmary healing ------

    /**
     * Sleepers of a well-fed nest heal twice as much at dawn, both from a meal and on an
     * infirmary cot, never past their max health.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s192_fed_heal", m_177042_ = 100)
    public static void wellFedSleepersHealTwice(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            float heal = LarderSettings.get().healPerMeal();
            float cot = SZConfig.infirmaryHeal();
            // Cases: hungry/fed without infirmary, then hungry/fed with one.
            float[] got = new float[4];
            for (int i = 0; i < 4; i++) {
                boolean fed = i % 2 == 1;
                boolean ward = i >= 2;
                Nest n = ForgeTestKit.dataNest(9926 + i, 3, 9000000L, 700L);
                n.fed = fed;
                if (ward) {
                    Extra cots = FarmSurveyor.record("infirmary",
                            new StudySurveyor.Candidate(
                                    NestTestKit.FAR_ORIGIN.m_7918_((9926 + i) * 64, 0, 0), Direction.SOUTH, -1));
                    // The cot room is given state 2 before it is added to the nest.
                    cots.state = 2;
                    NestExtras.add(n, cots);
                }
                NestBank bank = stocked(0, 0, 5);
                NestBank.Sleeper s = FarmTestKit.sleeper(h, n, bank, 4.0F, -1);
                NestLarder.daily(n, bank, 701L, SimEnv.of(h.m_177100_()), LarderSettings.get());
                got[i] = SleeperGear.health(s.nbt);
                float max = SleeperGear.maxHealth(s.nbt);
                // A sleeper at 4 health heals by the cot or meal amount, doubled when fed, but
                // never past max health.
                float want = Math.min(max, 4.0F + (ward ? cot : heal) * (fed ? 2.0F : 1.0F));
                h.m_246336_(Math.abs(got[i] - want) < 0.001F, (ward ? "On a cot" : "A meal") + (fed ? ", well-fed" : ", hungry") + ": health " + got[i] + ", want " + want);
            }
            h.m_246336_(got[1] > got[0] && got[3] > got[2],
                    "Well-fed heals no faster: " + Arrays.toString(got));
            // Without a nest the heal is unchanged.
            h.m_246336_(WellFed.heal(null, 3.0F) == 3.0F, "A nest of none heals twice");
            h.m_177412_();
        });
    }

    // ---------------------------------------------------------------- farm rooms -------------

    /**
     * The second mushroom room is wanted from stage 3 and the third from stage 4, limited by
     * the mushroomRooms setting; a built second room is recorded, chronicled and harvested.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s192_fed_farm_rooms", m_177042_ = 300)
    public static void mushroomRoomsComeWithTheStage(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest d = ForgeTestKit.dataNest(9930, 2, 9000000L, 700L);
            // Before any first mushroom room exists, neither later room is wanted.
            h.m_246336_(!MushroomFarm.wanted(d, "mushroom2") && !MushroomFarm.wanted(d, "mushroom3"),
                    "Wanted with no first room");
            HarvestTestKit.paperFarm(d, 6, (byte) 2);
            h.m_246336_(!MushroomFarm.wanted(d, "mushroom2") && !MushroomFarm.wanted(d, "mushroom3")
                    && !Farmstead.on(d, "mushroom2"), "Stage 2 wants a later room");
            d.stage = 3;
            h.m_246336_(MushroomFarm.wanted(d, "mushroom2") && !MushroomFarm.wanted(d, "mushroom3")
                    && Farmstead.on(d, "mushroom2") && !Farmstead.on(d, "mushroom3"), "Stage 3: only the second");
            d.stage = 4;
            h.m_246336_(MushroomFarm.wanted(d, "mushroom2") && MushroomFarm.wanted(d, "mushroom3"), "Stage 4: not both");
            // mushroomRooms caps the total number of rooms.
            SZConfig.testMushroomRooms = 2;
            h.m_246336_(MushroomFarm.wanted(d, "mushroom2") && !MushroomFarm.wanted(d, "mushroom3"), "mushroomRooms 2");
            SZConfig.testMushroomRooms = 1;
            h.m_246336_(!MushroomFarm.wanted(d, "mushroom2") && !MushroomFarm.wanted(d, "mushroom3")
                    && !Farmstead.on("mushroom2"), "mushroomRooms 1 wants more");
            // -1 lifts the limit again for the rest of the test.
            SZConfig.testMushroomRooms = -1;
            // The new kinds, their slots, farm flag and doorway; the saved list keeps the first room.
            h.m_246336_(Extra.KINDS.indexOf("mushroom2") == 12 && Extra.KINDS.indexOf("mushroom3") == 13
                    && new Extra("mushroom3", 13, new long[]{1}).isFarm()
                    && NestExtras.doorway(new Extra("mushroom2", 12, new long[]{1})) == 2,
                    "The kinds: " + Extra.KINDS);
            // Only the first mushroom room is in the saved extras list.
            Nest back = Nest.load(d.save());
            h.m_246336_(back.extras.size() == 1 && "mushroom".equals(back.extras.get(0).kind),
                    "The older list: " + back.extras.size());

            // A built second room, with the other farm rooms and lumber switched off.
            SZConfig.testFarmSlaughter = false;
            SZConfig.testFarmInfirmary = false;
            SZConfig.testFarmStable = false;
            SZConfig.testFarmTrophy = false;
            SZConfig.testHarvestLumber = false;
            Nest n = FarmTestKit.miniWithRoom(h, "mushroom2", 3);
            // A placed value of Integer.MAX_VALUE makes the first room count as fully placed.
            HarvestTestKit.paperFarm(n, 6, (byte) 2).placed = Integer.MAX_VALUE;
            Extra e = FarmTestKit.dug(h, n, "mushroom2");
            h.m_246336_(e.slot == 12 && e.fill.size() == ExtraKit.mushroomFill().size()
                    && MushroomFarm.beds(e).size() == 16 && MushroomFarm.rooms(n).size() == 2
                    && MushroomFarm.seen(e) == 6, "The second room: slot " + e.slot + ", fill "
                    + e.fill.size() + ", rooms " + MushroomFarm.rooms(n).size() + ", seen "
                    + MushroomFarm.seen(e));
            h.m_246336_(n.chronicle.today.stream().anyMatch(c -> c.code().equals("room_mushroom2"))
                    && e.room.m_128441_("Since"), "No chronicle line or no Since: " + n.chronicle.today);

            // Both rooms are harvested on paper.
            NestBank bank = new NestBank();
            MushroomFarm.daily(n, bank, ModDays.day(level));
            // Each room yields at most 6 on paper, and two rooms double that.
            h.m_246336_(bank.larder.count() == 2 * Math.min(SZConfig.mushroomsPerDay(), 6),
                    "Two rooms on paper: " + bank.larder.save());
            h.m_177412_();
        });
    }

    /**
     * A mushroom room keeps 6 beds when new and grows with the days since it was built, up to
     * 12; the watch raises the standing count one bed per tick, and the hook off restores 6.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s192_fed_farm_keep", m_177042_ = 300)
    public static void mushroomRoomGrowsWithTheDays(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = FarmTestKit.miniWithRoom(h, "mushroom", 3);
            Extra e = FarmTestKit.dug(h, n, "mushroom");
            NestLayout layout = NestManager.layout(n);
            long today = ModDays.day(level);

            h.m_246336_(MushroomFarm.keep(e, today) == 6 && MushroomFarm.bonus(e, today) == 0,
                    "A new room keeps " + MushroomFarm.keep(e, today));
            // Eight days old keeps 10; later it is capped at 12.
            e.room.m_128356_("Since", today - 8L);
            // With Since 8 days back keep is 10; 4 days later it has reached 12, and 400 days
            // later it is still 12, so growth stops at the cap.
            h.m_246336_(MushroomFarm.keep(e, today) == 10 && MushroomFarm.keep(e, today + 4L) == 12
                    && MushroomFarm.keep(e, today + 400L) == 12, "The growth: " + MushroomFarm.keep(e, today)
                    + ", " + MushroomFarm.keep(e, today + 4L) + ", " + MushroomFarm.keep(e, today + 400L));

            // Each tick stands one more bed until the keep of 10 is reached.
            long t = HarvestTestKit.step(n, level.m_46467_(), false);
            // The room was dug with 6 standing and its Since is 8 days back, so keep is 10: ticks
            // 1 to 4 raise the count to 7, 8, 9 and 10, one bed per tick.
            for (int want = 7; want <= 10; want++) {
                MushroomFarm.tick(level, n, layout, t);
                h.m_246336_(standing(level, e) == want, "Step to " + want + ": " + standing(level, e) + " standing");
            }
            // A fifth tick at keep 10 adds no bed; instead it records today as the replant day.
            MushroomFarm.tick(level, n, layout, t);
            h.m_246336_(standing(level, e) == 10 && MushroomFarm.replanted(e) == today,
                    "Past ten: " + standing(level, e));
            // The stepped time with its flag set lets the watch count the standing beds, which
            // must then be seen as 10.
            MushroomFarm.tick(level, n, layout, HarvestTestKit.step(n, t, true));
            h.m_246336_(MushroomFarm.seen(e) == 10, "The count: " + MushroomFarm.seen(e));

            NestBank bank = new NestBank();
            MushroomFarm.daily(n, bank, today);
            // One room counted as having 10 standing beds yields the per-day amount plus one, so
            // the 4 beds over the base 6 give a single extra mushroom here.
            h.m_246336_(bank.larder.count() == SZConfig.mushroomsPerDay() + 1, "On paper: " + bank.larder.count());

            SZConfig.testRoomsGrow = false;
            h.m_246336_(MushroomFarm.keep(e, today) == 6 && MushroomFarm.bonus(e, today) == 0, "Grows with the hook off");
            h.m_177412_();
        });
    }

    /** Counts the beds that are still soil with a red or brown mushroom on top. */
    private static int standing(ServerLevel level, Extra e) {
        int k = 0;
        for (BlockPos bed : MushroomFarm.beds(e)) {
            BlockState top = level.m_8055_(bed.m_7494_());
            // A bed counts only when its block is still soil and a red or brown mushroom sits on
            // top.
            k += MushroomFarm.soil(level.m_8055_(bed)) && (top.m_60713_(Blocks.f_50073_) || top.m_60713_(Blocks.f_50072_)) ? 1 : 0;
        }
        return k;
    }

    /**
     * At stage 4 the garden gets a second plot, unless gardenPlots is 1; the plot is planted,
     * harvested on paper together with the first, and saved.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s192_fed_farm_garden2", m_177042_ = 300)
    public static void gardenGetsItsSecondPlot(GameTestHelper h) {
        setup(h);
        HarvestTestKit.gardenOn();
        SZConfig.testGardenAlways = false;
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            NestTestKit.time(h, 6000L);
            CrowTestKit.Sky sky = HarvestTestKit.gardenSky(h);
            Nest n = HarvestTestKit.gardenNest(h, sky, NestTemp.COLD, true);
            BlockPos first = sky.at(10, 2, 4);
            BlockPos second = sky.at(10, 2, 10);
            HarvestTestKit.plant(h, n, first, 0);
            SZConfig.testGarden2At = second;
            NestLayout layout = NestManager.layout(n);
            long day = ModDays.day(level);
            // At stage 3 the survey fails and no second plot is placed.
            h.m_246336_(!Garden.survey(level, n, layout, Long.MAX_VALUE) && n.garden2.pos == null
                    && !Garden.wanted2(n, day), "A second plot at stage 3");

            n.stage = 4;
            // A gardenPlots of 1 blocks the second plot even at stage 4.
            SZConfig.testGardenPlots = 1;
            h.m_246336_(!Garden.survey(level, n, layout, Long.MAX_VALUE) && n.garden2.pos == null,
                    "A second plot with gardenPlots 1");
            SZConfig.testGardenPlots = -1;

            // The second plot must land on the override spot while the first stays where it was.
            h.m_246336_(Garden.wanted2(n, day) && Garden.survey(level, n, layout, Long.MAX_VALUE)
                            && second.equals(n.garden2.pos) && n.garden.pos.equals(first),
                    "The second plot's spot: " + Garden.lastMisfit + ", " + n.garden2.pos);

            Mob phantom = NestManager.phantom(level);
            h.m_177425_().m_177546_(5, () -> {
                // Each call places one cell; the 18th finds nothing left to place.
                for (int i = 0; i < 17; i++) {
                    h.m_246336_(Garden.flush(level, n, List.of(), phantom) == 1,
                            "Call " + i + " set nothing: placed " + Integer.toBinaryString(n.garden2.placed));
                }
                // 17 calls of one cell each leave bits 0 to 16 set, so the placed mask reads
                // 131071 (2^17 - 1); the 18th call returns 0 because no unset cell is left.
                h.m_246336_(Garden.flush(level, n, List.of(), phantom) == 0
                                && n.garden2.placed == 131071
                                && n.garden2.harvest == day
                                && n.chronicle.today.stream().anyMatch(c -> c.code().equals("garden2_planted")),
                        "The second plot is not planted");
                // Cell 9 and cell 12 are checked by offset from the second plot's origin, and the
                // night crops of both plots total 8.
                h.m_246336_(level.m_8055_(second).m_60713_(Blocks.f_49990_)
                                && level.m_8055_(Garden.cell(second, 9)).m_60713_(Blocks.f_50250_)
                                && Garden.isPlot(n, Garden.cell(second, 12))
                                && Garden.plotAt(n, Garden.cell(second, 12)) == n.garden2
                                && Garden.nightCrops(n) == 8,
                        "The second plot's cells");

                // Both plots are harvested on paper.
                Garden.watch(level, n, level.m_46467_(), false);
                // Both harvest days are reset to today so that day + 3 gives each plot a harvest.
                n.garden.harvest = day;
                n.garden2.harvest = day;
                NestBank bank = new NestBank();
                Garden.daily(n, bank, day + 3L);
                // Each plot yields at most 8 crops, and two plots double that.
                int crops = Math.min(SZConfig.gardenCrops(), 8);
                h.m_246336_(bank.larder.count() == 2 * crops
                        && n.garden2.harvest == day + 3L && n.garden.harvest == day + 3L,
                        "Two plots on paper: " + bank.larder.save());
                // The second plot survives a save and load.
                Nest back = Nest.load(n.save());
                // After a save and load the plot and its mask must match, and saving again must
                // give the same record.
                h.m_246336_(second.equals(back.garden2.pos) && back.garden2.placed == 131071
                        && back.save().equals(n.save()),
                        "The second plot's record: " + n.save().m_128469_("Garden2"));
                // The sky area is cleared to leave the arena as it was for later tests.
                sky.clear();
            }).m_177543_();
        });
    }
}
