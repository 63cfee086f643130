package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.WaterCarrierZombie;
import com.zenrovel.entity.WaterRules;
import com.zenrovel.event.BloodMoonData;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestMemory;
import com.zenrovel.nest.NestSim;
import com.zenrovel.nest.NestState;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.SimEnv;
import com.zenrovel.nest.raid.Lesson;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidPlanner;
import com.zenrovel.nest.raid.RaidRole;
import com.zenrovel.nest.raid.RaidRules;
import com.zenrovel.nest.raid.RaidStage;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class WaterTests {

    /**
     * The moon zone splits a lava moat between P's house and an absent player's house. A fireproof
     * carrier from P's wave must quench only P's half within 600 ticks.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_moon_zone", m_177042_ = 700)
    public static void moonCarrierStaysOutOfAbsentHouses(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            SZConfig.testRaidHouseExtent = 1;
            ServerPlayer p = RaidTestKit.owner(h, 2, 7);
            UUID id = p.m_20148_();
            RaidTestKit.absent(h, 13, 7);
            WaterTestKit.moat(h, 6, 8);
            for (int z = 1; z <= 14; z++) {
                // The zone boundary must fall between x 7 and x 8 on every row z 1..14. The later
                // checks treat x 8 as B's side.
                h.m_246336_(WaterRules.zoneAllows(level, at(h, 7, 1, z)) && !WaterRules.zoneAllows(level, at(h, 8, 1, z)),
                        "The zone does not split the moat at x 8 (z " + z + ")");
            }
            BloodMoonData data = BloodMoonData.get(level);
            BlockPos home = at(h, 2, 2, 7);
            // The lava base is stored three days back. Line 83 expects that same single spot
            // re-dated to today, not a second spot added.
            data.rememberLava(id, home.m_123341_(), home.m_123343_(), today(h) - 3, 0);
            WaterCarrierZombie carrier = ofWave(data, WaterTestKit.fireproof(h, 12, 7), id, 2);

            long from = h.m_177436_();
            // Held in an array so the tick lambda can change it. Once set, later ticks return at
            // once and the test is not succeeded twice.
            boolean[] done = {false};
            h.m_177423_(() -> {
                if (done[0]) return;
                // B's side is the single column x 8, z 1..14, so all 14 cells must still be lava
                // on every tick, not only at the end.
                if (lavaIn(h, 8, 8, 1, 1, 1, 14) != 14) {
                    StringBuilder changed = new StringBuilder();
                    for (int z = 1; z <= 14; z++)
                        if (!WaterTestKit.isLava(h, at(h, 8, 1, z)))
                            changed.append(" 8,").append(z).append(' ').append(block(h, at(h, 8, 1, z)));
                    throw new GameTestAssertException(
                            "B's side of the moat was quenched:" + changed + WaterTestKit.describe(h, carrier));
                }
                // The final checks wait until 600 ticks have passed. Before that, each tick only
                // guards B's side.
                if (h.m_177436_() - from < 600) return;
                done[0] = true;
                // P's side is x 6..7 by z 1..14, which is 28 cells (7 * 4). The quenched count is
                // 28 minus the lava left there.
                int quenched = 7 * 4 - lavaIn(h, 6, 7, 1, 1, 1, 14);
                h.m_246336_(quenched > 0, "Nothing of P's side of the moat was quenched" + WaterTestKit.describe(h, carrier));

                List<BloodMoonData.LavaSpot> mine = data.spotsOf(id);
                h.m_246336_(mine.size() == 1 && mine.get(0).day == today(h), "P's lava base not seen again tonight: " + spots(h, mine));

                // The water and lava are cleared before success so the arena does not carry into
                // other tests.
                WaterTestKit.noWater(h);
                WaterTestKit.drain(h);
                h.m_177412_();
            });
        });
    }

    private static Nest raidNest(GameTestHelper h) {
        Nest n = RaidTestKit.raidNest(h, 150, 0, NestTemp.COLD);
        NestTestKit.sleeper(h, n, Items.f_42383_, Job.FORAGER, -1);
        NestTestKit.sleeper(h, n, Items.f_42383_, Job.FORAGER, -1);
        return n;
    }

    private static Zombie raider(GameTestHelper h, Nest n, Raid r, int x, int z) {
        Zombie zombie = WaterTestKit.actor(h, x, z);
        zombie.m_21557_(true);
        return RaidTestKit.member(h, n, r, zombie, RaidRole.FIGHTER);
    }

    private static void memberTurn(GameTestHelper h, Nest n, Mob mob) {
        ZombieMind mind = ZombieMind.get(mob);
        if (mind == null || mind.home == null) return;
        RaidDirector.memberTick(h.m_177100_(), n, mob, mind, mind.home, h.m_177100_().m_46467_());
    }

    private static boolean pointedAt(ZombieMind mind, Vec3 at, long now) {
        return mind.hasInterest(now) && mind.interest() == ZombieMind.Interest.HORDE_CALL && mind.interestFromPlayer()
                && mind.interestPos() != null && mind.interestPos().m_82557_(at) < 1.0D
                && now - mind.interestTime() < 200;
    }

    private static String interestOf(GameTestHelper h, ZombieMind mind) {
        long now = h.m_177100_().m_46467_();
        return mind.interest() + (mind.interestPos() != null ? " at " + rel(h, BlockPos.m_274446_(mind.interestPos())) : "")
                + " age " + (now - mind.interestTime()) + " player " + mind.interestFromPlayer() + " live " + mind.hasInterest(now);
    }

    /**
     * Two raiders die to lava and one to other damage. The raid must record the cause of each
     * death.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_raid_deaths", m_177042_ = 200)
    public static void raidCountsLavaDeaths(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        SZConfig.testNestMaxLive = 0;
        SZConfig.testRaidMaxAlive = 0;
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = raidNest(h);
            ServerPlayer owner = RaidTestKit.owner(h, 3, 7);
            Raid r = RaidTestKit.inCamp(h, n, RaidTestKit.target(h, n, 3, 7, owner.m_20148_()));
            RaidTestKit.campAt(h, n, r, 12, 7);
            RaidTestKit.assault(h, n, r);

            Zombie burned = raider(h, n, r, 10, 3);
            Zombie touched = raider(h, n, r, 10, 7);
            Zombie sun = raider(h, n, r, 10, 11);
            int lost = r.lost;

            // A 1-point lava hit only marks the raider as having touched lava. That mark is what
            // counts its later non-lava death as a lava death.
            touched.m_6469_(level.m_269111_().m_269233_(), 1.0F);
            h.m_246336_(touched.getPersistentData().m_128441_("zenrovel_lava_touch"),
                    "A raider's touch of lava was not noted");

            h.m_177306_(10L, () -> {
                burned.m_6469_(level.m_269111_().m_269233_(), 1000.0F);
                touched.m_6469_(level.m_269111_().m_269549_(), 1000.0F);
                sun.m_6469_(level.m_269111_().m_269549_(), 1000.0F);
                h.m_246336_(burned.m_21224_() && touched.m_21224_() && sun.m_21224_(), "The three did not die");

                Raid.Deaths d = r.deaths;
                // burned (lava) plus touched (marked) gives lava 2; sun gives other 1. Every death
                // also adds to r.lost.
                h.m_246336_(d.lava == 2 && d.other == 1 && d.melee == 0 && d.ranged == 0 && d.golem == 0
                                && d.total() == 3 && r.lost == lost + 3,
                        "Deaths: lava " + d.lava + ", other " + d.other + ", melee " + d.melee
                                + ", ranged " + d.ranged + ", golem " + d.golem + ", lost " + (r.lost - lost));
                h.m_246336_(r.members.stream().noneMatch(m -> m.uuid().equals(burned.m_20148_())
                        || m.uuid().equals(touched.m_20148_()) || m.uuid().equals(sun.m_20148_())),
                        "A dead member is still in the raid");
                h.m_246336_(Lesson.LAVA.in(RaidPlanner.lessonsOf(r)), "Two of three deaths in lava taught no LAVA");
                // A save and load round trip must keep the death counts.
                h.m_246336_(Raid.load(r.save()).deaths.lava == 2, "The lava deaths were not saved");

                RaidDirector.stop(level, n);
                h.m_177412_();
            });
        });
    }

    private static Nest lavaNest(GameTestHelper h, int id, long g, long day, long seen) {
        BlockPos gate = h.m_177449_(new BlockPos(7, 2, 7));
        Nest n = new Nest(id, NestTestKit.dataPlan(gate, Direction.EAST, 24));
        n.stageEnd = new int[]{1_000_000, 2_000_000, 3_000_000, 4_000_000};
        n.state = NestState.ACTIVE;
        n.stage = 2;
        n.virtual.put("minecraft:zombie#normal", 6);
        n.lastSim = g;
        n.lastDay = day;
        n.founded = day - 10;
        NestMemory.TargetMemory t = new NestMemory.TargetMemory(gate.m_7918_(0, 0, 200), UUID.randomUUID(), 500, 0, seen, 0L);
        t.lessons = Lesson.LAVA.bit;
        n.memory.targets.add(t);
        return n;
    }

    /**
     * Game time moves on by 24000 per night from g. Day time lands 1000 ticks into day + nights.
     * Calls with growing nights continue from the nest's lastSim.
     */
    private static void night(Nest n, SimEnv env, long g, long day, int nights) {
        NestSim.advance(n, env.at(g + nights * 24000L, (day + nights) * 24000L + 1000L));
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_nightly", m_177042_ = 100)
    public static void nestRaisesACarrierAfterALavaLesson(GameTestHelper h) {
        setup(h);
        ServerLevel level = h.m_177100_();
        final long g = 7_000_000L;
        final long day = 300L;

        SimEnv base = SimEnv.of(level).withNights(2, 0, false).withCollectors(0);
        // Carriers start at the raid minimum stage when both the water carrier and raids are
        // enabled.
        h.m_246336_(base.carriersFrom() == ((Integer) SZConfig.RAIDS_MIN_STAGE.get()).intValue(),
                "carriersFrom " + base.carriersFrom());

        NestBank[] banks = {new NestBank(), new NestBank()};
        Nest off = lavaNest(h, 9400, g, day, day);
        Nest on = lavaNest(h, 9401, g, day, day);
        SimEnv b = base.withBanks(x -> banks[0]);
        // Built field by field from b but without a carriers-from value. This world raises no
        // carriers, as line 210 checks, so it serves as the baseline.
        SimEnv envOff = new SimEnv(b.gameTime(), b.dayTime(), b.growthSpeed(), b.workSpeed(),
                b.populationMultiplier(), b.maxResidents(), b.griefing(), b.peaceful(),
                b.roles(), b.coldRecruits(), b.graveyard(), b.keeper(), b.bruteMinDay(),
                b.screamerMinDay(), b.maxMineSegments(), b.difficulty(), b.diamonds(), b.banks(), b.dissolve(),
                b.collectorsFrom());
        SimEnv envOn = base.withBanks(x -> banks[1]);
        h.m_246336_(envOff.carriersFrom() == 0, "1.8.2's world raises carriers");

        // Stage moves to 4 from night 3. The expected count still follows two per night, so the
        // stage does not change the rate.
        for (int nights = 1; nights <= 4; nights++) {
            if (nights == 3) {
                off.stage = 4;
                on.stage = 4;
            }
            night(off, envOff, g, day, nights);
            night(on, envOn, g, day, nights);

            Object2IntOpenHashMap<String> others = new Object2IntOpenHashMap<>(on.virtual);
            others.removeInt("zenrovel:water_carrier#-");
            // Two carriers a night, capped at 4 in all. Nights 1..4 give 2, 4, 4, 4.
            int expected = Math.min(4, 2 * nights);
            h.m_246336_(on.virtual.getInt("zenrovel:water_carrier#-") == expected
                            && NestSim.carriers(on, banks[1]) == expected,
                    "Night " + nights + ": " + on.virtual.getInt("zenrovel:water_carrier#-") + " carriers, not "
                            + expected + ": " + on.virtual);
            // Apart from the carrier key, the nest with carriers must grow exactly as the baseline
            // nest does.
            h.m_246336_(others.equals(off.virtual) && off.virtual.getInt("zenrovel:water_carrier#-") == 0,
                    "Night " + nights + ": besides the carrier the night is not 1.8.2's ("
                            + off.virtual + " vs " + on.virtual + ")");
        }

        Nest reserved = lavaNest(h, 9410, g, day, day);
        reserved.stage = 4;
        NestBank raiding = new NestBank();
        raiding.raid = new Raid();
        // Three carriers already held in the raid's reserve count toward the cap of 4. One night
        // therefore raises only 1 (3 + 1 = 4).
        for (int i = 0; i < 3; i++) {
            raiding.raid.reserve.add(new Raid.Reserved("zenrovel:water_carrier#-", RaidRole.QUENCHER));
        }
        night(reserved, base.withBanks(x -> raiding), g, day, 1);
        h.m_246336_(reserved.virtual.getInt("zenrovel:water_carrier#-") == 1
                        && NestSim.carriers(reserved, raiding) == 4,
                "With one reserved: " + reserved.virtual + ", " + NestSim.carriers(reserved, raiding) + " in all");

        NestBank fullBank = new NestBank();
        // With no recruits that night, a nest at its cap changes 2 normal zombies into carriers.
        // Population stays at cap: 2 carriers plus cap - 2 normals.
        SimEnv quietFull = base.withNights(0, 0, false).withBanks(x -> fullBank);
        Nest full = lavaNest(h, 9411, g, day, day);
        int cap = NestSim.cap(full, quietFull);
        full.virtual.clear();
        full.virtual.put("minecraft:zombie#normal", cap);
        night(full, quietFull, g, day, 1);
        h.m_246336_(full.virtual.getInt("zenrovel:water_carrier#-") == 2
                        && full.virtual.getInt("minecraft:zombie#normal") == cap - 2
                        && NestSim.population(full, quietFull) == cap,
                "At the cap (" + cap + "): " + full.virtual);

        // With 2 free slots under the cap, both carriers fill those slots and the population
        // reaches cap.
        NestBank lostBank = new NestBank();
        SimEnv recruiting = base.withBanks(x -> lostBank);
        Nest lost = lavaNest(h, 9412, g, day, day);
        lost.virtual.clear();
        lost.virtual.put("minecraft:zombie#normal", cap - 2);
        night(lost, recruiting, g, day, 1);
        h.m_246336_(lost.virtual.getInt("zenrovel:water_carrier#-") == 2
                        && NestSim.population(lost, recruiting) == cap,
                "Two slots free under the cap " + cap + ": " + lost.virtual
                        + ", population " + NestSim.population(lost, recruiting));

        // Armed warriors are never displaced. At the cap no carrier appears, and with one slot
        // free exactly one does.
        NestBank armedBank = new NestBank();
        SimEnv quietArmed = base.withNights(0, 0, false).withBanks(x -> armedBank);
        Nest armed = lavaNest(h, 9413, g, day, day);
        armed.virtual.clear();
        armed.virtual.put("minecraft:zombie#warrior:iron", cap);
        night(armed, quietArmed, g, day, 1);
        h.m_246336_(armed.virtual.getInt("zenrovel:water_carrier#-") == 0
                        && NestSim.population(armed, quietArmed) == cap,
                "At the cap, all armed: " + armed.virtual);
        armed.virtual.clear();
        armed.virtual.put("minecraft:zombie#warrior:iron", cap - 1);
        night(armed, quietArmed, g, day, 2);
        h.m_246336_(armed.virtual.getInt("zenrovel:water_carrier#-") == 1
                        && NestSim.population(armed, quietArmed) == cap,
                "A slot free: " + armed.virtual);

        // stale learned lava 30 days ago, walls learned only WALLS, young is below the carrier
        // stage, and founding is not active. None may raise a carrier.
        Nest stale = lavaNest(h, 9414, g, day, day - 30);
        Nest walls = lavaNest(h, 9415, g, day, day);
        walls.memory.targets.get(0).lessons = Lesson.WALLS.bit;
        Nest young = lavaNest(h, 9416, g, day, day);
        young.stage = 1;
        Nest founding = lavaNest(h, 9417, g, day, day);
        founding.state = NestState.FOUNDING;
        for (Nest none : List.of(stale, walls, young, founding)) {
            NestBank own = new NestBank();
            night(none, base.withBanks(x -> own), g, day, 1);
            h.m_246336_(none.virtual.getInt("zenrovel:water_carrier#-") == 0,
                    "Nest " + none.id + " raised a carrier: " + none.virtual);
        }
        // A lava lesson lasts 30 days counting the day it was seen. On day + 1 it no longer
        // counts.
        h.m_246336_(NestSim.learnedLava(stale, day) && !NestSim.learnedLava(stale, day + 1),
                "The lesson is not kept 30 days, and no longer");

        // Each switch is restored before the next is tried. A null on testRaids sends it back to
        // the config value for the final check.
        SZConfig.testWaterCarrier = false;
        boolean offByCarrier = SimEnv.of(level).carriersFrom() == 0;
        SZConfig.testWaterCarrier = true;
        SZConfig.testRaids = false;
        boolean offByRaids = SimEnv.of(level).carriersFrom() == 0;
        SZConfig.testRaids = null;
        h.m_246336_(offByCarrier && offByRaids
                        && SimEnv.of(level).carriersFrom() == ((Integer) SZConfig.RAIDS_MIN_STAGE.get()).intValue(),
                "carriersFrom: carrier off " + offByCarrier + ", raids off " + offByRaids);

        h.m_177412_();
    }

    /**
     * The camp stage must not quench anything. In the assault the carrier may quench only the
     * owner's half of the moat (z 1..10).
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_raid_zone", m_177042_ = 1400)
    public static void raidCarrierQuenchesOnlyInTheOwnersHouse(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        SZConfig.testNestMaxLive = 0;
        SZConfig.testRaidMaxAlive = 0;
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = raidNest(h);
            ServerPlayer owner = RaidTestKit.owner(h, 2, 7);
            RaidTestKit.absent(h, 2, 14);
            NestTestKit.watcher(h, 13, 8);
            WaterTestKit.moat(h, 6, 7);
            BlockPos wild = WaterTestKit.lava(h, 14, 1, 1);

            Raid r = RaidTestKit.inCamp(h, n, RaidTestKit.target(h, n, 2, 7, owner.m_20148_()));
            RaidTestKit.campAt(h, n, r, 12, 2);
            RaidTestKit.holdCamp(r);

            WaterCarrierZombie carrier = RaidTestKit.member(h, n, r, WaterTestKit.fireproof(h, 11, 4),
                    RaidRole.QUENCHER);
            int full = carrier.getWater();

            WaterRules.Result camp = WaterRules.mayQuenchAt(level, carrier, at(h, 7, 1, 7));
            h.m_246336_(camp == WaterRules.Result.REFUSED_GRIEF && carrier.destination() == null,
                    "In the camp: " + camp + ", destination " + carrier.destination());

            long from = h.m_177436_();
            int[] phase = {0};
            h.m_177423_(() -> {
                // Phase 0 is the camp, phase 1 the assault, and phase 2 means the test has
                // finished.
                if (phase[0] == 2) return;

                // B's side is x 6..7 by z 11..14, 8 cells, plus the wild lava cell. All 9 must
                // stay lava throughout.
                int theirs = lavaIn(h, 6, 7, 1, 1, 11, 14) + (WaterTestKit.isLava(h, wild) ? 1 : 0);
                if (theirs != 3 * 3) {
                    throw new GameTestAssertException("B's side of the moat or the wild cell was quenched ("
                            + (9 - theirs) + " cells)" + WaterTestKit.describe(h, carrier));
                }
                // The owner's part is x 6..7 by z 1..10, 20 cells. The raid's own quench count
                // must match the cells actually gone.
                int quenched = 4 * 5 - lavaIn(h, 6, 7, 1, 1, 1, 10);
                if (r.quenched != quenched) {
                    throw new GameTestAssertException("The raid counted " + r.quenched + " quenched, "
                            + quenched + " were" + WaterTestKit.describe(h, carrier));
                }
                long t = h.m_177436_() - from;

                // For 200 ticks in camp, nothing is quenched, the carrier does not swing and it
                // keeps its full water.
                if (phase[0] == 0) {
                    if (r.stage != RaidStage.CAMP || quenched > 0 || carrier.swings > 0
                            || carrier.getWater() != full) {
                        throw new GameTestAssertException("In the camp: stage " + r.stage + ", " + quenched
                                + " quenched" + WaterTestKit.describe(h, carrier));
                    }
                    if (t < 200) return;

                    RaidTestKit.assault(h, n, r);
                    BlockPos start = at(h, 11, 2, 4);
                    // The carrier is moved back to its start so the assault begins from a known
                    // spot.
                    carrier.m_6027_(start.m_123341_() + 0.5D, start.m_123342_(), start.m_123343_() + 0.5D);

                    for (int z = 1; z <= 14; z++)
                        for (int x = 6; x <= 7; x++) {
                            boolean may = RaidRules.mayBreak(carrier, at(h, x, 1, z));
                            // The raid may break moat cells only in the owner's rows, z 1..10.
                            h.m_246336_(may == (z <= 10),
                                    "The raid " + (may ? "may" : "may not") + " break " + x + ", " + z);
                        }
                    BlockPos ofB = at(h, 7, 1, 13);
                    WaterRules.Result zone = WaterRules.mayQuenchAt(level, carrier, ofB);
                    WaterRules.Result converted = WaterRules.convert(level, carrier, ofB);
                    h.m_246336_(zone == WaterRules.Result.REFUSED_ZONE && converted == WaterRules.Result.REFUSED_ZONE
                                    && WaterTestKit.isLava(h, ofB),
                            "B's lava, the raider in the assault: " + zone + " / " + converted);

                    // A null result means quenching is allowed there.
                    h.m_246336_(WaterRules.mayQuenchAt(level, carrier, at(h, 7, 1, 4)) == null,
                            "The owner's lava refused in the assault");

                    WaterRules.Result outside = WaterRules.mayQuenchAt(level, carrier, wild);
                    // The wild cell lies inside the water zone but outside what the raid may
                    // break. Being out of the raid's area alone must refuse it.
                    h.m_246336_(WaterRules.zoneAllows(level, wild) && !RaidRules.mayBreak(carrier, wild)
                                    && outside == WaterRules.Result.REFUSED_ZONE,
                            "Wild lava outside the owner's disc, the raider in the assault: " + outside);
                    phase[0] = 1;
                    return;
                }

                // The raid is stepped every 20 ticks.
                if (level.m_46467_() % 20L == 0L) {
                    RaidTestKit.step(h, n, level.m_46467_());
                }

                boolean causeway = false;
                // A causeway means some row where both moat cells are no longer lava, so the moat
                // can be crossed.
                for (int z = 1; z <= 10; z++)
                    causeway |= !WaterTestKit.isLava(h, at(h, 6, 1, z)) && !WaterTestKit.isLava(h, at(h, 7, 1, z));
                if (!causeway) {
                    // The assault started at t = 200, so t 1150 allows 950 ticks for a causeway.
                    if (r.stage != RaidStage.ASSAULT || t >= 1150) {
                        throw new GameTestAssertException((r.stage != RaidStage.ASSAULT
                                ? "The assault ended: " + r.stage + " " + r.end
                                : "No causeway in 950 ticks of the assault") + ", quenched " + quenched
                                + ", interest " + interestOf(h, ZombieMind.get(carrier))
                                + ", destination " + carrier.destination() + WaterTestKit.describe(h, carrier));
                    }
                    return;
                }

                phase[0] = 2;
                // Every quenched cell must also be counted among the raid's breaks.
                h.m_246336_(quenched > 0 && r.broke >= quenched,
                        "Quenched " + quenched + ", the raid's breaks " + r.broke);
                WaterTestKit.noWater(h);
                RaidDirector.stop(level, n);
                WaterTestKit.drain(h);
                h.m_177412_();
            });
        });
    }

}
