package com.zenrovel.test;
import com.zenrovel.SZConfig;
import com.zenrovel.entity.WaterCarrierZombie;
import com.zenrovel.event.BloodMoon;
import com.zenrovel.event.BloodMoonData;
import com.zenrovel.event.LavaWatch;
import com.zenrovel.nest.NestManager;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for how blood moon water carriers react to lava bases and lava deaths.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class WaterTests {

    /**
     * Checks that a lava ring around a resident's home is seen by the moon's probe and brings
     * exactly one carrier in wave 2, while a neighbour without lava gets none.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_moon_lava", m_177042_ = 400)
    public static void moonBringsCarriersToALavaBase(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            // A house extent of 0 keeps the probed area to the home cell itself, so the ring at
            // P's home cannot reach Q's home ten blocks away.
            SZConfig.testRaidHouseExtent = 0;

            ServerPlayer p = resident(helper, 3, 7);
            ServerPlayer q = resident(helper, 13, 7);
            WaterTestKit.lavaRing(helper, 3, 7);
            BloodMoonData data = moon(helper);
            // One carrier per wave and one per player make the later checks exact: wave 2 must
            // bring one, and a third wave must bring none while that one is still about.
            SZConfig.testWaterPerWave = 1;
            SZConfig.testWaterMaxPerPlayer = 1;

            // P's home has a lava ring around it; Q's has none.
            helper.m_177425_()
                    .m_177552_(() -> helper.m_246336_(LavaWatch.probed(p.m_20148_()) && LavaWatch.probed(q.m_20148_()),
                            "Not both probed yet"))
                    .m_177562_(() -> {
                // A spot with src 0 is a base seen by the probe, not one learned from deaths, and
                // its day must be today's.
                List<BloodMoonData.LavaSpot> mine = data.spotsOf(p.m_20148_());
                helper.m_246336_(mine.size() == 1 && mine.get(0).src == 0
                                && spotAt(helper, mine.get(0), 3, 7) && mine.get(0).day == today(helper),
                        "P's lava base: " + spots(helper, mine));
                helper.m_246336_(data.spotsOf(q.m_20148_()).isEmpty(),
                        "Q's home counted as a lava base: " + spots(helper, data.spotsOf(q.m_20148_())));
                // A single seen base gives level 1; a home with no spots stays at level 0.
                int lp = LavaWatch.levelFor(level, data, p.m_20148_());
                int lq = LavaWatch.levelFor(level, data, q.m_20148_());
                helper.m_246336_(lp == 1 && lq == 0, "Levels: P " + lp + ", Q " + lq);

                // No carrier in wave 1, one for P in wave 2, none for Q.
                for (int moon : new int[]{1, 3}) {
                    // The same counts are asserted for moon 1 and moon 3, so the moon number does
                    // not change them at level 1.
                    helper.m_246336_(LavaWatch.carriersFor(level, data, p.m_20148_(), moon, 1) == 0,
                            "Moon " + moon + ": a carrier in wave 1");
                    helper.m_246336_(LavaWatch.carriersFor(level, data, p.m_20148_(), moon, 2) == 1,
                            "Moon " + moon + ": no carrier for P in wave 2");
                    helper.m_246336_(LavaWatch.carriersFor(level, data, q.m_20148_(), moon, 2) == 0,
                            "Moon " + moon + ": a carrier for Q's lava-free home");
                }

                // /bloodmoon lava reports P's level and where the base was learned.
                NestTestKit.CommandRun run = RaidTestKit.commandAs(helper, p, "zenrovel bloodmoon lava");
                helper.m_246336_(run.has("zenrovel.command.bloodmoon.lava")
                                && run.has("zenrovel.lava.level.1")
                                && run.has("zenrovel.lava.source.0")
                                && run.has("zenrovel.command.bloodmoon.lava.enough"),
                        "bloodmoon lava: " + run.said());

                // The lava is drained before wave 2 starts.
                WaterTestKit.drain(helper);
            }).m_177544_(20).m_177562_(() -> {
                // Let wave 1 run out so the next tick starts wave 2.
                BloodMoon.testSpawnMin = 3.0;
                BloodMoon.testSpawnMax = 7.0;
                // Setting the wave to 1 with no size or mobs left, and its start 400 ticks back,
                // makes the next tick see wave 1 as over and open wave 2.
                data.wave = 1;
                data.waveSize = 0;
                data.waveMobs.clear();
                data.waveStart = level.m_46467_() - 400L;
                BloodMoon.tick(level);
            }).m_177552_(() -> helper.m_246336_(data.wave == 2 && !carriersOf(helper, p).isEmpty(),
                    "No carrier came for P (wave " + data.wave + ", " + data.mobs.size()
                            + " about, why: " + BloodMoon.lastSpawnFailure + ")")).m_177562_(() -> {
                // The carrier must be tagged with this moon's day and wave 2, be the only one in
                // data.carriers and have P as its owner.
                WaterCarrierZombie carrier = carriersOf(helper, p).get(0);
                helper.m_246336_(carrier.getPersistentData().m_128454_("zenrovel_bloodmoon_day") == data.moonDay
                                && carrier.getPersistentData().m_128451_("zenrovel_bloodmoon_wave") == 2
                                && data.carriers.equals(Set.of(carrier.m_20148_()))
                                && p.m_20148_().equals(data.owners.get(carrier.m_20148_())),
                        "The carrier is not counted as P's wave 2 carrier");
                helper.m_246336_(carriersOf(helper, q).isEmpty(), "A carrier came for Q");
                // With P's one allowed carrier already about, wave 3 must bring no other.
                helper.m_246336_(LavaWatch.carriersFor(level, data, p.m_20148_(), 1, 3) == 0,
                        "Moon 1: another carrier with one about");

                // The moon is stopped so its state does not carry into other tests.
                BloodMoon.forceStop(level);
                helper.m_177412_();
            });
        });
    }

    /**
     * Checks which deaths teach the moon that a home has lava: only fire deaths soon after a lava
     * touch, inside the player's house, count.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_moon_deaths", m_177042_ = 300)
    public static void moonLearnsFromLavaDeaths(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            // An extent of 1 takes in cells around the house centre; zombie far at x 14 lies
            // outside it.
            SZConfig.testRaidHouseExtent = 1;

            ServerPlayer p = resident(helper, 3, 7);
            UUID id = p.m_20148_();
            BloodMoonData data = moon(helper);

            // A fire death without a lava touch, a fire death long after a touch and a
            // lava death outside P's house: none of them may be counted.
            Zombie sun = NestTestKit.waveZombie(helper, 6, 3, p);
            Zombie late = NestTestKit.waveZombie(helper, 6, 11, p);
            Zombie far = NestTestKit.waveZombie(helper, 14, 7, p);
            // The touch is set 201 ticks back, one tick past the 200-tick window it is meant to
            // fall just outside.
            late.getPersistentData().m_128356_("zenrovel_lava_touch",
                    level.m_46467_() - 200L - 1L);
            // A fire death with no touch at all, like a zombie burning in the sun, must not count.
            sun.m_6469_(level.m_269111_().m_269549_(), 1000.0f);
            late.m_6469_(level.m_269111_().m_269549_(), 1000.0f);
            far.m_6469_(level.m_269111_().m_269233_(), 1000.0f);
            helper.m_246336_(sun.m_21224_() && late.m_21224_() && far.m_21224_(),
                    "The three did not die");
            helper.m_246336_(!data.lavaDeaths.containsKey(id)
                            && LavaWatch.levelFor(level, data, id) == 0 && data.spotsOf(id).isEmpty(),
                    "Counted the sun, a late touch or a death outside P's house: "
                            + data.lavaDeaths + " " + spots(helper, data.spotsOf(id)));

            // Two touch lava now and die of fire a little later.
            Zombie a = NestTestKit.waveZombie(helper, 6, 5, p);
            Zombie b = NestTestKit.waveZombie(helper, 5, 10, p);
            // Damage of 1 from lava only notes the touch and leaves both zombies alive.
            a.m_6469_(level.m_269111_().m_269233_(), 1.0f);
            b.m_6469_(level.m_269111_().m_269233_(), 1.0f);
            helper.m_246336_(a.getPersistentData().m_128441_("zenrovel_lava_touch")
                    && b.getPersistentData().m_128441_("zenrovel_lava_touch"),
                    "A touch of lava was not noted");

            // After 40 ticks the touch is still inside the window, so these fire deaths count as
            // lava deaths.
            helper.m_177306_(40L, () -> {
                a.m_6469_(level.m_269111_().m_269549_(), 1000.0f);
                // One lava death is recorded but does not yet raise the level or store a spot.
                helper.m_246336_(a.m_21224_()
                                && data.lavaDeaths.getOrDefault(id, 0) == 1
                                && LavaWatch.levelFor(level, data, id) == 0 && data.spotsOf(id).isEmpty(),
                        "One lava death: " + data.lavaDeaths + ", level " + LavaWatch.levelFor(level, data, id));
                b.m_6469_(level.m_269111_().m_269549_(), 1000.0f);
                int lp = LavaWatch.levelFor(level, data, id);
                // A second death raises the level straight to 2.
                helper.m_246336_(b.m_21224_()
                                && data.lavaDeaths.getOrDefault(id, 0) == 2 && lp == 2,
                        "Two lava deaths: " + data.lavaDeaths + ", level " + lp);

                List<BloodMoonData.LavaSpot> mine = data.spotsOf(id);
                // The learned base has src 1 and is stored at P's house centre, not where the
                // zombies died.
                helper.m_246336_(mine.size() == 1 && mine.get(0).src == 1
                                && spotAt(helper, mine.get(0), 3, 7)
                                && mine.get(0).day == today(helper),
                        "Not remembered at P's house centre: " + spots(helper, mine));
                // Level 2 gives four carriers in wave 2, the full per-wave amount from the config.
                helper.m_246336_(LavaWatch.carriersFor(level, data, id, 1, 2) == 4,
                        "Not 4 carriers in P's next wave: "
                                + LavaWatch.carriersFor(level, data, id, 1, 2));
                NestTestKit.CommandRun up = RaidTestKit.commandAs(helper, p, "zenrovel bloodmoon lava");
                helper.m_246336_(up.has("zenrovel.lava.level.2"),
                        "bloodmoon lava under the moon: " + up.said());

                // A base older than the remembered days is not shown once the moon has set.
                BlockPos house = at(helper, 3, 2, 7);
                // A base 200 blocks off, dated one day past the remembered span, must not be
                // listed once the moon has set.
                data.rememberLava(id, house.m_123341_() + 200, house.m_123343_(),
                        today(helper) - SZConfig.waterRememberDays() - 1L, 0);
                BloodMoon.forceStop(level);
                NestTestKit.CommandRun after = RaidTestKit.commandAs(helper, p, "zenrovel bloodmoon lava");
                String said = String.join(" ", after.said());
                // Each listed base adds one spot key to the output, so the split count is the
                // number shown.
                int shown = said.split("key='zenrovel.command.bloodmoon.lava.spot'", -1).length - 1;
                // Once the moon has set, the level falls back from 2 to 1.
                helper.m_246336_(!after.has("zenrovel.lava.level.2")
                                && after.has("zenrovel.lava.level.1") && shown == 1,
                        "bloodmoon lava after the moon (" + shown + " bases shown): " + said);
                helper.m_177412_();
            });
        });
    }

    /**
     * Checks that lava near a player who is away from home is neither learned nor answered with
     * carriers.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_moon_away", m_177042_ = 600)
    public static void moonIgnoresWildLavaAwayFromHome(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();

            ServerPlayer p = NestTestKit.player(helper, 7, 5);
            UUID id = p.m_20148_();
            // The home is put 300 high and 100 blocks off, so P standing in the arena is away from
            // it.
            BlockPos home = new BlockPos(at(helper, 7, 2, 7).m_123341_(), 300,
                    at(helper, 7, 2, 7).m_123343_() + 100);
            NestManager.data(level).homes.respawn(id, home, today(helper));
            RaidTestKit.livesHere(p, home);

            // A lava pool far from P's home.
            for (int x = 6; x <= 8; x++) {
                for (int z = 9; z <= 11; z++) {
                    helper.m_177107_(x, 0, z, Blocks.f_50069_);
                    WaterTestKit.lava(helper, x, 1, z);
                }
            }
            BloodMoonData data = moon(helper);

            helper.m_246336_(!NestManager.data(level).homes.isHome(level, id)
                    && LavaWatch.probe(level, data, p).home() == null, "P counts as at home");
            helper.m_246336_(RaidTestKit.commandAs(helper, p, "zenrovel bloodmoon lava")
                            .has("zenrovel.command.bloodmoon.lava.nohome"),
                    "bloodmoon lava away from home");

            // Two zombies without AI die in the pool: their deaths must not count.
            List<Zombie> burning = new ArrayList<>();
            for (int z : new int[]{9, 11}) {
                Zombie zombie = NestTestKit.waveZombie(helper, 7, z, p);
                // With AI off, the zombies cannot walk out of the pool before they die.
                zombie.m_21557_(true);
                BlockPos cell = at(helper, 7, 1, z);
                zombie.m_7678_(cell.m_123341_() + 0.5, cell.m_123342_(), cell.m_123343_() + 0.5, 0.0f, 0.0f);
                burning.add(zombie);
            }
            Set<Zombie> lavaDeaths = new HashSet<>();
            // Deaths are caught on every tick, since a dead zombie's last damage source is only
            // read here while it is still at hand.
            helper.m_177423_(() -> {
                for (Zombie zombie : burning) {
                    if (zombie.m_21224_() && zombie.m_21225_() != null
                            && LavaWatch.isLavaDeath(zombie, zombie.m_21225_())) {
                        lavaDeaths.add(zombie);
                    }
                }
            });
            helper.m_177425_()
                    .m_177552_(() -> helper.m_246336_(burning.stream().allMatch(LivingEntity::m_21224_),
                            "Still alive in the lava")).m_177544_(1).m_177562_(() -> {
                helper.m_246336_(lavaDeaths.size() == 2, "Not both died of lava: " + lavaDeaths.size());
                helper.m_246336_(!data.lavaDeaths.containsKey(id) && data.spotsOf(id).isEmpty()
                                && LavaWatch.levelFor(level, data, id) == 0,
                        "Lava deaths away from home counted: " + data.lavaDeaths + " "
                                + spots(helper, data.spotsOf(id)));
                // No wave at moon 1 or 3 may bring a carrier for lava seen away from home.
                for (int wave = 1; wave <= 8; wave++) {
                    for (int moon : new int[]{1, 3}) {
                        helper.m_246336_(LavaWatch.carriersFor(level, data, id, moon, wave) == 0,
                                "A carrier away from home: moon " + moon + ", wave " + wave);
                    }
                }

                // Back at home: no lava is seen there and nothing is remembered.
                p.m_6027_(home.m_123341_() + 0.5, at(helper, 7, 2, 7).m_123342_(), home.m_123343_() + 0.5);
                LavaWatch.Probe probe = LavaWatch.probe(level, data, p);
                helper.m_246336_(NestManager.data(level).homes.isHome(level, id)
                                && probe.home() != null && probe.cells() == 0, "At home: " + probe);
                helper.m_246336_(LavaWatch.levelFor(level, data, id) == 0
                                && LavaWatch.carriersFor(level, data, id, 3, 2) == 0
                                && data.spotsOf(id).isEmpty(),
                        "At home after a night at a lava pool: level "
                                + LavaWatch.levelFor(level, data, id));

                WaterTestKit.drain(helper);
                BloodMoon.forceStop(level);
                helper.m_177412_();
            });
        });
    }

    /**
     * Checks that a filled-in moat drops the seen base, while bases learned from deaths and days
     * inside the remembered span stay.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_moon_forget", m_177042_ = 200)
    public static void moonForgetsARemovedMoat(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            SZConfig.testRaidHouseExtent = 1;

            ServerPlayer p = resident(helper, 7, 7);
            UUID id = p.m_20148_();
            List<BlockPos> ring = WaterTestKit.lavaRing(helper, 7, 7);
            BloodMoonData data = BloodMoonData.get(level);
            long today = today(helper);

            LavaWatch.Probe probe = LavaWatch.probe(level, data, p);
            // The probe itself stores the seen base when it finds enough lava cells.
            helper.m_246336_(probe.home() != null && probe.cells() >= SZConfig.waterLavaCells()
                            && data.spotsOf(id).size() == 1
                            && data.spotsOf(id).get(0).src == 0,
                    "The moat: " + probe + " " + spots(helper, data.spotsOf(id)));

            // Filling in the moat forgets the seen base but keeps one learned from a death.
            BlockPos centre = probe.home().pos();
            data.rememberLava(id, centre.m_123341_() + 40, centre.m_123343_(), today, 1);
            // Flag 3 updates neighbours and clients so the next probe sees stone.
            ring.forEach(pos -> level.m_7731_(pos, Blocks.f_50069_.m_49966_(), 3));
            probe = LavaWatch.probe(level, data, p);
            List<BloodMoonData.LavaSpot> mine = data.spotsOf(id);
            // A complete probe with no cells is what lets the seen base be dropped; a partial look
            // would keep it.
            helper.m_246336_(probe.cells() == 0 && probe.complete(),
                    "The look at the filled-in moat: " + probe);
            helper.m_246336_(mine.size() == 1 && mine.get(0).src == 1
                            && mine.get(0).x == centre.m_123341_() + 40,
                    "After the moat was filled in: " + spots(helper, mine));
            // The same base, seen and learned from a death, is kept once as a death.
            data.rememberLava(id, centre.m_123341_(), centre.m_123343_(), today, 0);
            data.rememberLava(id, centre.m_123341_() + 1, centre.m_123343_(), today, 1);
            LavaWatch.probe(level, data, p);
            mine = data.spotsOf(id);
            helper.m_246336_(mine.size() == 2
                            && mine.stream().allMatch(s -> s.src == 1),
                    "One base learned twice: " + spots(helper, mine));

            // With 21 remembered days a base from 5 days ago stays and one from 30 days ago goes.
            UUID week = UUID.randomUUID();
            UUID month = UUID.randomUUID();
            data.rememberLava(week, centre.m_123341_(), centre.m_123343_(), today - 5L, 0);
            data.rememberLava(month, centre.m_123341_(), centre.m_123343_(), today - 30L, 0);
            // Starting a moon prunes spots older than the remembered days, 21 by default here.
            moon(helper);
            helper.m_246336_(data.spotsOf(week).size() == 1 && data.spotsOf(month).isEmpty()
                            && data.spotsOf(id).size() == 2,
                    "rememberDays 21: 5 days "
                            + data.spotsOf(week).size() + ", 30 days " + data.spotsOf(month).size()
                            + ", today " + data.spotsOf(id).size());

            // With 0 remembered days only today's bases stay.
            BloodMoon.forceStop(level);
            // With 0 remembered days only spots dated today survive the next moon start.
            SZConfig.testWaterRememberDays = 0;
            moon(helper);
            helper.m_246336_(data.spotsOf(week).isEmpty() && data.spotsOf(id).size() == 2,
                    "rememberDays 0: 5 days " + data.spotsOf(week).size()
                            + ", today " + data.spotsOf(id).size());

            // Saved and read back.
            BloodMoonData copy = BloodMoonData.read(data.m_7176_(new CompoundTag()));
            helper.m_246336_(copy.spotsOf(id).size() == 2
                            && copy.spotsOf(id).get(0).day == today
                            && copy.spotsOf(id).get(0).src == 1,
                    "Saved and read back: " + spots(helper, copy.spotsOf(id)));

            BloodMoon.forceStop(level);
            WaterTestKit.drain(helper);
            helper.m_177412_();
        });
    }

    /**
     * Checks the carrier cap: four per wave from wave 2, at most eight per player about at once.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_moon_cap", m_177042_ = 200)
    public static void moonCarrierCap(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            SZConfig.testRaidHouseExtent = 1;

            ServerPlayer p = resident(helper, 3, 7);
            UUID id = p.m_20148_();
            BloodMoonData data = moon(helper);

            BlockPos home = at(helper, 3, 2, 7);
            // A learned base with src 1 alone gives level 1.
            data.rememberLava(id, home.m_123341_(), home.m_123343_(), today(helper), 1);
            helper.m_246336_(LavaWatch.levelFor(level, data, id) == 1, "P's home is no lava base");
            helper.m_246336_(SZConfig.waterPerWave() == 4
                            && SZConfig.waterMaxPerPlayer() == 8 && SZConfig.waterFirstWave() == 2,
                    "The config: perWave " + SZConfig.waterPerWave()
                            + ", maxPerPlayer " + SZConfig.waterMaxPerPlayer()
                            + ", firstWave " + SZConfig.waterFirstWave());
            helper.m_246336_(LavaWatch.carriersFor(level, data, id, 1, 1) == 0
                            && LavaWatch.carriersFor(level, data, id, 1, 2) == 4
                            && LavaWatch.carriersFor(level, data, id, 3, 2) == 4
                            && LavaWatch.carriersFor(level, data, id, 1, 6) == 4,
                    "No carrier about: " + LavaWatch.carriersFor(level, data, id, 1, 2)
                            + " / " + LavaWatch.carriersFor(level, data, id, 3, 2)
                            + " / " + LavaWatch.carriersFor(level, data, id, 1, 6));

            // Carriers already about count against the player's cap.
            List<WaterCarrierZombie> his = new ArrayList<>();
            for (int i = 0; i < 5; i++) {
                // Five carriers owned by P leave room for three of the eight.
                his.add(waveCarrier(helper, data, id, 10, 2 + 2 * i));
            }
            helper.m_246336_(LavaWatch.carriersFor(level, data, id, 1, 3) == 3
                            && LavaWatch.carriersFor(level, data, id, 3, 3) == 3,
                    "Five about: " + LavaWatch.carriersFor(level, data, id, 1, 3));
            // Another player's carrier does not count for P.
            waveCarrier(helper, data, UUID.randomUUID(), 12, 12);
            helper.m_246336_(LavaWatch.carriersFor(level, data, id, 3, 3) == 3,
                    "Another player's carrier counted as P's");
            his.add(waveCarrier(helper, data, id, 12, 2));
            his.add(waveCarrier(helper, data, id, 12, 4));
            his.add(waveCarrier(helper, data, id, 12, 6));
            // With eight about, no more come.
            helper.m_246336_(LavaWatch.carriersFor(level, data, id, 1, 4) == 0
                            && LavaWatch.carriersFor(level, data, id, 3, 6) == 0,
                    "Eight about: " + LavaWatch.carriersFor(level, data, id, 3, 4));
            WaterCarrierZombie second = his.get(1);
            // The carrier is killed, and the next tick drops it from data.carriers, freeing one
            // place.
            second.m_6074_();
            BloodMoon.tick(level);
            helper.m_246336_(!data.carriers.contains(second.m_20148_())
                            && LavaWatch.carriersFor(level, data, id, 3, 4) == 1
                            && LavaWatch.carriersFor(level, data, id, 1, 4) == 1,
                    "One of the eight died: " + LavaWatch.carriersFor(level, data, id, 3, 4)
                            + ", carriers " + data.carriers.size());

            BloodMoon.forceStop(level);
            // Stopping the moon must clear every carrier it counted.
            helper.m_246336_(data.carriers.isEmpty(), "The moon set and still counts carriers");
            helper.m_177412_();
        });
    }
}
