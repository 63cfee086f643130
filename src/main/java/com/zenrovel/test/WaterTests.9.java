package com.zenrovel.test;
import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.WaterCarrierZombie;
import com.zenrovel.event.BloodMoon;
import com.zenrovel.event.BloodMoonData;
import com.zenrovel.event.LavaWatch;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestSim;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.ResidentKind;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidPlanner;
import com.zenrovel.nest.raid.RaidRole;
import com.zenrovel.nest.raid.RaidStage;
import com.zenrovel.world.LavaScan;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@PrefixGameTestTemplate(false)
@GameTestHolder("zenrovel")
public class WaterTests {

    /**
     * A quencher in a raid is not pointed at the owner while the raid camps,
     * is pointed at him once the assault starts, and is pointed at him again
     * after its barrel bursts.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_raid_interest", m_177042_ = 600)
    public static void quencherGetsTheAssaultInterest(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        // A cap of 0 stops the nest and the raid from spawning their own mobs, so the only members
        // are the fighter and carrier placed below.
        SZConfig.testNestMaxLive = 0;
        SZConfig.testRaidMaxAlive = 0;

        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = raidNest(h);
            ServerPlayer owner = RaidTestKit.owner(h, 3, 7);
            Raid r = RaidTestKit.inCamp(h, n, RaidTestKit.target(h, n, 3, 7, new UUID[]{owner.m_20148_()}));
            RaidTestKit.campAt(h, n, r, 11, 7);
            // Without this the raid could leave the camp on its own before the first check runs.
            RaidTestKit.holdCamp(r);

            Zombie fighter = raider(h, n, r, 9, 5);
            WaterCarrierZombie carrier = RaidTestKit.member(h, n, r,
                    WaterTestKit.still(h, 9, 9, 90f), RaidRole.QUENCHER);
            ZombieMind fm = ZombieMind.get(fighter);
            ZombieMind cm = ZombieMind.get(carrier);

            Vec3 at = owner.m_20182_();
            // Held in an array so the lambdas can write it. It keeps the interest time from just
            // before the burst, so the last check can tell a fresh pointing from the one the
            // assault set.
            long[] before = {0};
            Runnable turns = () -> {
                // Members act every 10 ticks and the raid steps every 20. Tick 20 does both, with
                // members acting before the step, so a stage change shows up in member state on
                // the next turn.
                if (level.m_46467_() % 10 == 0) {
                    memberTurn(h, n, fighter);
                    memberTurn(h, n, carrier);
                }
                if (level.m_46467_() % 20 == 0) {
                    RaidTestKit.step(h, n, level.m_46467_());
                }
            };

            h.m_177425_().m_177559_(120, () -> {
                turns.run();
                long now = level.m_46467_();
                // The camp checks repeat for 120 ticks, so they must hold on every tick of the
                // camp, not only once.
                h.m_246336_(r.stage == RaidStage.CAMP, "Not in the camp: " + r.stage);
                h.m_246336_(!pointedAt(cm, at, now) && !pointedAt(fm, at, now)
                                && carrier.destination() == null,
                        "Pointed at the owner in the camp: carrier "
                                + interestOf(h, cm) + ", fighter " + interestOf(h, fm));
                // The carrier is still linked in the camp. A horde call is refused there, and
                // pointing at the owner waits for the assault.
                h.m_277053_(cm.home.accepts(ZombieMind.Interest.HORDE_CALL, at),
                        "A horde call reaches the carrier in the camp");
            }).m_177562_(() -> RaidTestKit.assault(h, n, r)).m_177552_(() -> {
                turns.run();
                long now = level.m_46467_();
                h.m_246336_(r.stage == RaidStage.ASSAULT, "The assault ended: "
                        + r.stage + " " + r.end);
                h.m_246336_(pointedAt(fm, at, now) && pointedAt(cm, at, now),
                        "Not both pointed at the owner: carrier " + interestOf(h, cm)
                                + ", fighter " + interestOf(h, fm));
            }).m_177562_(() -> {
                Vec3 d = carrier.destination();
                // A squared distance under 1.0 means the destination is within one block of the
                // owner's position.
                h.m_246336_(d != null && d.m_82557_(at) < 1.0, "The carrier's"
                        + " destination is " + d + ", not the owner at " + at);
                h.m_246336_(cm.home.raidRole == RaidRole.QUENCHER
                                && cm.home.raidStage == RaidStage.ASSAULT
                                && cm.home.accepts(ZombieMind.Interest.HORDE_CALL, at),
                        "The carrier's link: " + cm.home.raidRole + " "
                                + cm.home.raidStage);
                // The interest time is taken right after the burst. A later value then proves the
                // carrier was pointed at the owner again after losing its barrel.
                carrier.burst(level);
                before[0] = cm.interestTime();
            }).m_177552_(() -> {
                turns.run();
                long now = level.m_46467_();
                h.m_246336_(!carrier.hasBarrel() && cm.interestTime() > before[0]
                                && pointedAt(cm, at, now),
                        "The burst carrier was not pointed at the owner again: "
                                + interestOf(h, cm));
            }).m_177562_(() -> RaidDirector.stop(level, n)).m_177543_();
        });
    }

    /**
     * The carrier's resident kind parses, is stored and is named by the
     * nest add command as itself, and an unknown id falls back to the plain
     * zombie.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_kind", m_177042_ = 100)
    public static void carrierKindIsSafe(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            ResidentKind kind = ResidentKind.parse("zenrovel:water_carrier#-");
            // The second clause compares a literal with itself and is always true. Only the kind's
            // own checks decide this assertion.
            h.m_246336_(kind.key().equals("zenrovel:water_carrier#-")
                            && "zenrovel:water_carrier#-".equals("zenrovel:water_carrier#-")
                            && kind.isSpecial() && !kind.isKeeper() && !kind.isThief()
                            && !kind.isCollector() && !kind.isBrute() && !kind.isScreamer()
                            && kind.roleOrNull() == null,
                    "The carrier's kind: " + kind);
            // Weight 0.0 with true and 0.5 with false. The message reads the true case as digging.
            h.m_246336_(kind.workerWeight(true) == 0.0 && kind.workerWeight(false) == 0.5,
                    "A carrier digs " + kind.workerWeight(true));
            // An id this version does not know falls back to a plain zombie
            ResidentKind unknown = ResidentKind.parse(
                    "zenrovel:water_carrier_of_a_later_version#-");
            h.m_246336_(unknown.key().equals("minecraft:zombie#normal")
                            && !unknown.isSpecial(), "An unknown id parses as " + unknown);
            // A carrier coming home from a raid is expected to take the forager job.
            h.m_246336_(RaidDirector.homeJob("zenrovel:water_carrier#-") == Job.FORAGER,
                    "Home from a raid as " + RaidDirector.homeJob("zenrovel:water_carrier#-"));
            h.m_246336_(RaidPlanner.eligible(
                            RaidPlanner.Candidate.virtual("zenrovel:water_carrier#-"),
                            false, true),
                    "A carrier may not go raiding");

            Mob made = kind.create(level);
            h.m_246336_(made instanceof WaterCarrierZombie, "The kind makes " + made);
            // Removes the made mob so it cannot wander into the later checks.
            made.m_146870_();

            WaterCarrierZombie live = WaterTestKit.carrier(h, 3, 3);
            h.m_246336_("zenrovel:water_carrier#-".equals(
                            ResidentKind.of(live, Job.FORAGER)),
                    "A live carrier is kept as " + ResidentKind.of(live, Job.FORAGER));
            live.m_146870_();

            Nest n = NestTestKit.hotMini(h, 1);
            // The nest is forced cold before forCommand is called. The same seeded random (seed 1)
            // is shared by the three calls in a fixed order, so the words come out the same on
            // every run.
            NestTestKit.forceTemp(n, NestTemp.COLD);
            RandomSource rng = RandomSource.m_216335_(1L);
            String word = ResidentKind.forCommand(
                    "water_carrier", n, rng, 10, level.m_46791_(), false);
            String miner = ResidentKind.forCommand(
                    "miner_iron", n, rng, 10, level.m_46791_(), false);
            String digger = ResidentKind.forCommand(
                    "digger_stone", n, rng, 10, level.m_46791_(), false);
            h.m_246336_("zenrovel:water_carrier#-".equals(word)
                            && "minecraft:zombie#miner:iron".equals(miner)
                            && "minecraft:zombie#digger:stone".equals(digger),
                    "nest add's words: " + word + ", " + miner + ", " + digger);
            NestTestKit.CommandRun run = NestTestKit.command(h,
                    "zenrovel nest add " + n.id + " 1 water_carrier");
            // The command must return 1, store one carrier under its key in the virtual residents,
            // and be counted by NestSim as one carrier.
            h.m_246336_(run.result() == 1
                            && n.virtual.getInt("zenrovel:water_carrier#-") == 1
                            && NestSim.carriers(n, NestManager.bank(level, n)) == 1,
                    "nest add water_carrier: " + run + " " + n.virtual);
            h.m_177412_();
        });
    }

    /**
     * A Blood Moon against a player whose hut sits behind a lava moat: wave 1
     * brings no carrier but the probe sees the moat, wave 2 brings the
     * player's carrier, which quenches a causeway across the moat so the wave
     * reaches the hut. Chunks far beyond the player's view must not load.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_e2e", m_177042_ = 2400)
    public static void aLavaBaseNightAtArenaScale(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // Turning off lava bridging leaves the carrier as the only way across the moat.
            SZConfig.testBridgeLava = false;
            SZConfig.testRaidHouseExtent = 1;
            // One carrier per wave and per player, so wave 2 must bring exactly P's one carrier.
            SZConfig.testWaterPerWave = 1;
            SZConfig.testWaterMaxPerPlayer = 1;
            // A 3x3 plank hut, hollow in its middle column below the roof
            for (int x = 11; x <= 13; x++) {
                for (int z = 11; z <= 13; z++) {
                    for (int y = 2; y <= 4; y++) {
                        // The middle column stays hollow at y 2 and 3, leaving room for a mob
                        // inside. Only the roof block at y 4 is placed there.
                        if (y != 4 && x == 12 && z == 12) continue;
                        h.m_177107_(x, y, z, Blocks.f_50705_);
                    }
                }
            }
            // An L-shaped lava moat, two cells wide, on a stone floor
            List<BlockPos> moat = new ArrayList<>();
            for (int x = 8; x <= 14; x++) {
                for (int z = 8; z <= 14; z++) {
                    // Skipping cells where both x and z are over 9 leaves an L two cells wide
                    // along x 8..9 and z 8..9. That is 49 - 25 = 24 lava cells.
                    if (x > 9 && z > 9) continue;
                    h.m_177107_(x, 0, z, Blocks.f_50069_);
                    moat.add(WaterTestKit.lava(h, x, 1, z));
                }
            }

            ServerPlayer p = resident(h, 12, 12);
            UUID id = p.m_20148_();

            // Waves spawn on a strip beyond the moat
            BloodMoon.testSpawnMin = 3;
            BloodMoon.testSpawnBox = BoundingBox.m_162375_(
                    at(h, 1, 2, 10), at(h, 1, 2, 14));

            BloodMoonData data = BloodMoonData.get(level);
            h.m_246336_(BloodMoon.forceStart(level), "The Blood Moon would not rise");
            // Makes wave 1 due at once instead of after the usual delay.
            data.nextWaveAt = level.m_46467_();

            // Chunks from view + 3 to view + 6 away from P's chunk: once the
            // loaded set has stayed the same for 40 ticks, none may be added
            int view = level.m_7654_().m_6846_().m_11312_();
            // A block coordinate shifted right by 4 is its chunk coordinate, e.g. block x 37 is in
            // chunk 2.
            int pcx = p.m_146903_() >> 4;
            int pcz = p.m_146907_() >> 4;
            Set<Long> known = new HashSet<>(chunkRing(level, pcx, pcz,
                    view + 3, view + 6));
            // settled[0] is the tick the ring last gained a chunk, and settled[1] is the tick it
            // settled (-1 until then). Chunks loaded during setup are tolerated until 40 quiet
            // ticks pass. After that, any new chunk in the ring fails the test.
            long[] settled = {h.m_177436_(), -1};
            h.m_177423_(() -> {
                Set<Long> fresh = chunkRing(level, pcx, pcz, view + 3, view + 6);
                fresh.removeAll(known);
                if (settled[1] < 0) {
                    if (!fresh.isEmpty()) {
                        known.addAll(fresh);
                        settled[0] = h.m_177436_();
                    } else if (h.m_177436_() - settled[0] >= 40) {
                        settled[1] = h.m_177436_();
                    }
                    // Until the ring settles, new chunks are taken in and not checked.
                    return;
                }
                h.m_246336_(fresh.isEmpty(), "Chunks far beyond P's view were loaded"
                        + " (x, z from his chunk): " + fresh.stream()
                        .map(k -> ChunkPos.m_45592_(k) - pcx + ","
                                + (ChunkPos.m_45602_(k) - pcz))
                        .collect(Collectors.joining(" ")));
            });

            WaterCarrierZombie[] carrier = {null};
            int[] full = {0};
            h.m_177425_().m_177552_(() -> h.m_246336_(
                            data.wave == 1 && LavaWatch.probed(id),
                            "Wave 1 has not come (wave " + data.wave + ", probed "
                                    + LavaWatch.probed(id) + ", why: "
                                    + BloodMoon.lastSpawnFailure + ")"))
                    .m_177544_(5).m_177562_(() -> {
                        List<BloodMoonData.LavaSpot> mine = data.spotsOf(id);
                        // Level 1 and a single spot at the hut's centre show the probe found the
                        // moat before any carrier was sent.
                        h.m_246336_(LavaWatch.levelFor(level, data, id) == 1
                                        && mine.size() == 1
                                        && spotAt(h, mine.get(0), 12, 12),
                                "The moon's probe did not see P's moat: level "
                                        + LavaWatch.levelFor(level, data, id)
                                        + " " + spots(h, mine));
                        h.m_246336_(data.carriers.isEmpty()
                                        && carriersOf(h, p).isEmpty(),
                                "Wave 1 brought a carrier");
                        h.m_246336_(data.waveMobs.size() >= 5,
                                "Wave 1 brought " + data.waveMobs.size());
                        // Kill wave 1
                        for (UUID mob : List.copyOf(data.waveMobs)) {
                            Entity entity = level.m_8791_(mob);
                            if (entity instanceof Mob m) m.m_6074_();
                        }
                        // Backdate the wave's start by one wave length so the
                        // next wave is due
                        data.waveStart = level.m_46467_()
                                - (long) SZConfig.BLOOD_MOON_WAVE_SECONDS.get() * 20L;
                    })
                    .m_177552_(() -> h.m_246336_(
                            data.wave == 2 && !carriersOf(h, p).isEmpty(),
                            "Wave 2 brought no carrier (wave " + data.wave + ", "
                                    + data.mobs.size() + " about, why: "
                                    + BloodMoon.lastSpawnFailure + ")"))
                    .m_177562_(() -> {
                        carrier[0] = carriersOf(h, p).get(0);
                        full[0] = carrier[0].getWater();
                        h.m_246336_(carrier[0].getPersistentData()
                                                .m_128451_("zenrovel_bloodmoon_wave") == 2
                                        && data.carriers.equals(Set.of(carrier[0].m_20148_()))
                                        && data.waveMobs.size() > 1,
                                "The carrier is not counted as P's wave 2 carrier"
                                        + " (wave 2: " + data.waveMobs.size() + ")");
                    })
                    .m_177552_(() -> {
                        String across = causeway(h);
                        List<Mob> over = level.m_6443_(Mob.class,
                                WaterTestKit.around(h),
                                x -> x.m_6084_() && !(x instanceof WaterCarrierZombie)
                                        && x.getPersistentData().m_128471_("zenrovel_bloodmoon")
                                        && x.getPersistentData().m_128403_("zenrovel_bloodmoon_player")
                                        && x.getPersistentData()
                                                .m_128342_("zenrovel_bloodmoon_player").equals(id)
                                        && atTheHut(h, x));
                        h.m_246336_(!across.isEmpty() && !over.isEmpty(),
                                "No causeway"
                                + (across.isEmpty() ? "" : " (one at" + across + ")")
                                + " or nobody at the hut (" + over.size() + "); quenched "
                                + moat.stream().filter(c -> !WaterTestKit.isLava(h, c)).count()
                                + " of " + moat.size()
                                + WaterTestKit.describe(h, carrier[0]));
                    })
                    .m_177562_(() -> {
                        // Spent water is the proof that the causeway came from the carrier's
                        // quenching.
                        h.m_246336_(carrier[0].getWater() < full[0],
                                "The carrier spent no water: "
                                        + WaterTestKit.describe(h, carrier[0]));
                        h.m_246336_(settled[1] >= 0,
                                "The chunks round P never settled");
                        // The water is removed and the moon stopped before the lava is drained, so
                        // nothing is left running or flowing into other tests.
                        WaterTestKit.noWater(h);
                        BloodMoon.forceStop(level);
                        WaterTestKit.drain(h);
                        h.m_177412_();
                    });
        });
    }

    /** Lists the moat rows whose two lava cells are both gone; empty if there
     * is no such row. */
    private static String causeway(GameTestHelper h) {
        // A row counts only when both of its cells are free of lava, since one quenched cell still
        // leaves lava across a two-wide moat.
        StringBuilder rows = new StringBuilder();
        for (int z = 8; z <= 14; z++) {
            if (!WaterTestKit.isLava(h, at(h, 8, 1, z))
                    && !WaterTestKit.isLava(h, at(h, 9, 1, z))) {
                rows.append(" x 8..9 z ").append(z);
            }
        }
        // The arm along z 8..9 starts at x 10, because columns 8..9 of that arm are covered by the
        // loop above.
        for (int x = 10; x <= 14; x++) {
            if (!WaterTestKit.isLava(h, at(h, x, 1, 8))
                    && !WaterTestKit.isLava(h, at(h, x, 1, 9))) {
                rows.append(" x ").append(x).append(" z 8..9");
            }
        }
        return rows.toString();
    }

    private static boolean atTheHut(GameTestHelper h, Mob mob) {
        // The position is made relative to the test's origin so it can be compared with the layout
        // coordinates.
        BlockPos rel = mob.m_20183_().m_121996_(h.m_177449_(BlockPos.f_121853_));
        // The box is x and z 10..14, y 2..3. It holds the hut and a ring round it at standing
        // height.
        return rel.m_123341_() >= 10 && rel.m_123341_() <= 14
                && rel.m_123343_() >= 10 && rel.m_123343_() <= 14
                && rel.m_123342_() >= 2 && rel.m_123342_() <= 3;
    }

    /** Keys of the loaded chunks whose Chebyshev distance from (cx, cz) is
     * from r0 to r1. */
    private static Set<Long> chunkRing(ServerLevel level, int cx, int cz,
                                        int r0, int r1) {
        Set<Long> loaded = new HashSet<>();
        for (int x = cx - r1; x <= cx + r1; x++) {
            for (int z = cz - r1; z <= cz + r1; z++) {
                // Cells nearer than r0 are skipped, so only the band from r0 to r1 is counted.
                if (Math.max(Math.abs(x - cx), Math.abs(z - cz)) < r0) continue;
                // Only chunks that are already loaded are listed. Testing for a chunk does not
                // load one here.
                if (level.m_7726_().m_7131_(x, z) != null) {
                    loaded.add(ChunkPos.m_45589_(x, z));
                }
            }
        }
        return loaded;
    }

    /**
     * Lava on top of a stone wall is taken by the scan as a HIGH target and
     * is quenched by a thrown bucket that costs at least 4 water.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_ledge", m_177042_ = 800)
    public static void ledgePoolIsQuenchedByAThrow(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // With brute throws off, any thrown bucket seen must come from the carrier.
            SZConfig.testBruteThrow = false;
            WaterTestKit.corridor(h, 7, 9, 7);
            // A stone wall three high with a lava channel on top between two
            // stone rims
            List<BlockPos> pool = new ArrayList<>();
            for (int z = 7; z <= 9; z++) {
                for (int x = 9; x <= 11; x++) {
                    // The wall is solid stone from y 2 to 4. The rims at x 9 and 11 on y 5 hold
                    // the lava at x 10 between them.
                    for (int y = 2; y <= 4; y++) h.m_177107_(x, y, z, Blocks.f_50069_);
                }
                h.m_177107_(9, 5, z, Blocks.f_50069_);
                h.m_177107_(11, 5, z, Blocks.f_50069_);
                pool.add(WaterTestKit.lava(h, 10, 5, z));
            }

            BlockPos feet = at(h, 7, 2, 8);
            List<LavaScan.Target> targets = LavaScan.targets(level,
                    Vec3.m_82539_(feet), feet, Vec3.m_82539_(at(h, 14, 2, 8)),
                    x -> false, true, SZConfig.waterHighReach());
            // Every target must be HIGH and in the pool. A target at ground level would mean the
            // scan found something other than the ledge.
            h.m_246336_(!targets.isEmpty() && targets.stream().allMatch(t ->
                            t.kind() == LavaScan.Kind.HIGH && pool.contains(t.pos())),
                    "The scan does not take the pool on the wall for a throw: "
                            + describe(h, targets));

            WaterCarrierZombie carrier = WaterTestKit.fireproof(h, 4, 8);
            int full = carrier.getWater();
            WaterTestKit.keepsWanting(h, carrier, 14, 8);

            boolean[] thrown = {false};
            long[] quenched = {-1};
            h.m_177423_(() -> {
                // Once a bucket has been seen, the flag stays set, so a bucket that landed before
                // the check is still counted.
                thrown[0] |= !WaterTestKit.buckets(h).isEmpty();
                if (quenched[0] < 0) {
                    // The quench is detected as soon as any one pool cell has changed to the block
                    // being checked.
                    if (pool.stream().anyMatch(q -> level.m_8055_(q).m_60713_(Blocks.f_50080_))) {
                        quenched[0] = h.m_177436_();
                        h.m_246336_(thrown[0], "The pool was quenched, but no bucket was thrown");
                        h.m_246336_(full - carrier.getWater() >= 4,
                                "The throw cost " + (full - carrier.getWater()) + " water");
                    } else if (h.m_177436_() > 600) {
                        h.m_177284_("No bucket quenched the pool on the wall within 600 ticks:"
                                + pool.stream().map(q -> " " + block(h, q)).collect(Collectors.joining())
                                + WaterTestKit.describe(h, carrier));
                    }
                    return;
                }
                // The test waits until no thrown bucket is left and 20 ticks have passed since the
                // quench, so cleanup does not race a bucket still in flight.
                if (WaterTestKit.buckets(h).isEmpty() && h.m_177436_() - quenched[0] > 20) {
                    WaterTestKit.noWater(h);
                    WaterTestKit.drain(h);
                    h.m_177412_();
                }
            });
        });
    }

    /**
     * A carrier drawn towards a player stays at least 3 blocks off him and
     * keeps its barrel and water and takes no target.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_keepaway", m_177042_ = 400)
    public static void carrierKeepsOffPlayers(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerPlayer player = NestTestKit.player(h, 8, 8);
            WaterCarrierZombie carrier = WaterTestKit.carrier(h, 6, 8);
            int full = carrier.getWater();
            WaterTestKit.keepsWanting(h, carrier, 8, 8);
            long from = h.m_177436_();
            double[] nearest = {Double.MAX_VALUE};
            h.m_177423_(() -> {
                long t = h.m_177436_() - from;
                double d = Math.sqrt(carrier.m_20280_(player));
                // The first 60 ticks are not counted, so the approach from the spawn point does
                // not count against the 3-block rule.
                if (t >= 60) nearest[0] = Math.min(nearest[0], d);
                if (t >= 300) {
                    h.m_246336_(nearest[0] >= 3.0, "It came within "
                            + String.format("%.2f", nearest[0]) + " of the player"
                            + WaterTestKit.describe(h, carrier));
                    h.m_246336_(carrier.m_6084_() && carrier.hasBarrel()
                                    && carrier.getWater() == full && carrier.m_5448_() == null,
                            "It changed: " + WaterTestKit.describe(h, carrier));
                    h.m_177412_();
                }
            });
        });
    }

    /**
     * Lava in a walled pocket with no cell to splash it from is blacklisted
     * within 150 ticks, with no water spent on it.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_nostand", m_177042_ = 300)
    public static void unreachableStandIsDroppedQuickly(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            // A wall at x 12 and a stone pen round the lava cell, its outer
            // ring two blocks high
            for (int z = 1; z <= 14; z++) {
                // The wall at x 12 keeps the carrier on the pen side of the arena.
                for (int y = 2; y <= 4; y++) h.m_177107_(12, y, z, Blocks.f_50069_);
            }
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    int ring = Math.max(Math.abs(dx), Math.abs(dz));
                    // Ring 1 is stone at y 2 round the lava. Ring 2 is two high at y 2..3, so no
                    // cell next to the lava can be stood on or reached.
                    if (ring >= 1) h.m_177107_(8 + dx, 2, 8 + dz, Blocks.f_50069_);
                    if (ring == 2) h.m_177107_(8 + dx, 3, 8 + dz, Blocks.f_50069_);
                }
            }
            BlockPos lava = WaterTestKit.lava(h, 8, 1, 8);
            WaterCarrierZombie carrier = WaterTestKit.fireproof(h, 3, 8);
            int full = carrier.getWater();
            WaterTestKit.keepsWanting(h, carrier, 14, 8);
            long from = h.m_177436_();
            h.m_177423_(() -> {
                long t = h.m_177436_() - from;
                if (carrier.blacklisted(lava)) {
                    // A blacklist with unchanged water, no swings and lava still present shows the
                    // target was given up without being tried.
                    h.m_246336_(carrier.getWater() == full && carrier.swings == 0
                                    && WaterTestKit.isLava(h, lava),
                            "It spent water on the pocket" + WaterTestKit.describe(h, carrier));
                    WaterTestKit.drain(h);
                    h.m_177412_();
                } else if (t > 150) {
                    h.m_177284_("The target with no way to a cell to splash it from"
                            + " was not given up in 150 ticks" + WaterTestKit.describe(h, carrier));
                }
            });
        });
    }

}
