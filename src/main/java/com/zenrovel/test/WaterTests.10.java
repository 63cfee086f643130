package com.zenrovel.test;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.zenrovel.SZConfig;
import com.zenrovel.entity.WaterCarrierZombie;
import com.zenrovel.event.BloodMoon;
import com.zenrovel.event.BloodMoonData;
import com.zenrovel.event.LavaWatch;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestMemory;
import com.zenrovel.nest.NestSim;
import com.zenrovel.nest.SimEnv;
import com.zenrovel.nest.raid.Lesson;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidPlanner;
import com.zenrovel.nest.raid.RaidRole;
import com.zenrovel.nest.raid.RaidSettings;
import com.zenrovel.world.LavaScan;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class WaterTests {

    /**
     * A Blood Moon wave against a remembered lava base brings its water carriers on top of the
     * zombie cap: with room for one, the wave brings four carriers and one other zombie.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_moon_more", m_177042_ = 300)
    public static void moonWaveBringsCarriersOnTop(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            SZConfig.testRaidHouseExtent = 1;
            ServerPlayer p = resident(h, 8, 8);
            UUID id = p.m_20148_();
            BloodMoonData data = moon(h);
            BlockPos home = at(h, 8, 2, 8);
            data.rememberLava(id, home.m_123341_(), home.m_123343_(), today(h), 1);

            int cap = SZConfig.BLOOD_MOON_MAX_ZOMBIES.get();
            // One below the cap: room for a single zombie.
            for (int i = 0; i < cap - 1; i++) data.track(UUID.randomUUID(), id);
            // With one lava level and room for a single zombie, four carriers are still owed.
            // Carriers do not count against the room, so the wave should bring all four plus one
            // plain zombie.
            h.m_246336_(LavaWatch.levelFor(level, data, id) == 1
                    && BloodMoon.room(data, p, cap) == 1
                    && LavaWatch.carriersFor(level, data, id, 1, 2) == 4,
                    "Before the wave: level " + LavaWatch.levelFor(level, data, id) + ", room "
                    + BloodMoon.room(data, p, cap) + ", carriers "
                    + LavaWatch.carriersFor(level, data, id, 1, 2));

            // Start the next wave right away.
            BloodMoon.testSpawnMin = 3;
            BloodMoon.testSpawnMax = 7;
            data.wave = 1;
            data.waveSize = 0;
            data.waveMobs.clear();
            // Moving the wave start 400 ticks into the past, with the wave size reset to zero,
            // makes tick treat the next wave as due now rather than after the usual wait.
            data.waveStart = level.m_46467_() - 400;
            BloodMoon.tick(level);
            h.m_177306_(60, () -> {
                List<WaterCarrierZombie> his = carriersOf(h, p);
                // Zombies in the wave that are not carriers are the ones that count against the
                // cap. Exactly one of them fits the single free slot.
                long plain = data.waveMobs.stream().filter(u -> !data.carriers.contains(u)).count();
                h.m_246336_(data.wave == 2
                        && his.size() == 4 && data.carriersFor(id) == 4 && plain == 1,
                        "Wave " + data.wave + ": " + his.size() + " carriers came ("
                        + data.carriersFor(id) + " counted), " + plain
                        + " others (why: " + BloodMoon.lastSpawnFailure + ")");
                // After the wave the cap is full, yet four carriers are still planned for the next
                // wave, because carriers sit on top of the cap.
                h.m_246336_(BloodMoon.room(data, p, cap) == 0
                        && LavaWatch.carriersFor(level, data, id, 1, 3) == 4,
                        "After the wave: room " + BloodMoon.room(data, p, cap) + ", carriers next "
                        + LavaWatch.carriersFor(level, data, id, 1, 3));
                // Stops the Blood Moon so the moon state does not carry over into the tests that
                // follow in the same level.
                BloodMoon.forceStop(level);
                h.m_177412_();
            });
        });
    }

    /**
     * A raid on a lava base adds four water carriers to the party without changing its size or
     * its other roles. The nest notes a lava base only for lava remembered for the target's own
     * owner, and then takes in water carriers night by night.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_raid_four", m_177042_ = 100)
    public static void raidOnALavaBaseTakesFourCarriers(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            RaidSettings s = RaidSettings.DEFAULTS;
            List<RaidPlanner.Candidate> pool = new ArrayList<>();
            pool.addAll(RaidTestKit.virtual("zenrovel:brute#-", 1));
            pool.addAll(RaidTestKit.virtual("minecraft:zombie#miner:iron", 2));
            pool.addAll(RaidTestKit.virtual("minecraft:zombie#warrior:iron", 10));
            pool.addAll(RaidTestKit.virtual("minecraft:zombie#normal", 10));
            pool.addAll(RaidTestKit.virtual("zenrovel:water_carrier#-", 6));

            // The lava lesson leaves the party's own size alone.
            int size = RaidPlanner.partySize(pool.size(), false, 0, Lesson.LAVA.bit, false, s);
            h.m_246336_(size == RaidPlanner.partySize(pool.size(), false, 0, 0, false, s),
                    "LAVA changed the party's own size: " + size);
            List<RaidPlanner.Pick> lava = RaidPlanner.compose(
                    pool, size, Lesson.LAVA.bit, false, false, s);
            List<RaidPlanner.Pick> dry = RaidPlanner.compose(pool, size, 0, false, false, s);
            h.m_246336_(RaidTestKit.count(lava, RaidRole.QUENCHER) == 4
                    && RaidTestKit.count(lava, "zenrovel:water_carrier#-") == 4
                    && lava.size() == size + 4
                    && RaidTestKit.count(lava, RaidRole.FIGHTER) == RaidTestKit.count(dry, RaidRole.FIGHTER)
                    && RaidTestKit.count(lava, RaidRole.BREAKER) == RaidTestKit.count(dry, RaidRole.BREAKER)
                    && RaidTestKit.count(dry, "zenrovel:water_carrier#-") == 0,
                    "A party of " + size + " against a lava base: " + lava + " (without: " + dry + ")");

            // No lava remembered near the base yet.
            BlockPos base = at(h, 8, 2, 8);
            UUID owner = UUID.randomUUID();
            NestMemory.TargetMemory t = new NestMemory.TargetMemory(base, owner, 500, 0, today(h), 0L);
            h.m_246336_(RaidDirector.partyLessons(level, t) == 0,
                    "A base with no lava taken for one: " + RaidDirector.partyLessons(level, t));

            // Another player's lava near the base does not count for its owner.
            BloodMoonData moon = BloodMoonData.get(level.m_7654_().m_129783_());
            // The lava is remembered under a random player id, ten blocks away, so it belongs to
            // someone other than the target's owner and must not count.
            moon.rememberLava(UUID.randomUUID(), base.m_123341_() + 10, base.m_123343_(), today(h), 0);
            h.m_246336_(RaidDirector.partyLessons(level, t) == 0,
                    "A neighbour's lava base taken for the owner's: " + RaidDirector.partyLessons(level, t));

            // A nest target without its owner's lava notes nothing.
            long g = 7_000_000L;
            long day = today(h);
            Nest n = lavaNest(h, 9460, g, day, day);
            NestMemory.TargetMemory known = n.memory.targets.get(0);
            // The nest's first target is turned into this base, with its lessons cleared and its
            // owner set, so the next checks run against a known target with no lesson noted yet.
            known.lessons = 0;
            known.pos = base;
            known.owners.clear();
            known.owners.add(owner);
            // A lavaProbeDay of -1 means no probe has been noted. Without lava of the owner's own,
            // noting fails and nothing is learned by the next day.
            h.m_246336_(!RaidDirector.noteLavaBases(level, n) && known.lavaProbeDay == -1
                    && !NestSim.learnedLava(n, day + 1),
                    "A base with no lava of its owner's noted: " + known.lavaProbeDay);

            moon.rememberLava(owner, base.m_123341_() + 4, base.m_123343_() + 3, today(h), 0);
            h.m_246336_(RaidDirector.partyLessons(level, t) == Lesson.LAVA.bit && t.lessons == 0,
                    "The probe's lava base: lessons " + RaidDirector.partyLessons(level, t)
                    + ", learned " + t.lessons);
            // Once noted, the lesson holds the day after but has gone 31 days later. Its own
            // lessons field stays 0, because the probe day carries the lesson.
            h.m_246336_(RaidDirector.noteLavaBases(level, n)
                    && known.lavaProbeDay == today(h) && known.lessons == 0
                    && NestSim.learnedLava(n, day + 1) && !NestSim.learnedLava(n, day + 1 + 30 + 1),
                    "The probe's lava base not noted for the nest: " + known.lavaProbeDay);

            // Two water carriers join the nest each night.
            NestBank bank = new NestBank();
            SimEnv env = SimEnv.of(level).withNights(2, 0, false).withCollectors(0).withBanks(x -> bank);
            for (int nights = 1; nights <= 2; nights++) {
                // Each simulated night adds two carriers to the nest, so after n nights there are
                // 2n.
                night(n, env, g, day, nights);
                h.m_246336_(n.virtual.getInt("zenrovel:water_carrier#-") == 2 * nights,
                        "Night " + nights + " after the probe: " + n.virtual);
            }
            h.m_177412_();
        });
    }

    /**
     * A lava ledge in front of a lava moat: the scan finds the ledge first and the moat behind it,
     * and the carrier splashes the moat without blacklisting the ledge cell by cell or throwing a
     * bucket.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_ledge_wait", m_177042_ = 400)
    public static void ledgeDoesNotHoldUpTheSplash(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            SZConfig.testBruteThrow = false;
            WaterTestKit.corridor(h, 7, 9, 7);

            // A raised ledge of lava on a stone wall.
            List<BlockPos> ledge = new ArrayList<>();
            for (int x = 3; x <= 5; x++) {
                // A stone column under each ledge cell and a stone block in front of it hold the
                // lava up at y=5, clear of the corridor floor.
                for (int y = 2; y <= 4; y++) h.m_177107_(x, y, 9, Blocks.f_50069_);
                h.m_177107_(x, 5, 8, Blocks.f_50069_);
                ledge.add(WaterTestKit.lava(h, x, 5, 9));
            }
            // Close both ends of the ledge.
            h.m_177107_(2, 5, 9, Blocks.f_50069_);
            h.m_177107_(6, 5, 9, Blocks.f_50069_);
            WaterTestKit.moat(h, 7, 8);

            // The moat's floor cells.
            List<BlockPos> moat = new ArrayList<>();
            for (int x = 7; x <= 8; x++) {
                for (int z = 7; z <= 9; z++) moat.add(at(h, x, 1, z));
            }

            // The scan from where the carrier stands.
            BlockPos feet = at(h, 2, 2, 8);
            List<LavaScan.Target> targets = LavaScan.targets(
                    level, Vec3.m_82539_(feet), feet,
                    Vec3.m_82539_(at(h, 14, 2, 8)),
                    p -> false, true, SZConfig.waterHighReach());
            h.m_246336_(!targets.isEmpty() && targets.get(0).kind() == LavaScan.Kind.HIGH
                    && targets.stream().anyMatch(t -> t.kind() == LavaScan.Kind.FLOOR && moat.contains(t.pos())),
                    "Not a ledge first and the moat behind it: " + describe(h, targets));

            WaterCarrierZombie carrier = WaterTestKit.fireproof(h, 2, 8);
            // With 3 water the carrier must splash by hand. A bucket that turns up means it threw
            // one.
            carrier.setWater(3);
            WaterTestKit.keepsWanting(h, carrier, 14, 8);
            long from = h.m_177436_();
            // Done once the moat holds water; gives up after 300 ticks.
            h.m_177423_(() -> {
                // The moat counts as splashed once any floor cell holds water.
                if (moat.stream().anyMatch(p -> level.m_8055_(p).m_60713_(Blocks.f_50080_))) {
                    // None of the ledge cells may be on the carrier's skip list at the moment the
                    // moat first gets water.
                    List<BlockPos> skipped = ledge.stream().filter(carrier::skips).toList();
                    h.m_246336_(skipped.isEmpty(),
                            "The ledge was blacklisted cell by cell before the splash: " + skipped);
                    h.m_246336_(WaterTestKit.buckets(h).isEmpty(), "A bucket was thrown with 3 water");
                    WaterTestKit.noWater(h);
                    WaterTestKit.drain(h);
                    h.m_177412_();
                } else if (h.m_177436_() - from > 300) {
                    h.m_177284_("The moat behind the ledge was not splashed within 300 ticks"
                            + WaterTestKit.describe(h, carrier));
                }
            });
        });
    }

    /**
     * Asking whether a spot is reachable does not touch the current walk: the path to A and its
     * target stay, and a later walk into B follows its own path.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_probe", m_177042_ = 100)
    public static void standCheckLeavesTheWalkAlone(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            WaterCarrierZombie carrier = WaterTestKit.carrier(h, 2, 2);
            h.m_177306_(10, () -> {
                BlockPos a = at(h, 12, 2, 2);
                BlockPos b = at(h, 2, 2, 12);
                h.m_246336_(carrier.m_20096_(), "Not on its feet");
                h.m_246336_(carrier.walkInto(a, 0.9) && a.equals(carrier.m_21573_().m_26567_()),
                        "No walk into A");
                Path toA = carrier.m_21573_().m_26570_();

                // Checking B leaves the path to A in place.
                h.m_246336_(Boolean.TRUE.equals(carrier.reachable(b)), "B not reachable");
                // The path must be the same object, not just an equal one. This shows the
                // reachability check built its own path rather than swapping out the navigation's
                // current one.
                h.m_246336_(carrier.m_21573_().m_26570_() == toA
                        && a.equals(carrier.m_21573_().m_26567_()),
                        "The check touched the walk: its target now " + carrier.m_21573_().m_26567_());
                // The later walk must end at B, so the path it follows is a new one rather than
                // the old path to A.
                h.m_246336_(carrier.walkInto(b, 0.9)
                        && b.equals(carrier.m_21573_().m_26570_().m_77406_()),
                        "The walk into B follows another path: " + carrier.m_21573_().m_26570_().m_77406_());
                h.m_177412_();
            });
        });
    }

    /**
     * The carrier cap migration, through real files: an old file on the old default is moved to
     * 4 once, a value set after the update or an admin's own value stays.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_cfg_1823", m_177042_ = 100)
    public static void configMigratesTheCarrierCapOnce(GameTestHelper h) {
        setup(h);
        // The defaults and the running server's config.
        h.m_246336_(SZConfig.WATER_MAX_PER_PLAYER.getDefault() == 4
                && SZConfig.WATER_PER_WAVE.getDefault() == 2
                && SZConfig.WATER_NEST_CARRIERS.getDefault() == 4,
                "The 1.9.9.4 defaults: " + SZConfig.WATER_MAX_PER_PLAYER.getDefault() + " / "
                + SZConfig.WATER_PER_WAVE.getDefault() + " / " + SZConfig.WATER_NEST_CARRIERS.getDefault());
        h.m_246336_(SZConfig.CONFIG_VERSION.get() == 11 && SZConfig.WATER_MAX_PER_PLAYER.get() == 4
                && SZConfig.WATER_PER_WAVE.get() == 2 && SZConfig.WATER_NEST_CARRIERS.get() == 4,
                "The server's config: version " + SZConfig.CONFIG_VERSION.get()
                + ", maxPerPlayer " + SZConfig.WATER_MAX_PER_PLAYER.get());

        // A version 2 file on the old default is migrated once; a second pass changes nothing.
        java.nio.file.Path dir = null;
        try {
            dir = Files.createTempDirectory("sz-config-1823");
            CommentedFileConfig v2 = cfgFile(dir.resolve("v2.toml"),
                    "[raids]\n\tpartyShare = 0.4\n[waterCarrier]\n\tmaxPerPlayer = 2\n[internal]\n\tconfigVersion = 2\n");
            List<String> changed = new ArrayList<>();
            // The list gathers every change the migration makes, step by step, so the test can
            // check the order as well as the end value: the old 2 passes through 8 before it
            // settles at 4.
            int from = SZConfig.migrate(v2, changed);
            h.m_246336_(from == 2 && cfgNumber(v2, "waterCarrier.maxPerPlayer") == 4
                    && cfgNumber(v2, "internal.configVersion") == 11
                    && cfgNumber(v2, "raids.partyShare") == 0.4
                    && changed.equals(List.of("waterCarrier.maxPerPlayer 8", "waterCarrier.maxPerPlayer 4")),
                    "1.8.2.2's file: from " + from
                    + ", maxPerPlayer " + cfgNumber(v2, "waterCarrier.maxPerPlayer")
                    + ", changed " + changed);
            // The file now says version 11, so setting the value back to 2 stands for an admin's
            // choice made after the update. A second migration must return -1 and leave that value
            // alone.
            v2.set("waterCarrier.maxPerPlayer", 2);
            h.m_246336_(SZConfig.migrate(v2) == -1 && cfgNumber(v2, "waterCarrier.maxPerPlayer") == 2,
                    "The admin's 2 after the update was changed");
            v2.close();

            // An admin's own value in a version 2 file stays.
            CommentedFileConfig own = cfgFile(dir.resolve("own.toml"),
                    "[waterCarrier]\n\tmaxPerPlayer = 3\n[internal]\n\tconfigVersion = 2\n");
            // A value that differs from the old default of 2 counts as the admin's own. The
            // version is still raised to 11, but the 3 stays.
            h.m_246336_(SZConfig.migrate(own) == 2 && cfgNumber(own, "waterCarrier.maxPerPlayer") == 3
                    && cfgNumber(own, "internal.configVersion") == 11,
                    "The admin's 3: " + cfgNumber(own, "waterCarrier.maxPerPlayer"));
            own.close();

            // A version 1 file.
            CommentedFileConfig v1 = cfgFile(dir.resolve("v1.toml"),
                    "[raids]\n\tmaxParty = 12\n[waterCarrier]\n\tmaxPerPlayer = 2\n[internal]\n\tconfigVersion = 1\n");
            // A version 1 file goes through every step from 1 onward, so the raid party cap
            // changes from 12 to 20 along with the carrier cap.
            h.m_246336_(SZConfig.migrate(v1) == 1 && cfgNumber(v1, "raids.maxParty") == 20
                    && cfgNumber(v1, "waterCarrier.maxPerPlayer") == 4
                    && cfgNumber(v1, "internal.configVersion") == 11,
                    "1.8.2.1's file: maxParty " + cfgNumber(v1, "raids.maxParty")
                    + ", maxPerPlayer " + cfgNumber(v1, "waterCarrier.maxPerPlayer"));
            v1.close();

            // A file with no version at all.
            CommentedFileConfig v0 = cfgFile(dir.resolve("v0.toml"), "[nest]\n\tmaxResidents = 36\n");
            // With no version key at all, the file is read as version 0, and the water keys come
            // from the spec's defaults that cfgFile filled in.
            h.m_246336_(SZConfig.migrate(v0) == 0 && cfgNumber(v0, "waterCarrier.maxPerPlayer") == 4
                    && cfgNumber(v0, "waterCarrier.perWave") == 2,
                    "1.8.1's file: maxPerPlayer " + cfgNumber(v0, "waterCarrier.maxPerPlayer"));
            v0.close();
        } catch (IOException e) {
            // Wrapped as unchecked so the lambda-free test method can fail the test without
            // declaring IOException.
            throw new UncheckedIOException(e);
        } finally {
            if (dir != null) {
                try (Stream<java.nio.file.Path> walk = Files.walk(dir)) {
                    // Children are deleted before their parents: the reverse order of the walk
                    // puts deeper paths first, so every directory is empty by the time its own
                    // delete runs.
                    walk.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
                } catch (IOException ignored) {
                }
            }
        }
        h.m_177412_();
    }

    private static CommentedFileConfig cfgFile(java.nio.file.Path path, String toml) throws IOException {
        Files.writeString(path, toml);
        // sync() makes each set write through to the file on disk, so the migration runs against a
        // real file.
        CommentedFileConfig config = CommentedFileConfig.builder(path, TomlFormat.instance())
                .sync().build();
        config.load();
        // Fill in the keys the spec knows, as at load.
        SZConfig.SPEC.correct(config);
        return config;
    }

    private static double cfgNumber(Config config, String path) {
        // A missing key or a value that is not a number reads as -1, so a failed check shows -1 in
        // its message rather than throwing.
        return config.get(path) instanceof Number number ? number.doubleValue() : -1;
    }
}
