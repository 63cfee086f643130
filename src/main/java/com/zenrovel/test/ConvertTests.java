/*
 * Game tests for captive villagers held by a nest: when they turn into zombie-villager residents,
 * and what those converts do afterwards as trade hands. Most paper tests build a data nest with
 * its own NestBank and SimEnv through ConvertTestKit, step simulated nights or dailies, and then
 * check due days, bank lists, chronicle lines and counters. The live tests work in the test level
 * instead: they place pens, Wardens and hands, queue checks on the helper, and find entities again
 * by UUID. Each test first calls setup and then sets the SZConfig switches it relies on. The trade
 * tests cover the smith, farmer, cleric, butcher and scribe hands, both on paper and at work in
 * the world.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.JailerZombie;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestSim;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.ResidentKind;
import com.zenrovel.nest.SimEnv;
import com.zenrovel.nest.farm.FarmSurveyor;
import com.zenrovel.nest.farm.Garden;
import com.zenrovel.nest.farm.Infirmary;
import com.zenrovel.nest.farm.MushroomFarm;
import com.zenrovel.nest.farm.Slaughterhouse;
import com.zenrovel.nest.forge.ForgeSettings;
import com.zenrovel.nest.forge.LarderSettings;
import com.zenrovel.nest.forge.NestForge;
import com.zenrovel.nest.forge.NestLarder;
import com.zenrovel.nest.forge.SleeperGear;
import com.zenrovel.nest.hq.Hq;
import com.zenrovel.nest.hq.HqDuty;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidPlanner;
import com.zenrovel.nest.secret.Chronicle;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.nest.secret.NestExtras;
import com.zenrovel.nest.secret.StudySurveyor;
import com.zenrovel.nest.village.Captive;
import com.zenrovel.nest.village.Captives;
import com.zenrovel.nest.village.Conversion;
import com.zenrovel.nest.village.Freed;
import com.zenrovel.nest.village.HandWork;
import com.zenrovel.nest.village.Hands;
import com.zenrovel.nest.village.Pens;
import com.zenrovel.nest.village.Trade;
import com.zenrovel.nest.village.VillageRaids;
import com.zenrovel.nest.village.VillageRegistry;
import com.zenrovel.nest.village.Zoo;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.BabyEntitySpawnEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Conversion: the night turns the overdue captive, nothing turns
 * without a Warden, and the zoo keeps what it keeps. The live act:
 * the Warden comes, the gate opens and shuts again, the record goes.
 * A converted captive of a trade becomes his trade's hand (or a plain
 * forager with trades off), and his slot is freed when he is lost.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class ConvertTests {

    /**
     * Every test annotation in the class passes this value in the same position, so changing it
     * changes all of them at once.
     */
    private static final String ARENA = "arena";

    /**
     * Only delegates to VillageTests.setup, so whatever that suite prepares is also in place here
     * before any nest is built or loaded.
     */
    static void setup(GameTestHelper test) {
        VillageTests.setup(test);
    }

    private static long day(GameTestHelper test) {
        // Integer division by 24000, the number of ticks in one Minecraft day, drops the part of
        // the current day already gone. For example, 9,612,000 and 9,635,999 both give day 400.
        // The live tests use the result to set a captive's due day to the current day.
        return test.m_177100_().m_46468_() / 24000L;
    }

    /** A captive comes out a zombie on the third dawn. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s191_two_nights", m_177042_ = 100)
    public static void captiveIsConvertedAfterTwoNights(GameTestHelper test) {
        setup(test);
        ZenroVelTests.whenLoaded(test, () -> {
            ConvertTestKit.on191();
            // Trades are off here, so the armorer comes out a plain forager; the job and burrow
            // checks further down depend on that.
            SZConfig.testTrades = false;
            // The chronicle is on only so that the converted line on day 403 can be counted at the
            // end.
            SZConfig.testChronicle = true;
            Nest n = ConvertTestKit.nest(9410, 10, true);
            NestBank bank = new NestBank();
            SimEnv env = ConvertTestKit.env(test, bank);
            Captive c = ConvertTestKit.captive(test, n, VillagerProfession.f_35586_, 3, 0);
            // The test pins the due-day rule with numbers: stamped on day 400 at time 20000, the
            // captive must be due on day 403. The boolean returned by stamp must be true when it
            // sets the day.
            test.m_246336_(Conversion.stamp(c, 400, 20000)
                    && c.due == 403, "Banked at 20000 the due day is not 3 days on: " + c.due);
            // A second stamp, on day 401 at time 0, must return false and leave the due day at
            // 403, so a captive already stamped never has his window moved.
            test.m_246336_(!Conversion.stamp(c, 401, 0) && c.due == 403,
                    "The due day was set again");
            // Compared with the 20000 case above, a stamp at time 1000 on day 400 must give 402,
            // not 403. The time of day when he is banked decides whether the window is two or
            // three days.
            test.m_246336_(Conversion.dueFrom(400, 1000) == 402,
                    "Banked at dawn the due day is not 2 days on");
            bank.captives.add(c);
            // The captive's Offers tag is read and kept before any night runs, so the later check
            // compares the convert's offers with what the captive had on arrival.
            CompoundTag offers = c.nbt.m_128469_("Offers").m_6426_();
            // Night k is treated as day 400 + k. Nights 1 and 2 (days 401 and 402) both fall
            // before the due day 403, so after each one the captive must still be in the bank and
            // no convert may exist.
            for (int k = 1; k <= 2; k++) {
                ConvertTestKit.night(n, env, k);
                test.m_246336_(bank.captives.contains(c)
                        && ConvertTestKit.converts(bank) == 0, "Converted on night " + k);
            }
            // The population is taken just before the third night so that the check below can
            // require exactly one more resident once he turns.
            int before = NestSim.population(n, env);
            ConvertTestKit.night(n, env, 3);
            // The test treats a null from ConvertTestKit.convert as no converted sleeper in the
            // bank; the combined check below rejects that case.
            NestBank.Sleeper s = ConvertTestKit.convert(bank);
            test.m_246336_(bank.captives.isEmpty() && s != null
                    && ConvertTestKit.converts(bank) == 1, "Not converted at the third dawn: "
                    + bank.captives.size() + " captives, " + bank.sleepers.size() + " sleepers");
            // The convert's VillagerData must keep the desert type, the armorer profession and
            // level 3, the level the captive was created with.
            CompoundTag data = s.nbt.m_128469_("VillagerData");
            test.m_246336_("minecraft:desert".equals(data.m_128461_("type"))
                            && "minecraft:armorer".equals(data.m_128461_("profession"))
                            && data.m_128451_("level") == 3,
                    "The convert lost his trade: " + data);
            // Zombie Villagers keep their trades too, so his offers
            // carried over untouched.
            test.m_246336_(offers.equals(s.nbt.m_128469_("Offers"))
                    && !offers.m_128456_(), "The convert's offers changed");
            // The convert must get a UUID different from the captive's, and the UUID stored in his
            // NBT must match the sleeper's uuid field, so the sleeper and any entity made from it
            // agree.
            test.m_246336_(!s.uuid.equals(c.uuid)
                    && s.nbt.m_128342_("UUID").equals(s.uuid),
                    "The convert has the captive's UUID");
            // Two marks are checked in ForgeData: zenrovel_converted must carry this nest's id
            // under Nest, and the zenrovel_captive mark must be gone, or the convert would still
            // count as a prisoner.
            CompoundTag forge = s.nbt.m_128469_("ForgeData");
            test.m_246336_(forge.m_128469_("zenrovel_converted").m_128451_("Nest") == n.id
                            && !forge.m_128441_("zenrovel_captive"),
                    "The convert's marks are wrong: " + forge);
            // The saved nest link decides how he is treated when he wakes. It must point at this
            // nest, be admitted and carry the forager job, and the sleeper must have no burrow
            // (-1).
            NestLink link = NestLink.read(forge.m_128469_("zenrovel_nest"));
            // He is an ordinary resident of the nest.
            test.m_246336_(link.nestId == n.id && link.admitted
                    && s.job == Job.FORAGER && s.burrow == -1,
                    "The convert is not an ordinary resident");
            // The stored kind string must equal the kind derived from his saved NBT with the
            // forager job, and it must start with the zombie_villager id followed by '#'.
            test.m_246336_(s.kind.equals(ResidentKind.ofSaved(s.nbt, Job.FORAGER))
                    && s.kind.startsWith("minecraft:zombie_villager#"),
                    "The convert's kind: " + s.kind);
            // He must come out an adult with exactly 20 health, whatever state the captive was in.
            test.m_246336_(!s.nbt.m_128471_("IsBaby")
                    && s.nbt.m_128457_("Health") == 20, "The convert is a baby or hurt");
            // The message reports both counts, so a failure shows whether the population stayed
            // the same or jumped by more than one.
            test.m_246336_(NestSim.population(n, env) == before + 1,
                    "The population is not one more: " + before + " -> "
                    + NestSim.population(n, env));
            // The chronicle and the count missed nothing.
            test.m_246336_(ConvertTestKit.chronicled(n, 403, "converted") == 1
                    && n.village.converted == 1, "The chronicle or the count missed it: "
                    + n.chronicle.today + ", " + n.village.converted);
            test.m_177412_();
        });
    }

    /**
     * No Warden, no converts - and the due day keeps, so the first
     * night after a Warden comes the overdue captive turns.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s191_no_warden", m_177042_ = 100)
    public static void noWardenNoConversion(GameTestHelper test) {
        setup(test);
        ZenroVelTests.whenLoaded(test, () -> {
            ConvertTestKit.on191();
            Nest n = ConvertTestKit.nest(9411, 10, false);
            NestBank bank = new NestBank();
            SimEnv env = ConvertTestKit.env(test, bank);
            Captive c = ConvertTestKit.captive(test, n, VillagerProfession.f_35590_, 1, 0);
            // Stamped at time 1000 on day 400, the captive is due on day 402 by the rule pinned in
            // the first test.
            Conversion.stamp(c, 400, 1000);
            bank.captives.add(c);
            // Four nights, days 401 to 404, run past the due day 402 while the nest has no Warden.
            // The check after the loop requires that nothing turned and that the due day is still
            // 402, not pushed later.
            for (int k = 1; k <= 4; k++) {
                ConvertTestKit.night(n, env, k);
            }
            test.m_246336_(bank.captives.contains(c) && ConvertTestKit.converts(bank) == 0
                    && c.due == 402, "Converted with no Warden, or the due day moved: "
                    + c.due);
            // One virtual zenrovel:jailer counts as a Warden on paper. The very next night must
            // convert the overdue captive, because his due day was kept.
            n.virtual.addTo("zenrovel:jailer#-", 1);
            ConvertTestKit.night(n, env, 5);
            test.m_246336_(bank.captives.isEmpty() && ConvertTestKit.converts(bank) == 1,
                    "The new Warden did not convert the overdue captive");
            test.m_177412_();
        });
    }

    /**
     * A zoo villager is never stamped, never converted - and a child
     * moved into a pen gets his window from the day he was moved.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s191_zoo_safe", m_177042_ = 100)
    public static void zooIsNeverConverted(GameTestHelper test) {
        setup(test);
        ZenroVelTests.whenLoaded(test, () -> {
            ConvertTestKit.on191();
            Nest n = ConvertTestKit.nest(9412, 10, true);
            NestBank bank = new NestBank();
            SimEnv env = ConvertTestKit.env(test, bank);
            VillageTestKit.paperZoo(test, n, 1);
            Captive zoo = ConvertTestKit.captive(test, n, VillagerProfession.f_35594_, 1, 0);
            // The first villager is placed in the zoo as an adult; the second is also in the zoo
            // but marked as born there, which makes Zoo.daily move him out below.
            zoo.where = Captive.Where.ZOO;
            zoo.at = 8760000;
            Captive child = ConvertTestKit.captive(test, n, VillagerProfession.f_35585_, 1, 0);
            child.where = Captive.Where.ZOO;
            child.born = true;
            bank.captives.add(zoo);
            bank.captives.add(child);
            // No night stamps them, let alone converts them.
            for (int k = 1; k <= 3; k++) {
                ConvertTestKit.night(n, env, k);
            }
            test.m_246336_(bank.captives.size() == 2 && zoo.due == -1 && child.due == -1
                    && ConvertTestKit.converts(bank) == 0, "A zoo villager was stamped or converted");
            // Worked numbers: moved on day 403, the child must be due on day 405 (moved + 2).
            // Night 4 is day 404 and must leave him alone; night 5 is day 405 and must turn him.
            long moved = 403;
            // The daily zoo pass must move the zoo-born child to the pen and leave the adult in
            // the zoo. The move gives the child a due day counted from that day.
            Zoo.daily(n, bank, moved);
            test.m_246336_(child.where == Captive.Where.PEN && zoo.where == Captive.Where.ZOO
                    && child.due == moved + 2L,
                    "The moved child's window: " + child.where + ", due " + child.due
                            + " (moved on " + moved + ")");
            // A night before his due day he still does not turn.
            ConvertTestKit.night(n, env, 4);
            test.m_246336_(bank.captives.contains(child),
                    "The moved child was converted a night early");
            // On his due day he turns; the zoo's never does.
            ConvertTestKit.night(n, env, 5);
            // The zoo adult must still be in the bank after his companion turns, and only one
            // convert may exist.
            test.m_246336_(!bank.captives.contains(child) && bank.captives.contains(zoo)
                    && ConvertTestKit.converts(bank) == 1, "The moved child was not converted at his due "
                    + "day, or the zoo's was");
            test.m_177412_();
        });
    }

    /**
     * A captive freed inside his window stays free: nothing turns at
     * his due day.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s191_window", m_177042_ = 300)
    public static void freedInTheWindowStaysFree(GameTestHelper test) {
        setup(test);
        ZenroVelTests.whenLoaded(test, () -> {
            ServerLevel level = test.m_177100_();
            ConvertTestKit.on191();
            // Ticking near the test is started here and stopped by HqTestKit.untick in the last
            // step, so every live test here pairs the two calls.
            HqTestKit.tickAround(test, 16);
            Nest n = VillageTestKit.nest(test, 0, 0, 0);
            NestTestKit.forceTemp(n, NestTemp.WARM);
            Pens pens = VillageTestKit.pens(test);
            VillageTestKit.gates(test, n, pens);
            BlockPos bell = VillageTestKit.bell(test, 12, 4);
            VillageTestKit.village(test, bell, 4, 2, 0, 16);
            NestBank bank = NestManager.bank(level, n);
            // The captive is bound to the bell of the village built just above, so once freed he
            // has a place to return to.
            Captive c = VillageTestKit.captive(test, n, VillagerProfession.f_35590_, 0, bell);
            c.cell = 0;
            bank.captives.add(c);
            VillageTestKit.show(test, n, List.of(c));
            // A Warden on paper, so the lack of a conversion below cannot be put down to having no
            // Warden.
            n.virtual.addTo("zenrovel:jailer#-", 1);
            long today = day(test);
            // His window ends two days after today, so it is still open while the pen is broken
            // and he escapes.
            c.due = today + 2L;
            // Two queued steps follow. The first checks that the window has not changed and breaks
            // a block one past cell 0's x at z 5 in the pen frame; the second checks the escape
            // and then runs the due day by hand.
            test.m_177425_().m_177546_(21, () -> {
                    test.m_246336_(bank.captives.contains(c) && c.due == today + 2L,
                            "The captive's window changed: " + c.due);
                    // Break the pen open.
                    level.m_46961_(pens.frame().toWorld(pens.x(0) + 1, 0, 5), false);
                })
                .m_177546_(60, () -> {
                    // Freed means he has left the bank's captives and exactly one entity with his
                    // UUID exists in the level.
                    test.m_246336_(!bank.captives.contains(c)
                                    && VillageTestKit.places(level, c.uuid) == 1,
                            "He was not freed in one place: " + VillageTestKit.places(level, c.uuid));
                    int sleepers = bank.sleepers.size();
                    // Conversion.nightly is called for his due day directly, with him already
                    // free. The sleeper count, the village's converted count and both act counters
                    // must all stay where they were.
                    Conversion.nightly(n, bank, today + 2L, level.m_46467_(), 5);
                    test.m_246336_(bank.sleepers.size() == sleepers && n.village.converted == 0
                                    && Conversion.testLive + Conversion.testPaper == 0,
                            "Something turned at his due day");
                    HqTestKit.untick(level);
                })
                .m_177543_();
        });
    }

    /**
     * The act, live: a Warden at home and a due captive in his pen.
     * The gate opens and shuts again, the villager turns into one
     * linked resident, and his captive record is gone.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s191_live", m_177042_ = 800)
    public static void wardenConvertsALiveCaptive(GameTestHelper test) {
        setup(test);
        ZenroVelTests.whenLoaded(test, () -> {
            ServerLevel level = test.m_177100_();
            ConvertTestKit.on191();
            SZConfig.testTrades = false; // The plain forager: the trade path has its own test
            HqTestKit.tickAround(test, 16);
            Nest n = VillageTestKit.nest(test, 0, 0, 0);
            NestTestKit.forceTemp(n, NestTemp.HOT);
            Pens pens = VillageTestKit.pens(test);
            VillageTestKit.gates(test, n, pens);
            NestBank bank = NestManager.bank(level, n);
            // The captive is level 2, and the check on the convert further down requires that
            // level to carry over.
            Captive c = ConvertTestKit.captive(test, n, VillagerProfession.f_35590_, 2, 0);
            c.cell = 1;
            bank.captives.add(c);
            VillageTestKit.show(test, n, List.of(c));
            // The Warden stands at (3, 0, 2) in the pen frame, close enough for the live act
            // rather than a paper conversion.
            JailerZombie w = VillageTestKit.warden(test, n, pens.frame().toWorld(3, 0, 2));
            RaidTestKit.ear(test, 8, -6, false);
            // Due today makes him due at once, so the act can start while the test is still
            // running.
            c.due = day(test);
            // The recruit count is kept so the check below can require exactly one adoption for
            // the one convert.
            int recruits = n.stats.recruits;
            // The gate of cell 1, which the act must open and then close again.
            BlockPos gate = pens.gate(1);
            // These checks must all hold together. For the gate, gatesHeld keeps one bit per cell,
            // and since << binds tighter than &, gatesHeld & 1 << 1 tests the value 2, cell 1's
            // bit, which must be cleared once the act is over.
            test.m_177361_(() -> {
                // The act ran, start to delivery
                test.m_246336_(Conversion.testLive == 1, "Not converted live yet (act: "
                        + Conversion.acting(n.id) + ")");
                // The act counter must show one live conversion and the nest must no longer be
                // acting, so the act has finished and not stalled partway.
                test.m_246336_(!Conversion.acting(n.id), "The act is not over");
                // The gate to his cell was opened and shut again
                test.m_246336_(Conversion.testOpened >= 1
                                && !level.m_8055_(gate).m_61143_(FenceGateBlock.f_53341_)
                                && (n.village.gatesHeld & 1 << 1) == 0,
                        "The gate did not open and shut again: opened " + Conversion.testOpened
                                + ", now " + level.m_8055_(gate) + ", held " + n.village.gatesHeld);
                // He is gone from the world and from the record
                Entity old = level.m_8791_(c.uuid);
                // The old villager may still be known to the level, but only if it is no longer
                // alive.
                test.m_246336_(old == null || !old.m_6084_(), "The villager is still there");
                test.m_246336_(!bank.captives.contains(c), "The captive's record is kept");
                // Exactly one convert, near his cell
                List<ZombieVillager> zs = level.m_6443_(ZombieVillager.class,
                        new AABB(pens.cell(1)).m_82400_(48), Conversion::isConvert);
                // Converts are searched in a box around cell 1 widened by 48 and filtered with
                // Conversion::isConvert; exactly one must be found, so a doubled spawn fails here.
                test.m_246336_(zs.size() == 1, "Not one convert: " + zs.size());
                ZombieVillager z = zs.get(0);
                // The live convert must keep the profession and level 2 of the captive and must
                // not be a baby, matching the checks on the paper convert.
                test.m_246336_(z.m_7141_().m_35571_() == VillagerProfession.f_35590_
                                && z.m_7141_().m_35576_() == 2 && !z.m_6162_(),
                        "The convert lost his trade or is a baby");
                // One live entry, linked to the nest
                long entries = n.live.stream().filter(e -> e.uuid.equals(z.m_20148_())).count();
                // The link tag is read only if it exists, so a convert with no tag gives a null
                // link and fails the next check rather than throwing.
                NestLink link = NestLink.tag(z) != null
                        ? NestLink.read(NestLink.tag(z)) : null;
                // Exactly one entry in the nest's live list may carry his UUID, and his link must
                // name this nest, the forager job and admitted.
                test.m_246336_(entries == 1 && link != null && link.nestId == n.id
                                && link.job == Job.FORAGER && link.admitted,
                        "The convert is not one linked resident: " + entries + " " + link);
                // The recruit count must have risen by exactly one and the village's converted
                // count must be 1; the message reports how many adoptions happened.
                test.m_246336_(n.stats.recruits == recruits + 1
                                && n.village.converted == 1, "Adopted "
                                + (n.stats.recruits - recruits) + " times");
                // The Warden must still be alive after the act; the message is in brackets because
                // this is a side condition of the test.
                test.m_246336_(w.m_6084_(), "(the Warden died)");
                HqTestKit.untick(level);
            });
        });
    }

    /**
     * A due captive with no Warden near turns on paper; a named
     * captive is never converted, not even by the command.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s191_live_paper", m_177042_ = 200)
    public static void dueCaptiveWithNoWardenNearGoesToPaper(GameTestHelper test) {
        setup(test);
        ZenroVelTests.whenLoaded(test, () -> {
            ServerLevel level = test.m_177100_();
            ConvertTestKit.on191();
            HqTestKit.tickAround(test, 16);
            Nest n = VillageTestKit.nest(test, 0, 0, 0);
            NestTestKit.forceTemp(n, NestTemp.WARM);
            Pens pens = VillageTestKit.pens(test);
            VillageTestKit.gates(test, n, pens);
            NestBank bank = NestManager.bank(level, n);
            Captive c = ConvertTestKit.captive(test, n, VillagerProfession.f_35589_, 1, 0);
            c.cell = 2;
            bank.captives.add(c);
            // A named captive stands in the pen too.
            Captive named = ConvertTestKit.captive(test, n, VillagerProfession.f_35595_, 1, 0);
            named.cell = 2;
            // The named captive goes in at index 0, so a pass over the captive list reaches him
            // before the unnamed cleric and has to skip him.
            bank.captives.add(0, named);
            VillageTestKit.show(test, n, List.of(c, named));
            // A custom name on his entity is what makes this captive named.
            level.m_8791_(named.uuid).m_6593_(Component.m_237113_("Bob"));
            // The Warden is only on paper.
            n.virtual.addTo("zenrovel:jailer#-", 1);
            // Both are due today, so only the name can keep the second one from turning.
            c.due = day(test);
            named.due = day(test);
            test.m_177306_(100, () -> {
                // No Warden on the grounds, no act: he turns on paper
                test.m_246336_(!bank.captives.contains(c)
                                && !(level.m_8791_(c.uuid) instanceof Villager),
                        "The captive is still there");
                // A named one is never converted.
                test.m_246336_(bank.captives.contains(named),
                        "The named captive was converted");
                // Even the all form of the command (the true argument) must convert nobody now: it
                // must return 0, and the named captive must stay in the bank.
                test.m_246336_(Conversion.command(level, n, true) == 0
                                && bank.captives.contains(named),
                        "nest convert all took the named one");
                // The paper convert must be the cleric, and the counters must show one paper
                // conversion and no live one.
                NestBank.Sleeper s = ConvertTestKit.convert(bank);
                test.m_246336_(s != null && "minecraft:cleric".equals(
                                s.nbt.m_128469_("VillagerData").m_128461_("profession"))
                                && Conversion.testPaper == 1 && Conversion.testLive == 0,
                        "No paper convert");
                HqTestKit.untick(level);
                test.m_177412_();
            });
        });
    }

    /** An aborted act takes the Warden out instead of leaving him shut in. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s191_act_abort", m_177042_ = 800)
    public static void abortedActPutsTheWardenOut(GameTestHelper test) {
        setup(test);
        ZenroVelTests.whenLoaded(test, () -> {
            ServerLevel level = test.m_177100_();
            ConvertTestKit.on191();
            HqTestKit.tickAround(test, 16);
            Nest n = VillageTestKit.nest(test, 0, 0, 0);
            NestTestKit.forceTemp(n, NestTemp.HOT);
            Pens pens = VillageTestKit.pens(test);
            VillageTestKit.gates(test, n, pens);
            NestBank bank = NestManager.bank(level, n);
            // A level 1 armorer in cell 1 with a live Warden placed in the pen, as in the live act
            // test, so the act starts for real.
            Captive c = ConvertTestKit.captive(test, n, VillagerProfession.f_35590_, 1, 0);
            c.cell = 1;
            bank.captives.add(c);
            VillageTestKit.show(test, n, List.of(c));
            JailerZombie w = VillageTestKit.warden(test, n, pens.frame().toWorld(3, 0, 2));
            RaidTestKit.ear(test, 8, -6, false);
            c.due = day(test);
            // A one-element array because a lambda can only capture effectively final locals but
            // may still change an array's contents. It starts at 1, the captive's own cell, in
            // case no cell is found working.
            int[] cell = {1};
            // Four steps in order: wait for the gate to open, cut the act short, wait until the
            // act is over, then check where the Warden ended up and the state of the gate.
            test.m_177425_()
                    .m_177552_(() -> test.m_246336_(Conversion.testOpened >= 1,
                            "The gate is not open yet"))
                    .m_177562_(() -> {
                        // Cut the act short: put the Warden in the
                        // working cell and kill the captive.
                        for (int i = 0; i < pens.cells(); i++) {
                            // Every cell is scanned and the last one reported as working is kept.
                            if (Conversion.working(n.id, i)) cell[0] = i;
                        }
                        BlockPos in = pens.cell(cell[0]);
                        // The Warden is set at the centre of that cell's block (x and z + 0.5),
                        // inside the cell the act was working on.
                        w.m_7678_(in.m_123341_() + 0.5, in.m_123342_(), in.m_123343_() + 0.5, 0, 0);
                        Entity found = level.m_8791_(c.uuid);
                        // Killing the captive in the middle of the act is what breaks it off.
                        if (found instanceof Villager v) v.m_6074_();
                    })
                    .m_177552_(() -> test.m_246336_(!Conversion.acting(n.id), "The act is not over"))
                    .m_177562_(() -> {
                        BlockPos gate = pens.gate(cell[0]);
                        // The Warden must not be left shut in the cell.
                        test.m_246336_(!w.m_213877_(), "The Warden is gone: "
                                + w.m_146911_() + " at " + w.m_20183_());
                        // The cell the Warden stands in must differ from the working cell. The
                        // message gathers the put-out counter, the gate front, the act counters,
                        // the captive and the gate, so a failure can be read without a rerun.
                        test.m_246336_(pens.cellAt(w.m_20182_()) != cell[0], "The Warden is shut in cell "
                                + cell[0] + ": " + w.m_20183_()
                                + " (put out " + Conversion.testPutOut
                                + ", front " + pens.gateFront(cell[0])
                                + ", live " + Conversion.testLive
                                + ", captive " + level.m_8791_(c.uuid)
                                + ", gate " + level.m_8055_(gate) + ")");
                        // The gate must be shut and its bit cleared. For cell 1 the mask is 1 << 1
                        // = 2.
                        test.m_246336_(!level.m_8055_(gate).m_61143_(FenceGateBlock.f_53341_)
                                        && (n.village.gatesHeld & 1 << cell[0]) == 0,
                                "The gate is not shut: " + level.m_8055_(gate)
                                        + ", held " + n.village.gatesHeld);
                        // The act was aborted, so the live counter must stay at zero.
                        test.m_246336_(Conversion.testLive == 0, "Converted anyway");
                        HqTestKit.untick(level);
                    })
                    .m_177543_();
        });
    }

    /** Captives in a pen never breed, even with a bed; zoo villagers may. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s191_no_breed", m_177042_ = 1300)
    public static void noBreedingInThePen(GameTestHelper test) {
        setup(test);
        ZenroVelTests.whenLoaded(test, () -> {
            ServerLevel level = test.m_177100_();
            ConvertTestKit.on191();
            HqTestKit.tickAround(test, 16);
            Nest n = VillageTestKit.nest(test, 0, 0, 0);
            NestTestKit.forceTemp(n, NestTemp.WARM);
            Pens pens = VillageTestKit.pens(test);
            VillageTestKit.gates(test, n, pens);
            NestBank bank = NestManager.bank(level, n);
            // Two villagers, one pen, both of age.
            Captive a = ConvertTestKit.captive(test, n, VillagerProfession.f_35590_, 1, 6);
            Captive b = ConvertTestKit.captive(test, n, VillagerProfession.f_35595_, 1, 6);
            a.cell = 1;
            b.cell = 1;
            bank.captives.add(a);
            bank.captives.add(b);
            // Both captives share cell 1, so nothing but the pen rule stops them from breeding.
            VillageTestKit.show(test, n, List.of(a, b));
            // A bed in the pen.
            BlockPos foot = pens.frame().toWorld(pens.x(1) - 1, 0, 8);
            BlockPos head = pens.frame().toWorld(pens.x(1), 0, 8);
            // The facing is the direction from foot to head worked out from the world difference,
            // so the bed stays whole however the pen frame is turned.
            Direction toward = Direction.m_122372_(
                    head.m_123341_() - foot.m_123341_(), 0,
                    head.m_123343_() - foot.m_123343_());
            // One bed state with that facing is placed twice, once as the foot and once as the
            // head, each with flag 3.
            BlockState bed = Blocks.f_50028_.m_49966_().m_61124_(
                    BedBlock.f_54117_, toward);
            level.m_7731_(foot, bed.m_61124_(BedBlock.f_49440_, BedPart.FOOT), 3);
            level.m_7731_(head, bed.m_61124_(BedBlock.f_49440_, BedPart.HEAD), 3);
            // A birth of pen parents is cancelled...
            Villager pa = (Villager) level.m_8791_(a.uuid);
            Villager pb = (Villager) level.m_8791_(b.uuid);
            // Forge's EVENT_BUS.post returns true when a listener cancelled the event, so true
            // here means the birth between the two pen captives was stopped.
            test.m_246336_(MinecraftForge.EVENT_BUS.post(
                            new BabyEntitySpawnEvent(pa, pb, null)),
                    "A birth of pen parents was not cancelled");
            // ...a birth of zoo parents is not.
            Villager za = EntityType.f_20492_.m_20615_(level);
            Villager zb = EntityType.f_20492_.m_20615_(level);
            // Two new villagers, never added to the level, are held for this nest and given ZOO
            // records in the bank, so the same event is seen with zoo parents.
            for (Villager z : new Villager[]{za, zb}) {
                Captives.testHold(z, n.id, level.m_46467_());
                Captive r = new Captive(z.m_20148_(), new CompoundTag(), 0, level.m_46467_());
                r.where = Captive.Where.ZOO;
                bank.captives.add(r);
            }
            // For the zoo pair the post must return false, meaning the birth went ahead.
            test.m_246336_(!MinecraftForge.EVENT_BUS.post(
                            new BabyEntitySpawnEvent(za, zb, null)),
                    "A birth of zoo parents was cancelled");
            // The zoo records are removed again, so only the two pen captives are in the bank
            // during the long wait below.
            bank.captives.removeIf(r -> r.where == Captive.Where.ZOO);
            // And no baby comes in the pen.
            test.m_177306_(1200, () -> {
                // Babies are looked for in a box around cell 1 widened by 16, with the bed's
                // blocks inside it.
                List<Villager> babies = level.m_6443_(Villager.class,
                        new AABB(pens.cell(1)).m_82400_(16), AgeableMob::m_6162_);
                test.m_246336_(babies.isEmpty(), "A child was born in the pen: "
                        + babies.size());
                // Both pen captives must still report a value above zero, the value the failure
                // message calls their readiness to breed.
                test.m_246336_(pa.m_146764_() > 0 && pb.m_146764_() > 0,
                        "The pen captives are ready to breed: "
                                + pa.m_146764_() + ", " + pb.m_146764_());
                HqTestKit.untick(level);
                test.m_177412_();
            });
        });
    }

    /**
     * A full nest sends a plain resident off to make room for the
     * convert. A full nest with no plain resident waits, keeping its
     * captive.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s191_room", m_177042_ = 100)
    public static void fullNestSwapsAPlainResident(GameTestHelper test) {
        setup(test);
        ZenroVelTests.whenLoaded(test, () -> {
            ConvertTestKit.on191();
            NestBank bank = new NestBank();
            SimEnv env = ConvertTestKit.env(test, bank);
            Nest n = ConvertTestKit.nest(9413, 0, true);
            // The cap comes from the simulation, so the test does not depend on a particular nest
            // size.
            int cap = NestSim.cap(n, env);
            // Cap - 1 plain zombies plus the captive fill the nest; the check below requires that
            // this is exactly full.
            n.virtual.addTo("minecraft:zombie#normal", cap - 1);
            Captive c = ConvertTestKit.captive(test, n, VillagerProfession.f_35598_, 1, 0);
            // Due on day 401, so night 1 is his due day.
            c.due = 401;
            bank.captives.add(c);
            test.m_246336_(NestSim.population(n, env) == cap,
                    "(not full: " + NestSim.population(n, env) + " of " + cap + ")");
            ConvertTestKit.night(n, env, 1);
            test.m_246336_(bank.captives.isEmpty() && ConvertTestKit.converts(bank) == 1,
                    "The convert did not come into a full nest");
            // Worked example: with a cap of 20 the nest starts with 19 plain zombies and must end
            // with 18 plus the convert, and the population must still read 20.
            test.m_246336_(n.virtual.getInt("minecraft:zombie#normal") == cap - 2
                            && NestSim.population(n, env) == cap,
                    "A plain resident did not make room: " + n.virtual
                            + ", " + NestSim.population(n, env) + " of " + cap);
            // With no plain resident in the nest there is nobody to send off.
            NestBank full = new NestBank();
            SimEnv fullEnv = ConvertTestKit.env(test, full);
            Nest m = ConvertTestKit.nest(9414, 0, true);
            // The second nest is filled with collectors instead of plain zombies, leaving no plain
            // resident to send off.
            m.virtual.addTo("zenrovel:collector#-", cap - 1);
            Captive d = ConvertTestKit.captive(test, m, VillagerProfession.f_35598_, 1, 0);
            d.due = 401;
            full.captives.add(d);
            // Two nights, days 401 and 402, both on or after his due day; he must still be
            // waiting, and the population must stay at the cap.
            ConvertTestKit.night(m, fullEnv, 1);
            ConvertTestKit.night(m, fullEnv, 2);
            test.m_246336_(full.captives.contains(d) && ConvertTestKit.converts(full) == 0
                    && NestSim.population(m, fullEnv) == cap,
                    "With no plain resident to leave he did not wait: "
                            + NestSim.population(m, fullEnv));
            test.m_177412_();
        });
    }

    /**
     * The command and the switch, end to end: refusals with no Warden
     * and with nothing due, and one run over all captives. With the
     * key off nothing converts and the chronicle holds no line.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s191_command", m_177042_ = 100)
    public static void convertCommandAndOffKey(GameTestHelper test) {
        setup(test);
        ZenroVelTests.whenLoaded(test, () -> {
            ServerLevel level = test.m_177100_();
            ConvertTestKit.on191();
            SZConfig.testChronicle = true;
            Nest n = VillageTestKit.nest(test, 0, 0, 5);
            NestBank bank = NestManager.bank(level, n);
            // Two captives with no due day set, so they can only turn through the all form of the
            // command.
            for (VillagerProfession p : new VillagerProfession[]{
                    VillagerProfession.f_35592_, VillagerProfession.f_35597_}) {
                bank.captives.add(ConvertTestKit.captive(test, n, p, 1, 0));
            }
            // With no Warden the command must refuse with the nowarden key, return 0 and leave
            // both captives.
            NestTestKit.CommandRun none = NestTestKit.command(test,
                    "zenrovel nest convert " + n.id + " all");
            test.m_246336_(none.result() == 0
                            && none.has("zenrovel.cmd.convert.nowarden")
                            && bank.captives.size() == 2,
                    "With no Warden: " + none.said());
            n.virtual.addTo("zenrovel:jailer#-", 1);
            // With a Warden but without all, only due captives count; none are due, so the none
            // key and a result of 0 are expected.
            NestTestKit.CommandRun due = NestTestKit.command(test,
                    "zenrovel nest convert " + n.id);
            test.m_246336_(due.result() == 0
                            && due.has("zenrovel.cmd.convert.none")
                            && bank.captives.size() == 2,
                    "Converted before their nights: " + due.said());
            // The all form with a Warden must return 2 for the two conversions, send the done key
            // and empty the captive list.
            NestTestKit.CommandRun all = NestTestKit.command(test,
                    "zenrovel nest convert " + n.id + " all");
            test.m_246336_(all.result() == 2
                            && all.has("zenrovel.cmd.convert.done")
                            && bank.captives.isEmpty() && ConvertTestKit.converts(bank) == 2,
                    "nest convert all: " + all.said() + ", "
                            + bank.captives.size() + " left");
            // The key turned off: nothing converts
            SZConfig.testConvert = false;
            NestTestKit.CommandRun off = NestTestKit.command(test,
                    "zenrovel nest convert " + n.id + " all");
            test.m_246336_(off.result() == 0
                            && off.has("zenrovel.cmd.convert.off"),
                    "With the key off: " + off.said());
            // A paper nest with a Warden is then stepped with the key off, to check the night path
            // as well as the command.
            Nest p = ConvertTestKit.nest(9415, 10, true);
            NestBank paper = new NestBank();
            SimEnv env = ConvertTestKit.env(test, paper);
            Captive c = ConvertTestKit.captive(test, p, VillagerProfession.f_35587_, 1, 0);
            paper.captives.add(c);
            // Night k is day 400 + k, so each night's chronicle is checked for a converted line on
            // that day.
            for (int k = 1; k <= 5; k++) {
                ConvertTestKit.night(p, env, k);
                test.m_246336_(ConvertTestKit.chronicled(p, 400 + k, "converted") == 0,
                        "A converted line with the key off");
            }
            // After five nights the captive must never have been stamped (due -1) and nothing may
            // have turned.
            test.m_246336_(paper.captives.contains(c) && c.due == -1
                            && ConvertTestKit.converts(paper) == 0 && p.village.converted == 0,
                    "Converted with the key off");
            test.m_177412_();
        });
    }

    /** The pieces a forge makes in one day, with or without a Blacksmith and with the given apprentices. */
    private static int forgeDay(GameTestHelper test, int id, boolean smith, int hands) {
        // A fresh data nest for each call, so the four forge days below do not share state.
        Nest f = ForgeTestKit.dataNest(id, 3, 9000000, 400);
        // The virtual residents are cleared, so a Blacksmith is present only when smith is true.
        f.virtual.clear();
        if (smith) f.virtual.put("zenrovel:blacksmith#-", 1);
        NestBank bank = new NestBank();
        // Eight guard sleepers are added to the bank, so the forge's day is not limited by a lack
        // of residents.
        for (int i = 0; i < 8; i++) {
            bank.sleepers.add(ForgeTestKit.sleeper(test, f, EntityType.f_20501_, Job.GUARD, null));
        }
        for (int i = 0; i < hands; i++) {
            // Apprentices alternate between two professions by index: even i gets the first, odd i
            // the second.
            VillagerProfession p = i % 2 == 0 ? VillagerProfession.f_35599_
                    : VillagerProfession.f_35592_;
            ConvertTestKit.converted(test, f, bank, p, 400);
        }
        // A helper outside any assertion call, so it fails the test by throwing
        // GameTestAssertException when the apprentices did not all join as smith hands.
        if (Hands.count(f, Trade.SMITH) != hands) {
            throw new GameTestAssertException("The apprentices did not join: "
                    + Hands.count(f, Trade.SMITH) + " of " + hands);
        }
        // The forge is stocked with 64 iron, 64 coal and 32 leather before its day.
        bank.forge.iron = 64;
        bank.forge.coal = 64;
        bank.forge.leather = 32;
        // One forge day is run, on day 401; the pieces made that day are what the helper returns.
        NestForge.daily(f, bank, 401, ConvertTestKit.env(test, bank), ForgeSettings.get());
        return f.forge.made;
    }

    /**
     * A converted armorer becomes a smith's apprentice, and each
     * apprentice adds a piece to the forge's day - but only with a
     * Blacksmith in the nest.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s191_trade_smith", m_177042_ = 100)
    public static void smithBecomesAnApprentice(GameTestHelper test) {
        setup(test);
        ZenroVelTests.whenLoaded(test, () -> {
            FarmTestKit.on();
            ConvertTestKit.on191();
            Nest n = ConvertTestKit.nest(9420, 10, true);
            NestBank bank = new NestBank();
            SimEnv env = ConvertTestKit.env(test, bank);
            Captive c = ConvertTestKit.captive(test, n, VillagerProfession.f_35586_, 2, 0);
            // Due on day 401, so the first night converts him.
            c.due = 401;
            bank.captives.add(c);
            ConvertTestKit.night(n, env, 1);
            NestBank.Sleeper s = ConvertTestKit.convert(bank);
            // With trades on, the armorer must become a TRADE sleeper whose kind is the normal
            // zombie villager.
            test.m_246336_(s != null && s.job == Job.TRADE
                    && "minecraft:zombie_villager#normal".equals(s.kind),
                    "The armorer is no apprentice: " + (s == null ? "no convert"
                            : s.job + " " + s.kind));
            NestLink link = NestLink.read(s.nbt.m_128469_("ForgeData").m_128469_("zenrovel_nest"));
            // The saved link must also say TRADE, the roster must list him as a smith, the smith
            // count must be 1, and his mark must read smith.
            test.m_246336_(link.job == Job.TRADE && Hands.of(n, s.uuid) == Trade.SMITH
                            && Hands.count(n, Trade.SMITH) == 1
                            && "smith".equals(ConvertTestKit.markedTrade(s)),
                    "The roster or the marks: " + link.job + ", " + n.village.hands);
            int per = ForgeSettings.get().piecesPerDay();
            int none = forgeDay(test, 9421, true, 0); // the Blacksmith alone
            int one = forgeDay(test, 9422, true, 1);  // the Blacksmith and one apprentice
            int two = forgeDay(test, 9423, true, 2);  // the Blacksmith and two apprentices
            int alone = forgeDay(test, 9424, false, 2); // apprentices with no Blacksmith
            // Worked example: if piecesPerDay were 4, the forge must make 4 with the Blacksmith
            // alone, 5 with one apprentice and 6 with two.
            test.m_246336_(none == per && one == per + 1 && two == per + 2,
                    "The forge's day with 0, 1, 2 apprentices: " + none + ", " + one + ", " + two
                            + " (piecesPerDay " + per + ")");
            // Two apprentices and no Blacksmith must make nothing at all.
            test.m_246336_(alone == 0, "Apprentices with no Blacksmith made " + alone);
            test.m_177412_();
        });
    }

    /**
     * A farmer hand adds one to the garden's paper harvest and one to
     * the mushroom farm's day.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s191_trade_farmer", m_177042_ = 100)
    public static void farmerGrowsMoreFood(GameTestHelper test) {
        setup(test);
        ZenroVelTests.whenLoaded(test, () -> {
            HarvestTestKit.gardenOn();
            ConvertTestKit.on191();
            // Three gardens: k = 0 has no hand, k = 1 a farmer hand, and k = 2 a hand with the
            // garden's live field set to 99.
            int[] crops = new int[3];
            for (int k = 0; k < 3; k++) {
                Nest g = ForgeTestKit.dataNest(9430 + k, 3, 9000000, 700);
                // The garden sits 30 blocks along x from the nest's plan origin, and its placed
                // and seen fields get the same all-ones mask.
                g.garden.pos = g.plan.origin().m_7918_(30, 0, 0);
                g.garden.placed = 0b11111111111111111;
                g.garden.seen = 0b11111111111111111;
                g.garden.harvest = 700;
                g.garden.live = k == 2 ? 99 : 0;
                NestBank bank = new NestBank();
                if (k > 0) {
                    ConvertTestKit.converted(test, g, bank,
                            k == 1 ? VillagerProfession.f_35590_ : VillagerProfession.f_35591_, 700);
                }
                // One garden day is run on day 703; the larder's count afterwards is taken as that
                // day's crop.
                Garden.daily(g, bank, 703);
                crops[k] = bank.larder.count();
            }
            // A farmer hand is one more crop
            test.m_246336_(crops[0] > 0 && crops[1] == crops[0] + 1
                            && crops[2] == 0,
                    "The garden's harvest with no farmer, a farmer, a farmer and no paper harvest: "
                            + crops[0] + ", " + crops[1] + ", " + crops[2]);
            // And one more mushroom
            int[] mushrooms = new int[3];
            for (int k = 0; k < 3; k++) {
                Nest m = ForgeTestKit.dataNest(9433 + k, 3, 9000000, 700);
                // The third mushroom farm gets 0 in place of 6 in paperFarm, the case the message
                // calls none seen.
                HarvestTestKit.paperFarm(m, k == 2 ? 0 : 6, (byte) 2);
                NestBank bank = new NestBank();
                if (k > 0) ConvertTestKit.converted(test, m, bank, VillagerProfession.f_35597_, 700);
                MushroomFarm.daily(m, bank, 701);
                mushrooms[k] = bank.larder.count();
            }
            // With no farmer the day must give the smaller of mushroomsPerDay and 6, a farmer hand
            // one more, and the case with 0 must give nothing.
            test.m_246336_(mushrooms[0] == Math.min(SZConfig.mushroomsPerDay(), 6)
                            && mushrooms[1] == mushrooms[0] + 1 && mushrooms[2] == 0,
                    "The mushroom day with no farmer, a farmer, a farmer and none"
                            + " seen: " + mushrooms[0] + ", " + mushrooms[1] + ", " + mushrooms[2]);
            test.m_177412_();
        });
    }

    /**
     * A patient's health after one paper day at the infirmary's cot,
     * with or without a cleric hand in the nest.
     */
    private static float cotMeal(GameTestHelper test, int id, boolean cleric) {
        Nest n = ForgeTestKit.dataNest(id, 3, 9000000, 700);
        // The infirmary record sits at FAR_ORIGIN shifted by id * 64 along x, so the two calls
        // (9440 and 9441) put their rooms 64 blocks apart.
        Extra e = FarmSurveyor.record("infirmary", new StudySurveyor.Candidate(
                NestTestKit.FAR_ORIGIN.m_7918_(id * 64, 0, 0), Direction.SOUTH, -1));
        e.state = 2;
        NestExtras.add(n, e);
        NestBank bank = new NestBank();
        // The patient sleeper starts at health 4, the base the calling test adds the heal to.
        NestBank.Sleeper patient = FarmTestKit.sleeper(test, n, bank, 4, -1);
        if (cleric) ConvertTestKit.converted(test, n, bank, VillagerProfession.f_35589_, 700);
        // Five items go into the larder before the larder day, so the cot has food to serve.
        bank.larder.absorb(new ItemStack(Items.f_42579_, 5));
        NestLarder.daily(n, bank, 701, SimEnv.of(test.m_177100_()), LarderSettings.get());
        return SleeperGear.health(patient.nbt);
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s191_trade_cleric", m_177042_ = 100)
    public static void clericHealsMoreOnPaper(GameTestHelper test) {
        setup(test);
        ZenroVelTests.whenLoaded(test, () -> {
            FarmTestKit.infirmaryOn();
            ConvertTestKit.on191();
            float heal = LarderSettings.get().cotHeal();
            float plain = cotMeal(test, 9440, false);
            float helped = cotMeal(test, 9441, true);
            // Worked example: with a cotHeal of 3, the patient must reach 7 with no cleric and 9
            // with a cleric hand, two more.
            test.m_246336_(plain == 4 + heal && helped == 4 + heal + 2,
                    "The cot meal heals " + (plain - 4) + " with no cleric, "
                            + (helped - 4) + " with one (infirmaryHealPerMeal " + heal + ")");
            test.m_177412_();
        });
    }

    /** The paper hunt's cap for one day, or -1 when there is no hunt. */
    private static int huntCap(GameTestHelper test, int id, boolean butcher,
                              boolean helper, int herd) {
        Nest n = ForgeTestKit.dataNest(id, 3, 9000000, 700);
        n.virtual.clear();
        if (butcher) n.virtual.put("zenrovel:butcher#-", 1);
        n.larder.herd = herd;
        NestBank bank = new NestBank();
        if (helper) ConvertTestKit.converted(test, n, bank, VillagerProfession.f_35593_, 700);
        // The recorded hunt cap is reset to -1 before the day, so a day that holds no hunt leaves
        // -1 for the caller.
        NestLarder.testHuntMax = -1;
        NestLarder.daily(n, bank, 701, SimEnv.of(test.m_177100_()), LarderSettings.get());
        return NestLarder.testHuntMax;
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s191_trade_butcher", m_177042_ = 100)
    public static void butcherHelperHuntsMore(GameTestHelper test) {
        setup(test);
        ZenroVelTests.whenLoaded(test, () -> {
            FarmTestKit.on();
            ConvertTestKit.on191();
            // With a herd of 5 the expected cap is the configured paper hunt, but no more than 5.
            int base = Math.min(LarderSettings.get().paperHunt(), 5);
            int plain = huntCap(test, 9445, true, false, 5);    // a Butcher, no helper
            int helped = huntCap(test, 9446, true, true, 5);    // a Butcher and a helper
            int noHerd = huntCap(test, 9447, true, true, 0);    // no herd
            int noButcher = huntCap(test, 9448, false, true, 5); // a helper and no Butcher
            // A Butcher alone must reach the base cap and one helper must add one, so a base of 3
            // means 3 and 4.
            test.m_246336_(base > 0 && plain == base && helped == base + 1,
                    "The paper hunt's cap: " + plain + " alone, " + helped
                            + " with a helper (base " + base + ")");
            // No herd must give a cap of 0, while no Butcher must leave -1, meaning no hunt was
            // run at all.
            test.m_246336_(noHerd == 0 && noButcher == -1,
                    "No herd: " + noHerd + "; no Butcher: " + noButcher
                            + " (-1: no hunt)");
            test.m_177412_();
        });
    }

    /** A data nest with or without a finished study and a scribe hand. */
    private static Nest scribeNest(GameTestHelper test, int id, boolean study,
                                   boolean scribe, NestBank bank) {
        Nest n = ForgeTestKit.dataNest(id, 3, 9000000, 700);
        if (study) {
            // The finished study is a record shifted by id * 64 and 10 blocks down from
            // FAR_ORIGIN.
            Extra e = new Extra("study", Extra.KINDS.indexOf("study"),
                    new long[]{NestTestKit.FAR_ORIGIN.m_7918_(id * 64, -10, 0).m_121878_()});
            e.state = 2;
            NestExtras.add(n, e);
        }
        if (scribe) ConvertTestKit.converted(test, n, bank, VillagerProfession.f_35594_, 700);
        return n;
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s191_trade_scribe", m_177042_ = 100)
    public static void scribeHelpsTheChronicleAndPapers(GameTestHelper test) {
        setup(test);
        ZenroVelTests.whenLoaded(test, () -> {
            FarmTestKit.on();
            ConvertTestKit.on191();
            SZConfig.testChronicle = true;
            SZConfig.testGramotey = true;
            SZConfig.testHq = true;
            // The chronicle: a scribe with a study keeps one event more
            int[] kept = new int[3];
            for (int k = 0; k < 3; k++) {
                // The arguments give, by k: 0, a study and a scribe; 1, a study and no scribe; 2,
                // a scribe and no study.
                Nest n = scribeNest(test, 9450 + k, k != 2, k != 1, new NestBank());
                for (int i = 0; i < 8; i++) {
                    // Eight events are noted on day 701; how many of them the day keeps is what
                    // the check measures.
                    Chronicle.note(n, 701, "forged", i + 1, 0, "");
                }
                kept[k] = n.chronicle.today.size();
            }
            // Only the scribe with a study raises what is kept, from 6 to 7.
            test.m_246336_(kept[0] == 7 && kept[1] == 6 && kept[2] == 6,
                    "Events kept with a scribe, with none, with a scribe and no study: "
                            + kept[0] + ", " + kept[1] + ", " + kept[2]);
            // The HQ: with the Gramotey home, the papers are written
            // only with a scribe.
            long[] wrote = new long[2];
            for (int k = 0; k < 2; k++) {
                NestBank bank = new NestBank();
                // Both HQ nests have no study; only k = 1 gets a scribe hand.
                Nest n = scribeNest(test, 9453 + k, false, k == 1, bank);
                n.virtual.addTo("zenrovel:gramotey#-", 1);
                Extra hq = FarmSurveyor.hqRecord(new StudySurveyor.Candidate(
                        NestTestKit.FAR_ORIGIN.m_7918_((9453 + k) * 64, -20, 0),
                        Direction.SOUTH, -1), 0);
                hq.state = 2;
                NestExtras.add(n, hq);
                // The room is marked Due before HqDuty's day, so writing the papers is expected
                // that day.
                hq.room.m_128379_("Due", true);
                HqDuty.daily(n, bank, 702);
                // A room with no Wrote key is stored as -1, so the check can tell not written from
                // written on some day.
                wrote[k] = hq.room.m_128441_("Wrote") ? hq.room.m_128454_("Wrote") : -1;
            }
            test.m_246336_(wrote[0] == -1 && wrote[1] == 702,
                    "The HQ's papers with the Gramotey home: written " + wrote[0]
                            + " with no scribe, " + wrote[1] + " with one (day 702)");
            test.m_177412_();
        });
    }

    /**
     * A trade's slots are capped: a convert past the cap stays an
     * ordinary forager, and when a hand dies his slot is freed and
     * the waiting smith takes it the next dawn.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s191_slots", m_177042_ = 100)
    public static void tradeSlotsAreCappedAndRefilled(GameTestHelper test) {
        setup(test);
        ZenroVelTests.whenLoaded(test, () -> {
            ServerLevel level = test.m_177100_();
            ConvertTestKit.on191();
            Nest n = VillageTestKit.nest(test, 0, 0, 5);
            NestBank bank = NestManager.bank(level, n);
            n.virtual.addTo("zenrovel:jailer#-", 1);
            // The current chronicle day, used both as the captives' due day and as the dawn when
            // they turn.
            long d = Chronicle.day(level);
            // Three smiths, one dawn: two slots.
            for (VillagerProfession p : new VillagerProfession[]{
                    VillagerProfession.f_35586_, VillagerProfession.f_35599_,
                    VillagerProfession.f_35592_}) {
                Captive c = ConvertTestKit.captive(test, n, p, 1, 0);
                c.due = d;
                bank.captives.add(c);
            }
            // All three smiths are due on this same dawn, so they compete for the trade's slots in
            // one pass.
            Conversion.nightly(n, bank, d, level.m_46467_(), 9);
            // Converts are picked from the sleepers by the zombie_villager id in their NBT.
            List<NestBank.Sleeper> converts = bank.sleepers.stream()
                    .filter(s -> "minecraft:zombie_villager".equals(s.nbt.m_128461_("id"))).toList();
            List<NestBank.Sleeper> hands = converts.stream().filter(s -> s.job == Job.TRADE).toList();
            List<NestBank.Sleeper> plain = converts.stream().filter(s -> s.job == Job.FORAGER).toList();
            // The test pins the smith cap at two: three converts must give two TRADE hands and one
            // forager.
            test.m_246336_(converts.size() == 3 && hands.size() == 2 && plain.size() == 1
                            && Hands.count(n, Trade.SMITH) == 2,
                    "Three smiths: " + converts.size() + " converts, "
                            + hands.size() + " hands, " + plain.size() + " ordinary");
            // One hand dies in the world.
            NestBank.Sleeper dead = hands.get(0);
            NestBank.Sleeper third = plain.get(0);
            // The first hand's entity is rebuilt from his sleeper NBT.
            Entity body = EntityType.m_20642_(dead.nbt, level).orElse(null);
            test.m_246336_(body instanceof ZombieVillager, "The hand could not come out");
            BlockPos at = test.m_177449_(new BlockPos(3, 2, 3));
            body.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0, 0);
            // His sleeper record is removed before the body is spawned, so he is never both asleep
            // in the bank and live in the level.
            bank.sleepers.remove(dead);
            level.m_7967_(body);
            // Float.MAX_VALUE damage kills him in one hit, whatever his health or armour.
            body.m_6469_(level.m_269111_().m_287172_(), Float.MAX_VALUE);
            // His slot must be freed as soon as he dies, not at the next dawn: the smith count
            // must drop to 1.
            test.m_246336_(!body.m_6084_() && Hands.of(n, dead.uuid) == null
                            && Hands.count(n, Trade.SMITH) == 1,
                    "The dead hand's slot is not free: " + n.village.hands);
            // Next dawn the third smith takes the free slot.
            Hands.daily(n, bank, d + 1);
            test.m_246336_(third.job == Job.TRADE
                            && Hands.of(n, third.uuid) == Trade.SMITH
                            && Hands.count(n, Trade.SMITH) == 2,
                    "The third smith did not take the slot: " + third.job
                            + ", " + n.village.hands);
            // His saved link must change to TRADE too, or he would wake with the old job.
            NestLink link = NestLink.read(third.nbt.m_128469_("ForgeData")
                    .m_128469_("zenrovel_nest"));
            test.m_246336_(link.job == Job.TRADE, "His saved link says " + link.job);
            test.m_177412_();
        });
    }

    /**
     * A hand is not a fighter: he goes on no base raid and no village
     * raid, and the Rack never gives him a weapon.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s191_no_raid", m_177042_ = 100)
    public static void handsNeverRaidOrTakeWeapons(GameTestHelper test) {
        setup(test);
        ZenroVelTests.whenLoaded(test, () -> {
            ServerLevel level = test.m_177100_();
            FarmTestKit.on();
            ConvertTestKit.on191();
            Nest n = VillageTestKit.nest(test, 0, 0, 0);
            NestBank bank = NestManager.bank(level, n);
            long d = Chronicle.day(level);
            NestBank.Sleeper smith = ConvertTestKit.converted(test, n, bank, VillagerProfession.f_35586_, d);
            NestBank.Sleeper cleric = ConvertTestKit.converted(test, n, bank, VillagerProfession.f_35589_, d);
            test.m_246336_(smith.job == Job.TRADE && cleric.job == Job.TRADE,
                    "Not hands: " + smith.job + ", " + cleric.job);
            // A base raid musters the ordinary sleepers and no hand
            Raid r = FarmTestKit.muster(test, n);
            test.m_246336_(r.members.stream().noneMatch(
                            m -> m.uuid().equals(smith.uuid) || m.uuid().equals(cleric.uuid))
                            && smith.raid == 0 && cleric.raid == 0
                            && smith.job == Job.TRADE && cleric.job == Job.TRADE,
                    "A hand went on the base raid");
            // The village raid's party takes plain residents, no hand.
            Nest m = ConvertTestKit.nest(9460, 0, false);
            NestBank mb = new NestBank();
            NestBank.Sleeper a = ConvertTestKit.converted(test, m, mb, VillagerProfession.f_35590_, d);
            NestBank.Sleeper b = ConvertTestKit.converted(test, m, mb, VillagerProfession.f_35587_, d);
            for (int i = 0; i < 2; i++) {
                mb.sleepers.add(ForgeTestKit.sleeper(test, m, EntityType.f_20501_,
                        Job.FORAGER, null));
            }
            VillageRegistry.Village v = VillageTestKit.village(test,
                    VillageTestKit.bell(test, 12, 4), 4, 2, 0, 16);
            // The party must not be empty, which shows the plain foragers are picked while the two
            // hands are left out.
            List<RaidPlanner.Pick> picks = VillageRaids.party(level, m, mb, v, level.m_46467_());
            test.m_246336_(!picks.isEmpty() && picks.stream().noneMatch(
                            p -> a.uuid.equals(p.who().uuid()) || b.uuid.equals(p.who().uuid())),
                    "The village raid's party: " + picks.size() + " picks, a hand among them");
            // The Rack: the hand takes the chest piece and leaves the
            // weapon on the rack.
            Nest f = ForgeTestKit.dataNest(9461, 3, 9000000, 400);
            f.virtual.clear();
            NestBank fb = new NestBank();
            NestBank.Sleeper hand = ConvertTestKit.converted(test, f, fb, VillagerProfession.f_35598_, 400);
            // Two items go on the rack. After the forge day the hand must hold nothing in his main
            // hand, wear the second item as his chest piece, and leave the first on the rack.
            fb.forge.rack.add(new ItemStack(Items.f_42383_));
            fb.forge.rack.add(new ItemStack(Items.f_42469_));
            NestForge.daily(f, fb, 401, ConvertTestKit.env(test, fb), ForgeSettings.get());
            test.m_246336_(SleeperGear.get(hand.nbt, EquipmentSlot.MAINHAND).m_41619_()
                            && SleeperGear.get(hand.nbt, EquipmentSlot.CHEST).m_150930_(Items.f_42469_)
                            && fb.forge.rack.size() == 1
                            && fb.forge.rack.get(0).m_150930_(Items.f_42383_)
                            && hand.job == Job.TRADE,
                    "The Rack's hand-out to a hand: hand "
                            + SleeperGear.get(hand.nbt, EquipmentSlot.MAINHAND)
                            + ", chest " + SleeperGear.get(hand.nbt, EquipmentSlot.CHEST)
                            + ", rack " + fb.forge.rack);
            test.m_177412_();
        });
    }

    /**
     * A cured convert leaves the nest for good and goes home: his slot
     * is free, his offers come back, the chronicle says "cured", and
     * he walks to his bell.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s191_cure", m_177042_ = 200)
    public static void curedConvertGoesHome(GameTestHelper test) {
        setup(test);
        ZenroVelTests.whenLoaded(test, () -> {
            ServerLevel level = test.m_177100_();
            ConvertTestKit.on191();
            SZConfig.testChronicle = true;
            HqTestKit.tickAround(test, 16);
            Nest n = VillageTestKit.nest(test, 0, 0, 0);
            NestBank bank = NestManager.bank(level, n);
            BlockPos bell = VillageTestKit.bell(test, 12, 4);
            VillageTestKit.village(test, bell, 4, 2, 0, 16);
            RaidTestKit.ear(test, 8, 14, false);
            long d = Chronicle.day(level);
            // The convert is made directly from a captive bound to the bell, then banked and
            // enlisted by hand, without a night.
            NestBank.Sleeper s = Conversion.toResident(n,
                    VillageTestKit.captive(test, n, VillagerProfession.f_35589_, 0, bell), d, level.m_46467_());
            test.m_246336_(s != null, "No convert");
            bank.sleepers.add(s);
            Hands.enlist(n, s, d);
            test.m_246336_(Hands.of(n, s.uuid) == Trade.CLERIC, "The cleric is no hand");
            // The offers he carries as a convert
            int offers = s.nbt.m_128469_("Offers").m_128437_("Recipes", 10).size();
            Object found = EntityType.m_20642_(s.nbt, level).orElse(null);
            ZombieVillager z = found instanceof ZombieVillager zv ? zv : null;
            test.m_246336_(z != null, "The convert could not come out");
            // He leaves the bank before his entity is spawned, as with the dead hand in the slots
            // test.
            bank.sleepers.remove(s);
            BlockPos at = test.m_177449_(new BlockPos(2, 2, 14));
            z.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0, 0);
            level.m_7967_(z);
            // Cure him: a conversion time about to run out
            CompoundTag cure = new CompoundTag();
            z.m_7380_(cure);
            cure.m_128405_("ConversionTime", 3);
            z.m_7378_(cure);
            // His UUID is kept so the nest checks can look for the convert's own id after the
            // cure.
            UUID was = z.m_20148_();
            test.m_177361_(() -> {
                test.m_246336_(Hands.testCured == 1, "Not cured yet");
                // Clerics are searched within 8 blocks of where he was spawned; exactly one must
                // be found.
                List<Villager> vs = level.m_6443_(Villager.class, new AABB(at).m_82400_(8),
                        x -> x.m_7141_().m_35571_() == VillagerProfession.f_35589_);
                test.m_246336_(vs.size() == 1, "Not one cured cleric: " + vs.size());
                Villager v = vs.get(0);
                // The cured villager must not be marked as a captive and must have the same number
                // of offers as the convert, and more than zero.
                test.m_246336_(!Captives.isCaptive(v)
                                && v.m_6616_().size() == offers && offers > 0,
                        "The cured one is marked or lost his offers");
                // He walks home to the bell
                test.m_246336_(Freed.walking(v.m_20148_())
                                && Freed.homeOf(v.m_20148_()) == bell.m_121878_(),
                        "He is not on his way to his bell");
                // The nest keeps no trace of him
                test.m_246336_(Hands.of(n, was) == null && n.village.hands.isEmpty()
                                && n.live.stream().noneMatch(e -> e.uuid.equals(was)),
                        "The cured one is still the nest's: " + n.village.hands);
                test.m_246336_(n.chronicle.today.stream()
                                .anyMatch(e -> "cured".equals(e.code())),
                        "No cured line: " + n.chronicle.today);
                HqTestKit.untick(level);
            });
        });
    }

    /**
     * With trades off a convert is an ordinary forager; turned on, the
     * trades give him the free slot, and off again take it back.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s191_trades_off", m_177042_ = 100)
    public static void tradesOffMakesOrdinaryConverts(GameTestHelper test) {
        setup(test);
        ZenroVelTests.whenLoaded(test, () -> {
            ConvertTestKit.on191();
            SZConfig.testTrades = false;
            Nest n = ConvertTestKit.nest(9470, 10, true);
            NestBank bank = new NestBank();
            SimEnv env = ConvertTestKit.env(test, bank);
            Captive c = ConvertTestKit.captive(test, n, VillagerProfession.f_35589_, 1, 0);
            c.due = 401;
            bank.captives.add(c);
            ConvertTestKit.night(n, env, 1);
            NestBank.Sleeper s = ConvertTestKit.convert(bank);
            // With trades off the cleric is a forager and not on the roster, yet his mark still
            // reads cleric, so the trade can be given back to him later.
            test.m_246336_(s != null && s.job == Job.FORAGER
                            && n.village.hands.isEmpty()
                            && Hands.count(n, Trade.CLERIC) == 0
                            && "cleric".equals(ConvertTestKit.markedTrade(s)),
                    "With trades off the cleric is no ordinary convert");
            // Back on, the Trades offer him the free slot
            SZConfig.testTrades = null;
            // The hands pass on day 402 must give him the free cleric slot.
            Hands.daily(n, bank, 402);
            test.m_246336_(s.job == Job.TRADE && Hands.count(n, Trade.CLERIC) == 1,
                    "Trades on: he did not take the free slot");
            // And off again, he loses the slot
            SZConfig.testTrades = false;
            // With trades off again, the day 403 pass must take the slot back and make him a
            // forager.
            Hands.daily(n, bank, 403);
            test.m_246336_(s.job == Job.FORAGER
                            && n.village.hands.isEmpty()
                            && Hands.count(n, Trade.CLERIC) == 0,
                    "Trades off again: " + s.job + ", " + n.village.hands);
            test.m_177412_();
        });
    }

    // === Hands at work, live ===

    @Nullable
    private static ZombieVillager live(GameTestHelper test, UUID uuid) {
        // Returns the entity with that UUID only when it is a ZombieVillager that is still alive;
        // otherwise it returns null.
        return test.m_177100_().m_8791_(uuid) instanceof ZombieVillager z && z.m_6084_() ? z : null;
    }

    private static double flat(Entity e, BlockPos to) {
        // Distance on the horizontal plane from the entity to the centre of the block, with height
        // left out. For example, an entity at x 5.5, z 3.5 is sqrt(9 + 9) ≈ 4.24 from block (2, y,
        // 0).
        double dx = e.m_20185_() - (to.m_123341_() + 0.5);
        double dz = e.m_20189_() - (to.m_123343_() + 0.5);
        return Math.sqrt(dx * dx + dz * dz);
    }

    @Nullable
    private static ZombieMind.Activity task(Mob mob) {
        // Returns null when the mob has no ZombieMind, so the caller's comparison against GARDENER
        // still works.
        ZombieMind mind = ZombieMind.get(mob);
        return mind != null ? mind.task : null;
    }

    /**
     * The apprentice comes out to the anvil, swings there while the
     * smith works, and stays by it.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s191_live_forge", m_177042_ = 900)
    public static void apprenticeWorksAtTheForge(GameTestHelper test) {
        setup(test);
        // The forge switch is set before the nest is loaded, not inside the callback as most
        // switches here are.
        SZConfig.testForge = true;
        ZenroVelTests.whenLoaded(test, () -> {
            ServerLevel level = test.m_177100_();
            ConvertTestKit.on191();
            Nest n = ForgeTestKit.forgeNest(test, NestTemp.HOT);
            ForgeTestKit.setUp(test, n);
            // Time 6000, by day, so the Blacksmith and the hand go out to work.
            NestTestKit.time(test, 6000);
            ForgeTestKit.smithAsleep(test, n);
            NestBank.Sleeper s = ConvertTestKit.handAsleep(test, n, VillagerProfession.f_35586_);
            BlockPos anvil = NestForge.anvil(NestManager.layout(n));
            test.m_246336_(anvil != null, "No anvil");
            long start = level.m_46467_();
            // The steps run in order: wait until he is by the anvil, check how long that took and
            // zero the smith swing counter, wait for at least two swings, then check he is still
            // by the anvil.
            test.m_177425_()
                    .m_177552_(() -> {
                        ZombieVillager z = live(test, s.uuid);
                        NestLink link = ConvertTestKit.link(z);
                        // By the anvil means a link with the TRADE job and phase, within 3 blocks
                        // on the flat, and within 1.5 blocks of the anvil's height.
                        test.m_246336_(z != null && link != null && link.job == Job.TRADE
                                        && link.phase == NestLink.Phase.TRADE
                                        &&
                                        flat(z, anvil) <= 3.0 && Math.abs(z.m_20186_() - anvil.m_123342_()) < 1.5,
                                "The apprentice is not by the anvil"
                                        + ConvertTestKit.about(z) + HandWork.about(n, NestManager.bank(level, n)));
                    })
                    .m_177562_(() -> {
                        // He must reach the anvil within 300 ticks of the start.
                        test.m_246336_(level.m_46467_() - start <= 300,
                                "It took " + (level.m_46467_() - start) + " ticks to come to the anvil");
                        HandWork.testSwings[Trade.SMITH.ordinal()] = 0;
                    })
                    .m_177552_(() ->
                            test.m_246336_(HandWork.testSwings[Trade.SMITH.ordinal()] >= 2,
                            "Only " + HandWork.testSwings[Trade.SMITH.ordinal()] + " swings (the smith struck "
                                    + (level.m_46467_() - n.smithAt) + " ticks ago)"
                                    + ConvertTestKit.about(live(test, s.uuid))))
                    .m_177562_(() -> {
                        ZombieVillager z = live(test, s.uuid);
                        test.m_246336_(z != null && flat(z, anvil) <= 3.0,
                                "He left the anvil" + ConvertTestKit.about(z));
                    })
                    .m_177543_();
        });
    }

    /**
     * The farmer hand tends the garden at night ahead of a plain
     * forager, and by day he works the mushroom beds while the plain
     * forager does not garden.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s191_live_garden", m_177042_ = 1600)
    public static void farmerTendsTheGardenAtNight(GameTestHelper test) {
        setup(test);
        HarvestTestKit.gardenOn();
        ZenroVelTests.whenLoaded(test, () -> {
            ServerLevel level = test.m_177100_();
            ConvertTestKit.on191();
            NestTestKit.time(test, 6000);
            CrowTestKit.Sky sky = HarvestTestKit.gardenSky(test);
            Nest n = HarvestTestKit.gardenNest(test, sky, NestTemp.WARM, false);
            BlockPos mid = HarvestTestKit.mid(sky);
            // Time 14000, by night, for the garden part; the plant call passes the 0b11111 << 9
            // mask.
            NestTestKit.time(test, 14000);
            HarvestTestKit.plant(test, n, mid, 0b11111 << 9);
            ServerPlayer far = CrowTestKit.player(test, sky.stand(20.5, 3, 20.5), false);
            // A player in creative mode stands at (20.5, 3, 20.5) in the sky frame during the
            // test.
            far.m_143403_(GameType.CREATIVE);
            // Both residents are placed before the steps begin: a plain zombie at (4, 4) and a
            // farmer hand at (4.5, 3, 12.5).
            Zombie plain = HarvestTestKit.resident(test, sky, n, 4, 4);
            ZombieVillager farmer = ConvertTestKit.handAt(test, n, VillagerProfession.f_35590_, sky.stand(4.5, 3, 12.5));
            // Two beds for a stand-in mushroom farm
            List<BlockPos> beds = List.of(sky.at(6, 2, 5), sky.at(7, 2, 5));
            test.m_177425_()
                    .m_177552_(() ->
                            test.m_246336_(Garden.tender(n, level.m_46467_()) != null,
                                    "Nobody tends the garden" + ConvertTestKit.about(farmer)))
                    .m_177562_(() -> { // The farmer hand tends it, not the plain forager
                        // The garden's tender must be the farmer hand's UUID, not the plain
                        // forager's.
                        test.m_246336_(farmer.m_20148_().equals(Garden.tender(n, level.m_46467_())),
                                "The plain forager took the garden before the farmer hand"
                                        + ConvertTestKit.about(farmer));
                        for (BlockPos bed : beds) {
                            level.m_7731_(bed, Blocks.f_50195_.m_49966_(), 3);
                        }
                        // A mushroom farm record is built over the two beds just placed, finished
                        // and given a fill entry for each bed, so MushroomFarm.room must return
                        // it.
                        Extra farm = new Extra("mushroom", Extra.KINDS.indexOf("mushroom"),
                                new long[]{beds.get(0).m_121878_(), beds.get(1).m_121878_()});
                        farm.face = Direction.EAST;
                        farm.state = 2;
                        farm.built = 1;
                        farm.placed = 0b1_0000_0000_0000_0000_0000;
                        for (BlockPos bed : beds) {
                            farm.fill.add(new Extra.Fill(bed.m_121878_(), Blocks.f_50195_.m_49966_()));
                        }
                        test.m_246336_(NestExtras.add(n, farm) && MushroomFarm.room(n) == farm,
                                "No stand-in mushroom farm");
                        // Time goes back to 6000, by day, and the farmer swing counter is zeroed
                        // before the day part is checked.
                        NestTestKit.time(test, 6000);
                        HandWork.testSwings[Trade.FARMER.ordinal()] = 0;
                    })
                    .m_177552_(() -> {
                        NestLink link = ConvertTestKit.link(farmer);
                        // By a bed means within 2 blocks on the flat and standing about one block
                        // above the bed's own height.
                        boolean byBed = beds.stream().anyMatch(
                                b -> flat(farmer, b) <= 2.0
                                        && Math.abs(farmer.m_20186_() - (b.m_123342_() + 1)) < 1.0);
                        test.m_246336_(farmer.m_6084_() && link != null && link.phase == NestLink.Phase.TRADE
                                        && byBed
                                        && HandWork.testSwings[Trade.FARMER.ordinal()] >= 1,
                                "Not at the mushroom beds by day" + ConvertTestKit.about(farmer));
                    })
                    .m_177562_(() -> {
                        // By day the plain forager's task must not be GARDENER.
                        test.m_246336_(task(plain) != ZombieMind.Activity.GARDENER,
                                "The plain forager gardens by day");
                        // Clear the beds
                        for (BlockPos bed : beds) {
                            // The beds are replaced again at the end of the test.
                            level.m_7731_(bed, Blocks.f_50440_.m_49966_(), 3);
                        }
                    })
                    .m_177543_();
        });
    }

    /**
     * A wounded resident lies on a cot in the infirmary and is not
     * healed while no cleric is there; a cleric hand comes to the cots
     * and heals him.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s191_live_cleric", m_177042_ = 1600)
    public static void clericHealsAPatient(GameTestHelper test) {
        setup(test);
        FarmTestKit.infirmaryOn();
        ZenroVelTests.whenLoaded(test, () -> {
            ServerLevel level = test.m_177100_();
            ConvertTestKit.on191();
            Nest n = FarmTestKit.miniWithRoom(test, "infirmary", 3);
            Extra e = FarmTestKit.dug(test, n, "infirmary");
            FarmTestKit.guardsAsleep(test, n);
            FarmTestKit.closeNiches(test);
            NestManager.bank(level, n).larder.clear();
            // Time 18000, at night; a watcher is moved to the given spot, and a resident wounded
            // to health 8 is placed.
            NestTestKit.time(test, 18000);
            SecretTestKit.moveTo(NestTestKit.watcher(test, 1, 3), SecretTestKit.rmini(test, 2, 0, 3));
            Zombie hurt = FarmTestKit.wounded(test, n, 8);
            ZombieVillager[] cleric = new ZombieVillager[1];
            float[] before = new float[1];
            long[] start = new long[1];
            // The steps run in order: wait until he lies on a cot, check 40 ticks later that he is
            // still at 8, add the cleric hand, wait until he has gained at least 2 health and a
            // heal is counted, then check the timing and the cleric's place.
            test.m_177425_()
                    .m_177552_(() -> // He lies down on a cot
                            test.m_246336_(Infirmary.isLying(hurt), "Not on a cot yet: at " + hurt.m_20183_()))
                    .m_177559_(40, () -> // With no cleric he is not healed
                            test.m_246336_(hurt.m_21223_() == 8, "Healed with no cleric: " + hurt.m_21223_()))
                    .m_177562_(() -> {
                        // His health is kept when the cleric arrives, so the heal is measured from
                        // that moment.
                        before[0] = hurt.m_21223_();
                        cleric[0] = ConvertTestKit.handAt(test, n, VillagerProfession.f_35589_,
                                Vec3.m_82539_(FarmTestKit.front(test)));
                        start[0] = level.m_46467_();
                    })
                    .m_177552_(() -> test.m_246336_(
                            hurt.m_21223_() >= before[0] + 2F && HandWork.testHeals >= 1,
                            "Not healed: health " + hurt.m_21223_()
                                    + ", lying " + Infirmary.isLying(hurt) + ConvertTestKit.about(cleric[0])))
                    .m_177562_(() -> {
                        // The heal must come within 400 ticks of the cleric's arrival.
                        test.m_246336_(level.m_46467_() - start[0] <= 400,
                                "Healed after " + (level.m_46467_() - start[0]) + " ticks");
                        // The cleric must be within 6 blocks of the patient and inside the
                        // infirmary room.
                        test.m_246336_(cleric[0].m_20270_(hurt) <= 6 && Infirmary.inRoom(e, cleric[0].m_20183_()),
                                "The cleric is not by the cots" + ConvertTestKit.about(cleric[0]));
                    })
                    .m_177543_();
        });
    }

    /** The scribe hand goes to the HQ table and writes the day's papers. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s191_live_scribe", m_177042_ = 900)
    public static void scribeWritesTheHqPapers(GameTestHelper test) {
        setup(test);
        ZenroVelTests.whenLoaded(test, HqTestKit.HQ_COLUMNS, () -> {
            ServerLevel level = test.m_177100_();
            Nest n = HqTestKit.hqMini(test);
            ConvertTestKit.on191();
            Extra e = HqTestKit.withHq(test, n);
            FarmTestKit.closeNiches(test);
            // The HQ is marked due before the scribe hand is placed.
            Hq.setDue(level, n);
            ZombieVillager scribe = ConvertTestKit.handAt(test, n, VillagerProfession.f_35594_,
                    Vec3.m_82539_(FarmTestKit.front(test)));
            long start = level.m_46467_();
            test.m_177361_(() -> {
                // Written means no longer due, the room's written day equal to today, and exactly
                // one write counted.
                test.m_246336_(!Hq.due(n) && Hq.wrote(e) == Chronicle.day(level) && HandWork.testWrote == 1,
                        "The papers were not written: due " + Hq.due(n)
                                + ConvertTestKit.about(scribe));
                test.m_246336_(level.m_46467_() - start <= 400,
                        "Written after " + (level.m_46467_() - start) + " ticks");
                // The scribe must stand within 1 block on the flat of the HQ frame's (0, 0, 1).
                test.m_246336_(flat(scribe, Hq.frame(e).toWorld(0, 0, 1)) <= 1.0,
                        "Not at the HQ" + ConvertTestKit.about(scribe));
            });
        });
    }

    /**
     * The butcher's helper works by the chopping block beside the
     * Butcher, without taking the Butcher's place.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s191_live_butcher", m_177042_ = 1400)
    public static void butcherHelperAtTheBlock(GameTestHelper test) {
        setup(test);
        ZenroVelTests.whenLoaded(test, () -> {
            Nest n = HqTestKit.slaughterNest(test);
            ConvertTestKit.on191();
            NestTestKit.time(test, 6000);
            SecretTestKit.moveTo(NestTestKit.watcher(test, 1, 3), SecretTestKit.rmini(test, 2, 0, 3));
            HqTestKit.butcherAsleep(test, n);
            // The chopping block is spot 7 of the slaughterhouse's larder room.
            BlockPos block = Slaughterhouse.larderRoom(n).spot(7);
            ZombieVillager helper = ConvertTestKit.handAt(test, n, VillagerProfession.f_35587_,
                    Vec3.m_82539_(FarmTestKit.front(test)));
            test.m_177425_()
                    .m_177552_(() -> {
                        NestLink link = ConvertTestKit.link(helper);
                        // He must be alive and in the TRADE phase, within 3 blocks of the block on
                        // the flat.
                        test.m_246336_(helper.m_6084_() && link != null && link.phase == NestLink.Phase.TRADE
                                        && flat(helper, block) <= 3.0,
                                "The helper is not by the block" + ConvertTestKit.about(helper));
                    })
                    .m_177552_(() -> test.m_246336_(HandWork.testSwings[Trade.BUTCHER.ordinal()] >= 1,
                            "The helper never swung (the Butcher"
                                    + HqTestKit.about(HqTestKit.butcherOut(test, n)) + ")"
                                    + ConvertTestKit.about(helper)))
                    .m_177562_(() ->
                            test.m_246336_(!helper.m_20183_().equals(HqTestKit.chopSpot(n)),
                                    "The helper took the Butcher's place" + ConvertTestKit.about(helper)))
                    .m_177543_();
        });
    }

    /**
     * When the nest turns COLD a hand out at his trade goes back to
     * sleep as a TRADE sleeper with his mark and slot, and is not woken
     * while it stays COLD.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s191_cold", m_177042_ = 900)
    public static void handsGoToPaperWhenCold(GameTestHelper test) {
        setup(test);
        SZConfig.testForge = true;
        ZenroVelTests.whenLoaded(test, () -> {
            ServerLevel level = test.m_177100_();
            ConvertTestKit.on191();
            Nest n = ForgeTestKit.forgeNest(test, NestTemp.HOT);
            ForgeTestKit.setUp(test, n);
            NestTestKit.time(test, 6000);
            NestBank bank = NestManager.bank(level, n);
            // The hand is a smith, so his mark and slot can be checked after he goes back to
            // sleep.
            NestBank.Sleeper s = ConvertTestKit.handAsleep(test, n, VillagerProfession.f_35599_);
            // The steps run in order: wait until he is out at his trade, force COLD, wait until no
            // hand is live, check the sleeper, then check again after 100 ticks.
            test.m_177425_()
                    .m_177552_(() -> { // He is out at his trade
                        NestLink link = ConvertTestKit.link(live(test, s.uuid));
                        test.m_246336_(link != null && link.phase == NestLink.Phase.TRADE,
                                "The hand is not out at his trade"
                                        + HandWork.about(n, bank));
                    })
                    .m_177562_(() ->
                            NestTestKit.forceTemp(n, NestTemp.COLD))
                    .m_177552_(() -> { // No hand stays live
                        // Both checks must hold: his entity is gone, and no live entry in the nest
                        // has the TRADE job.
                        test.m_246336_(live(test, s.uuid) == null
                                        && n.live.stream().noneMatch(l -> l.job == Job.TRADE),
                                "A hand is still live with the nest COLD"
                                        + ConvertTestKit.about(live(test, s.uuid))
                                        + HandWork.about(n, bank));
                    })
                    .m_177562_(() -> { // He is a TRADE sleeper again, once
                        // He must come back as a TRADE sleeper with his smith mark, and the roster
                        // must still list him as a smith.
                        NestBank.Sleeper back = bank.sleepers.stream()
                                .filter(x -> x.uuid.equals(s.uuid)).findFirst().orElse(null);
                        test.m_246336_(back != null && back.job == Job.TRADE
                                        && "smith".equals(ConvertTestKit.markedTrade(back))
                                        && Hands.of(n, s.uuid) == Trade.SMITH, // The slot waits for him
                                "Not a TRADE sleeper with his mark: "
                                        + (back != null ? back.job + " " + ConvertTestKit.markedTrade(back) : "none")
                                        + HandWork.about(n, bank));
                        // Exactly one sleeper may carry his UUID and no entity with it may remain,
                        // so going to sleep cannot double him.
                        test.m_246336_(bank.sleepers.stream()
                                        .filter(x -> x.uuid.equals(s.uuid)).count() == 1
                                        && level.m_8791_(s.uuid) == null,
                                "Doubled");
                    })
                    .m_177559_(100, () -> // He does not walk out while it is COLD
                            test.m_246336_(live(test, s.uuid) == null, "Woken while COLD"))
                    .m_177543_();
        });
    }
}
