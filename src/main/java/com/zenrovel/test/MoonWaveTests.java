/*
 * GameTests for the blood moon: its schedule, the config migrations, the wave count and the makeup
 * of each wave, and full server runs through the waves, the last wave, the retreat, the trickle,
 * the early last wave, the endless moon and the moon guard. Every test first calls setup, because
 * the overrides it writes are static fields that some tests change. The server tests wait for a
 * loaded world, then put BloodMoonData into the state they need with the helpers mobsOf, beat and
 * due. They then call BloodMoon.tick directly and check the fields, the bar and the messages it
 * leaves. The steps that must wait run as a chained sequence of delayed callbacks.
 */
package com.zenrovel.test;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.zenrovel.SZConfig;
import com.zenrovel.ai.Role;
import com.zenrovel.event.BloodMoon;
import com.zenrovel.event.BloodMoonData;
import com.zenrovel.event.BloodMoonWaves;
import com.zenrovel.event.ModDays;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.reward.ModAdvancements;
import com.zenrovel.warrior.WarriorKind;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerSleepInBedEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * GameTests for the blood moon's waves, the retreat, the trickle, the mutant and the moon guard.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class MoonWaveTests {
    private static final String ARENA = "arena";

    /**
     * Calls the shared setup, then sets the blood moon overrides that every test here starts from.
     * The static fields keep their values between tests, and some tests change them: the endless
     * test sets the wave count to 0 and the fallback test moves the mutant arrival. Calling this
     * first puts them back.
     */
    private static void setup(GameTestHelper h) {
        ZenroVelTests.setup(h);
        SZConfig.testBloodMoonWaves = -1;
        SZConfig.testWarriors = true;
        // The mutant comes late unless a test moves it
        SZConfig.testMutantArrival = 13000;
        BloodMoon.testSpawnMin = 3;
        BloodMoon.testSpawnMax = 7;
    }

    /** The moon zombies of one player. */
    static List<Mob> mobsOf(ServerLevel level, BloodMoonData data, ServerPlayer player) {
        // Walks data.owners, which maps a mob's id to the id of the player it belongs to. An entry
        // is kept only when its owner is this player and its id resolves in the level to a living
        // Mob. Tracked ids with no entity are skipped, so the result counts only mobs that exist,
        // and it can be empty.
        List<Mob> out = new ArrayList<>();
        for (Map.Entry<UUID, UUID> e : data.owners.entrySet()) {
            if (!e.getValue().equals(player.m_20148_())) continue;
            if (level.m_8791_(e.getKey()) instanceof Mob mob && mob.m_6084_()) out.add(mob);
        }
        return out;
    }

    /** Removes every wave mob, as if the wave were beaten. */
    static void beat(ServerLevel level, BloodMoonData data) {
        // Loops over a copy, so the loop is not disturbed if removing a mob changes data.waveMobs.
        // Ids with no entity in the level are skipped.
        for (UUID id : List.copyOf(data.waveMobs)) {
            Entity e = level.m_8791_(id);
            if (e != null) e.m_146870_();
        }
    }

    /** Makes the wave after the given one due now, with the current wave's start long past. */
    static void due(ServerLevel level, BloodMoonData data, int wave) {
        // Puts the moon at the given wave with a size of 20, a start 10000 ticks back and the next
        // wave due at the current game time. The next BloodMoon.tick then starts wave + 1. For
        // example, due(level, data, 5) followed by a tick leaves data.wave at 6.
        long now = level.m_46467_();
        data.wave = wave;
        data.waveSize = 20;
        data.waveStart = now - 10000L;
        data.nextWaveAt = now;
    }

    /**
     * The checks use pure static helpers, with a first day of 10 and an interval of 7, so moon
     * days are 10, 17, 24 … 45, 52, 59. In daysToNext the last argument is the last real moon day,
     * and -1 means there is none. Day 50 with no moon so far gives 2, counting to 52. A moon on 45
     * also gives 2, because 52 is 7 days on. A moon on 49 gives 9: day 52 is only 3 days later, so
     * the next moon is 59. guardHolds(52, 49, 7) fails for the same reason, while 56 is a full 7
     * days after 49.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_196_wave_schedule", m_177042_ = 100)
    public static void moonScheduleIsTenThenEverySeven(GameTestHelper h) {
        setup(h);
        // Moons on day 10, then every 7 days
        h.m_246336_(!BloodMoon.scheduleDay(9, 10, 7)
                && BloodMoon.scheduleDay(10, 10, 7)
                && !BloodMoon.scheduleDay(11, 10, 7)
                && BloodMoon.scheduleDay(17, 10, 7)
                && BloodMoon.scheduleDay(24, 10, 7)
                && !BloodMoon.scheduleDay(21, 10, 7), "Not 10, 17, 24...");
        // The schedule's defaults
        h.m_246336_(SZConfig.BLOOD_MOON_FIRST_DAY.getDefault() == 10
                && SZConfig.BLOOD_MOON_INTERVAL.getDefault() == 7,
                "Defaults: " + SZConfig.BLOOD_MOON_FIRST_DAY.getDefault()
                        + " / " + SZConfig.BLOOD_MOON_INTERVAL.getDefault());
        // The server's own config is on the current version
        h.m_246336_(SZConfig.BLOOD_MOON_FIRST_DAY.get() == 10
                        && SZConfig.CONFIG_VERSION.get() == 11,
                "The server's config: firstDay " + SZConfig.BLOOD_MOON_FIRST_DAY.get()
                        + ", version " + SZConfig.CONFIG_VERSION.get());
        // The countdown to the next moon
        h.m_246336_(BloodMoon.daysToNext(50, false, 10, 7, 49) == 9
                        && BloodMoon.daysToNext(50, false, 10, 7, -1) == 2
                        && BloodMoon.daysToNext(50, false, 10, 7, 45) == 2
                        && BloodMoon.daysToNext(52, true, 10, 7, 52) == 7
                        && BloodMoon.daysToNext(3, false, 10, 7, -1) == 7,
                "The countdown: " + BloodMoon.daysToNext(50, false, 10, 7, 49)
                        + ", " + BloodMoon.daysToNext(50, false, 10, 7, -1));
        // The guard's rule, by the last real moon day
        h.m_246336_(BloodMoon.guardHolds(52, -1, 7)
                        && !BloodMoon.guardHolds(52, 49, 7)
                        && BloodMoon.guardHolds(56, 49, 7),
                "The guard's rule");
        // The new fields' round trip
        BloodMoonData d = new BloodMoonData();
        // Fills the fields in one at a time, writes them to a tag and reads them back. Each field
        // must then come back unchanged, and the player set must hold exactly the one id.
        UUID who = UUID.randomUUID();
        d.moonDay = 31;
        d.lastRealDay = 24;
        d.waves = 7;
        d.retreat = true;
        d.nextTrickleAt = 12345;
        d.lastWavePlayers.add(who);
        CompoundTag tag = d.m_7176_(new CompoundTag());
        BloodMoonData back = BloodMoonData.read(tag);
        h.m_246336_(back.lastRealDay == 24 && back.waves == 7 && back.retreat
                        && back.nextTrickleAt == 12345L
                        && back.lastWavePlayers.equals(Set.of(who)),
                "The round trip: last real " + back.lastRealDay
                        + ", waves " + back.waves + ", retreat " + back.retreat
                        + ", trickle " + back.nextTrickleAt
                        + ", players " + back.lastWavePlayers);
        // An old save without the new fields: the last real day falls back to the moon day
        CompoundTag old = tag.m_6426_();
        // Dropping these keys from a copy of the tag mimics an older save. read must then fall
        // back to the moon day 31 for the last real day, 0 waves, no retreat and an empty player
        // set.
        for (String key : List.of("LastRealDay", "Waves", "Retreat", "NextTrickle", "LastWavePlayers")) {
            old.m_128473_(key);
        }
        BloodMoonData was = BloodMoonData.read(old);
        h.m_246336_(was.lastRealDay == 31 && was.waves == 0 && !was.retreat
                        && was.lastWavePlayers.isEmpty(),
                "A 1.9.5 save: last real " + was.lastRealDay + ", waves " + was.waves);
        h.m_177412_();
    }

    /**
     * Writes small TOML files into a temporary directory and runs SZConfig.migrate on each. The
     * checks use its return values. It returns the version the file was at when it moved the file
     * forward. It returns -1 when the file is already current and so untouched. It returns -2 when
     * a needed key is missing. It adds one "key value" entry to the list for each value it
     * changes.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_196_wave_migrate", m_177042_ = 100)
    public static void configMigratesTheFirstDayOnce(GameTestHelper h) {
        setup(h);
        // This check always passes and only labels the test.
        h.m_246336_(true, "The 1.9.6 version and default: 11");
        Path dir = null;
        try {
            dir = Files.createTempDirectory("sz-config-196");
            // 1.9.5's file: the counter stands at 8, the schedule carries 7
            CommentedFileConfig v8 = SecretTestKit.cfgFile(dir.resolve("v8.toml"), """
                    [bloodMoon]
                    	firstDay = 7
                    [internal]
                    	configVersion = 8
                    """);
            List<String> changed = new ArrayList<>();
            // A version 8 file with the old firstDay of 7 must come back at 10 and version 11,
            // with exactly one change recorded.
            int from = SZConfig.migrate(v8, changed);
            h.m_246336_(from == 8
                            && SecretTestKit.number(v8, "bloodMoon.firstDay") == 10.0
                            && SecretTestKit.number(v8, "internal.configVersion") == 11.0
                            && changed.equals(List.of("bloodMoon.firstDay 10")),
                    "1.9.5's file: from " + from
                            + ", firstDay " + SecretTestKit.number(v8, "bloodMoon.firstDay")
                            + ", changed " + changed);
            // Once: the same file at the same number is left alone
            h.m_246336_(SZConfig.migrate(v8) == -1
                            && SecretTestKit.number(v8, "bloodMoon.firstDay") == 10.0,
                    "The migration ran twice");
            // An admin's 7 set after the migration is left alone
            v8.set("bloodMoon.firstDay", 7);
            // Once the file is at version 11, an admin's 7 written afterwards is left as it is,
            // because migrate returns -1 and does nothing.
            h.m_246336_(SZConfig.migrate(v8) == -1
                            && SecretTestKit.number(v8, "bloodMoon.firstDay") == 7.0,
                    "The admin's 7 after the update was changed");
            v8.close();
            // An admin's own number is kept, only the version moves
            CommentedFileConfig own = SecretTestKit.cfgFile(dir.resolve("own.toml"), """
                    [bloodMoon]
                    	firstDay = 12
                    [internal]
                    	configVersion = 8
                    """);
            // A firstDay other than 7 counts as the admin's choice: the value stays at 12 and only
            // the version rises.
            h.m_246336_(SZConfig.migrate(own) == 8
                            && SecretTestKit.number(own, "bloodMoon.firstDay") == 12.0
                            && SecretTestKit.number(own, "internal.configVersion") == 11.0,
                    "The admin's 12: " + SecretTestKit.number(own, "bloodMoon.firstDay"));
            own.close();
            // A version 7 file gets both migrations at once
            CommentedFileConfig v7 = SecretTestKit.cfgFile(dir.resolve("v7.toml"), """
                    [bloodMoon]
                    	firstDay = 7
                    [hunters]
                    	holyWaterDamage = 8.0
                    [internal]
                    	configVersion = 7
                    """);
            List<String> both = new ArrayList<>();
            // A version 7 file passes through every step from 7 upward in one call, so both the
            // firstDay change and the holyWaterDamage change from 8.0 to 14.0 are listed.
            h.m_246336_(SZConfig.migrate(v7, both) == 7
                            && both.contains("bloodMoon.firstDay 10")
                            && both.contains("hunters.holyWaterDamage 14.0"),
                    "1.9.3's file: " + both);
            v7.close();
            // A file that lost the key is not migrated and keeps its version
            CommentedFileConfig torn = SecretTestKit.cfgFile(dir.resolve("torn.toml"), """
                    [bloodMoon]
                    	firstDay = 7
                    [internal]
                    	configVersion = 8
                    """);
            // The key is removed after loading. migrate must then refuse the file, returning -2,
            // and neither raise the version nor add the key back.
            torn.remove("bloodMoon.firstDay");
            h.m_246336_(SZConfig.migrate(torn) == -2
                            && SecretTestKit.number(torn, "internal.configVersion") == 8.0
                            && !torn.contains("bloodMoon.firstDay"),
                    "A file without bloodMoon.firstDay was migrated");
            torn.close();
        } catch (IOException e) {
            // Rethrown unchecked, so the test method needs no throws clause and an I/O failure
            // still fails the test.
            throw new UncheckedIOException(e);
        } finally {
            if (dir != null) {
                // Walking in reverse order deletes each file before the directory that holds it.
                // Cleanup errors are ignored, so they never hide the test's own result.
                try (Stream<Path> walk = Files.walk(dir)) {
                    walk.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
                } catch (IOException ignored) {
                }
            }
        }
        h.m_177412_();
    }

    /**
     * The first moons' strength ramp and the one-time migration of firstMoonStrength.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1961_moon_strength", m_177042_ = 100)
    public static void configMigratesTheFirstMoonStrengthOnce(GameTestHelper h) {
        // Checks the default and the live value of firstMoonStrength, the strength ramp and wave
        // sizes on moon 1, and then the one-time migration from the old value 0.5 to 0.75.
        setup(h);
        h.m_246336_(SZConfig.BLOOD_MOON_FIRST_STRENGTH.getDefault() == 0.75,
                "The 1.9.6.1 version and default: 11, "
                        + SZConfig.BLOOD_MOON_FIRST_STRENGTH.getDefault());
        // The server's own config
        h.m_246336_(SZConfig.BLOOD_MOON_FIRST_STRENGTH.get() == 0.75
                        && SZConfig.CONFIG_VERSION.get() == 11,
                "The server's config: firstMoonStrength "
                        + SZConfig.BLOOD_MOON_FIRST_STRENGTH.get()
                        + ", version " + SZConfig.CONFIG_VERSION.get());
        // The ramp: moon 1 at 0.75, moon 2 at 0.875, off from moon 3
        SZConfig.testBloodMoonRampMoons = -1;
        SZConfig.testBloodMoonFirstStrength = -1;
        SZConfig.testArchersInWaves = true;
        // With a first strength of 0.75, moon 2 gets 0.875, halfway from 0.75 to full strength,
        // and from moon 3 on the ramp is off.
        BloodMoonWaves.Ramp r1 = BloodMoonWaves.ramp(1);
        BloodMoonWaves.Ramp r2 = BloodMoonWaves.ramp(2);
        h.m_246336_(r1.on() && Math.abs(r1.strength() - 0.75) < 1e-9
                        && r2.on() && Math.abs(r2.strength() - 0.875) < 1e-9
                        && !BloodMoonWaves.ramp(3).on(),
                "The ramp: " + r1 + ", " + r2 + ", " + BloodMoonWaves.ramp(3));
        // Moon 1's wave sizes, the sixth composed as the last
        List<Integer> want = List.of(7, 9, 9, 12, 15, 21);
        List<Integer> sizes = new ArrayList<>();
        for (int w = 1; w <= 6; w++) {
            List<BloodMoonWaves.Spawn> list = w == 6
                    ? BloodMoonWaves.composeLast(1, RandomSource.m_216335_(w), 0, r1)
                    : BloodMoonWaves.compose(1, w, RandomSource.m_216335_(w), 0, r1);
            sizes.add(list.size());
        }
        h.m_246336_(BloodMoonWaves.count(1) == 6 && sizes.equals(want),
                "Moon 1's waves: " + BloodMoonWaves.count(1) + " of " + sizes + ", not " + want);
        // Moon 1's caps are scaled by the ramp
        h.m_246336_(r1.scale(50) == 38 && r1.scale(4) == 3
                        && BloodMoon.zombieCap(1) == r1.scale(SZConfig.BLOOD_MOON_MAX_ZOMBIES.get()),
                "Moon 1's caps: " + r1.scale(50) + ", " + r1.scale(4) + ", the server's "
                        + BloodMoon.zombieCap(1));
        Path dir = null;
        try {
            dir = Files.createTempDirectory("sz-config-1961");
            CommentedFileConfig v9 = SecretTestKit.cfgFile(dir.resolve("v9.toml"), """
                    [bloodMoon]
                    	firstMoonStrength = 0.5
                    [internal]
                    	configVersion = 9
                    """);
            List<String> changed = new ArrayList<>();
            // A version 9 file holding the old 0.5 must come back at 0.75 and version 11, with
            // that single change listed.
            int from = SZConfig.migrate(v9, changed);
            h.m_246336_(from == 9
                            && SecretTestKit.number(v9, "bloodMoon.firstMoonStrength") == 0.75
                            && SecretTestKit.number(v9, "internal.configVersion") == 11.0
                            && changed.equals(List.of("bloodMoon.firstMoonStrength 0.75")),
                    "1.9.6's file: from " + from
                            + ", firstMoonStrength "
                            + SecretTestKit.number(v9, "bloodMoon.firstMoonStrength")
                            + ", version " + SecretTestKit.number(v9, "internal.configVersion")
                            + ", changed " + changed);
            // Once: the same file at the same number is left alone
            h.m_246336_(SZConfig.migrate(v9) == -1
                            && SecretTestKit.number(v9, "bloodMoon.firstMoonStrength") == 0.75,
                    "The migration ran twice");
            // An admin's 0.5 set after the migration is left alone
            v9.set("bloodMoon.firstMoonStrength", 0.5);
            // After the migration, an admin's 0.5 on a version 11 file is not touched again.
            h.m_246336_(SZConfig.migrate(v9) == -1
                            && SecretTestKit.number(v9, "bloodMoon.firstMoonStrength") == 0.5,
                    "The admin's 0.5 after the update was changed");
            v9.close();
            // A number other than the old default is the admin's and is kept
            for (String own : List.of("0.6", "1.0")) {
                CommentedFileConfig file = SecretTestKit.cfgFile(dir.resolve("own" + own + ".toml"), """
                        [bloodMoon]
                        	firstMoonStrength = %s
                        [internal]
                        	configVersion = 9
                        """.formatted(own));
                List<String> none = new ArrayList<>();
                h.m_246336_(SZConfig.migrate(file, none) == 9
                                && SecretTestKit.number(file, "bloodMoon.firstMoonStrength") == Double.parseDouble(own)
                                && SecretTestKit.number(file, "internal.configVersion") == 11.0
                                && none.isEmpty(),
                        "The admin's " + own + ": " + SecretTestKit.number(file, "bloodMoon.firstMoonStrength")
                                + ", changed " + none);
                file.close();
            }
            // A version 8 file gets both migrations at once
            CommentedFileConfig v8 = SecretTestKit.cfgFile(dir.resolve("v8.toml"), """
                    [bloodMoon]
                    	firstDay = 7
                    	firstMoonStrength = 0.5
                    [internal]
                    	configVersion = 8
                    """);
            List<String> both = new ArrayList<>();
            // A version 8 file gets both the firstDay step and the firstMoonStrength step in one
            // call and ends at version 11.
            h.m_246336_(SZConfig.migrate(v8, both) == 8
                            && both.contains("bloodMoon.firstDay 10")
                            && both.contains("bloodMoon.firstMoonStrength 0.75")
                            && SecretTestKit.number(v8, "internal.configVersion") == 11.0,
                    "1.9.5's file: " + both);
            v8.close();
            // A file that lost the key is not migrated and keeps its version
            CommentedFileConfig torn = SecretTestKit.cfgFile(dir.resolve("torn.toml"), """
                    [bloodMoon]
                    	firstMoonStrength = 0.5
                    [internal]
                    	configVersion = 9
                    """);
            // Without firstMoonStrength the file is refused with -2 and keeps version 9.
            torn.remove("bloodMoon.firstMoonStrength");
            h.m_246336_(SZConfig.migrate(torn) == -2
                            && SecretTestKit.number(torn, "internal.configVersion") == 9.0
                            && !torn.contains("bloodMoon.firstMoonStrength"),
                    "A file without bloodMoon.firstMoonStrength was migrated");
            torn.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            if (dir != null) {
                try (Stream<Path> walk = Files.walk(dir)) {
                    walk.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
                } catch (IOException ignored) {
                }
            }
        }
        h.m_177412_();
    }

    /** Counts the spawns that have a role, archers included. */
    private static int plain(List<BloodMoonWaves.Spawn> list) {
        int n = 0;
        for (BloodMoonWaves.Spawn s : list) {
            if (s.role() != null || s.type() == ModEntities.ARCHER.get()) n++;
        }
        return n;
    }

    /** How many spawns of one type. */
    private static int count(List<BloodMoonWaves.Spawn> list, EntityType<?> type) {
        // Counts the spawns whose type is exactly the given entity type.
        int n = 0;
        for (BloodMoonWaves.Spawn s : list) {
            if (s.type() == type) n++;
        }
        return n;
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_196_wave_count", m_177042_ = 100)
    public static void wavesAreCountedAndTheLastIsTheStrongest(GameTestHelper h) {
        // count(moon, base, growth, max) starts at base and adds growth for each moon after the
        // first, up to max. Moon 3 gives 6 + 2 = 8, and moon 5 and later give 10. A base of 0
        // gives 0, the endless moon. A growth of 0 keeps every moon at 6.
        setup(h);
        // Waves per moon: 6 at first, one more each moon, no more than 10; 0 waves is endless
        int[] want = {6, 7, 8, 9, 10, 10};
        for (int moon = 1; moon <= 6; moon++) {
            h.m_246336_(BloodMoonWaves.count(moon, 6, 1, 10) == want[moon - 1],
                      "Moon " + moon + ": " + BloodMoonWaves.count(moon, 6, 1, 10) + " waves");
            h.m_246336_(BloodMoonWaves.count(moon, 0, 1, 10) == 0
                            && BloodMoonWaves.count(moon, 6, 0, 10) == 6,
                      "Moon " + moon + ": endless or no growth");
        }
        // And from the config itself
        h.m_246336_(BloodMoonWaves.count(1) == 6 && BloodMoonWaves.count(9) == 10,
                  "The config's count: " + BloodMoonWaves.count(1) + ", " + BloodMoonWaves.count(9));
        // The last wave: a captain, archers, more role spawns than wave 6, and on moon 1 no brutes or sappers
        SZConfig.testBloodMoonRampMoons = -1;
        SZConfig.testBloodMoonFirstStrength = -1;
        SZConfig.testArchersInWaves = true;
        List<String> bad = new ArrayList<>();
        // For moons 1, 3 and 6 and seeds 0 to 19, the last wave and wave 6 are built from the same
        // seed, so the two can be compared fairly. Each failure is added to bad with its details,
        // and one check at the end reports them all together.
        for (int moon : new int[]{1, 3, 6}) {
            BloodMoonWaves.Ramp ramp = BloodMoonWaves.ramp(moon);
            for (int seed = 0; seed < 20; seed++) {
                List<BloodMoonWaves.Spawn> last = BloodMoonWaves.composeLast(moon,
                        RandomSource.m_216335_(seed), 0, ramp);
                List<BloodMoonWaves.Spawn> six = BloodMoonWaves.compose(moon, 6,
                        RandomSource.m_216335_(seed), 0, ramp);
                boolean captain = last.stream().anyMatch(s -> s.warrior() == WarriorKind.CAPTAIN);
                int archers = count(last, ModEntities.ARCHER.get());
                boolean firstMoonClean = moon != 1
                        || (count(last, ModEntities.BRUTE.get()) == 0
                            && count(last, ModEntities.SAPPER.get()) == 0);
                // A seed fails when the last wave lacks a captain or an archer, does not have more
                // role spawns than wave 6, or has a brute or sapper on moon 1.
                if (!captain || archers < 1 || plain(last) <= plain(six) || !firstMoonClean) {
                    bad.add("moon " + moon + " seed " + seed + ": captain " + captain
                            + ", archers " + archers
                            + ", plain " + plain(last) + " vs " + plain(six)
                            + ", first moon clean " + firstMoonClean);
                }
                // Cutting the last wave to fit the room keeps the captain right after the specials
                for (int room = 1; captain && room < last.size(); room++) {
                    List<BloodMoonWaves.Spawn> out = BloodMoonWaves.fit(last, room, 60);
                    int kept = 0;
                    while (kept < out.size() && out.get(kept).special()) kept++;
                    if (room > kept
                            && out.subList(0, room).stream().noneMatch(s -> s.warrior() == WarriorKind.CAPTAIN)) {
                        bad.add("moon " + moon + " seed " + seed + " room " + room
                                + ": the cut drops the captain after " + kept + " specials: "
                                + out.subList(0, room));
                        break;
                    }
                }
            }
        }
        // Archers go back off before the trickle is built. The trickle's 40 spawns must all be of
        // the one plain type, each with a role that is set and is not WARRIOR, and with no warrior
        // kind.
        SZConfig.testArchersInWaves = false;
        // The trickle is plain zombies
        List<BloodMoonWaves.Spawn> trickle = BloodMoonWaves.trickle(40, RandomSource.m_216335_(3));
        h.m_246336_(trickle.size() == 40 && trickle.stream().allMatch(s ->
                        s.type() == EntityType.f_20501_ && s.role() != null
                                && s.role() != Role.WARRIOR && s.warrior() == null),
                "The trickle is not plain zombies");
        h.m_246336_(bad.isEmpty(), "The last wave: " + String.join("; ", bad));
        h.m_177412_();
    }

    /**
     * A server run through moon 1. Wave 1 starts with the "1 of 6" bar and message. Wave 5 is then
     * beaten and wave 6 is made due, so it comes as the last wave. Finally the last wave's time
     * runs out while its mobs are still alive.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_196_wave_bar", m_177042_ = 300)
    public static void barCountsTheWavesAndTheLastWaveComes(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // The returned player records every message it receives in said, which the checks
            // search by translation key.
            RaidTestKit.Ear player = HordeTestKit.ear(h, 7, 7);
            BloodMoonData data = HordeTestKit.moon(h, 1);
            h.m_246336_(data.waves == 6, "Moon 1's waves: " + data.waves);
            // Wave 1 now
            data.nextWaveAt = level.m_46467_();
            BloodMoon.tick(level);
            h.m_246336_(data.wave == 1 && HordeTestKit.is(BloodMoon.barName(),
                            "message.zenrovel.bloodmoon.barof", 1, 6),
                    "Wave 1: wave " + data.wave + ", bar " + HordeTestKit.key(BloodMoon.barName())
                            + " (why: " + BloodMoon.lastSpawnFailure + ")");
            h.m_246336_(player.said.stream().anyMatch(c ->
                            HordeTestKit.is(c, "message.zenrovel.bloodmoon.waveof", 1, 6)),
                    "No «Волна 1 из 6»: " + player.said.stream().map(HordeTestKit::key).toList());
            // beat and due(…, 5) make wave 6 the next to start. Because it is the last of 6 waves,
            // the tick must set lastWave to 6, switch the bar to the last-wave key, add the player
            // to lastWavePlayers and send the last-wave message.
            beat(level, data);
            // Wave 6 due: the last one
            due(level, data, 5);
            player.said.clear();
            BloodMoon.tick(level);
            // The last wave, and the player is told
            h.m_246336_(data.wave == 6 && data.lastWave == 6
                            && HordeTestKit.is(BloodMoon.barName(), "message.zenrovel.bloodmoon.lastwave")
                            && data.lastWavePlayers.contains(player.m_20148_()),
                    "Wave 6 is not the last: wave " + data.wave + ", last "
                            + data.lastWave + ", bar " + HordeTestKit.key(BloodMoon.barName()));
            h.m_246336_(player.said.stream().anyMatch(c ->
                            HordeTestKit.is(c, "message.zenrovel.bloodmoon.wavelast")),
                    "No «Последняя волна!»: " + player.said.stream().map(HordeTestKit::key).toList());
            // The last wave brings a captain
            h.m_177425_().m_177546_(20, () -> {
                boolean captain = data.waveMobs.stream().map(level::m_8791_)
                        .anyMatch(e -> e instanceof Mob m && WarriorKind.of(m) == WarriorKind.CAPTAIN);
                h.m_246336_(captain, "No captain in the last wave of " + data.waveMobs.size()
                                + " (why: " + BloodMoon.lastSpawnFailure + ")");
                // The last wave's time is up but it is not beaten: no new wave, no retreat
                data.waveStart = level.m_46467_() - 10000;
                BloodMoon.tick(level);
                BloodMoon.tick(level);
                h.m_246336_(data.wave == 6 && !data.retreat,
                        "After the last: wave " + data.wave + ", retreat " + data.retreat);
                HordeTestKit.clearMoon(h);
                ZenroVelTests.leave(h, player);
            }).m_177543_();
        });
    }

    /**
     * Beating the last wave turns the moon to retreat. The advancement goes only to the player who
     * was there for the last wave. The trickle then brings plain zombies until the cap stops it,
     * and the retreating moon still keeps players out of bed.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_196_wave_retreat", m_177042_ = 600)
    public static void lastWaveBeatenTheMoonRetreatsAndTrickles(GameTestHelper h) {
        setup(h);
        // The trickle is switched on with a 40-tick period, so its zombies show up within this
        // test's time limit.
        SZConfig.testTrickle = -1;
        SZConfig.testTrickleTicks = 40;
        // The "moon beaten" advancement goes only to the last wave's players
        SZConfig.testAdvancements = true;
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            RaidTestKit.Ear player = HordeTestKit.ear(h, 7, 7);
            BloodMoonData data = HordeTestKit.moon(h, 1);
            due(level, data, 5);
            BloodMoon.tick(level);
            h.m_246336_(data.lastWave == 6, "No last wave: wave " + data.wave
                    + ", last " + data.lastWave + " (why: " + BloodMoon.lastSpawnFailure + ")");
            // A late player joins after the last wave came
            int[] before = new int[1];
            RaidTestKit.Ear[] late = new RaidTestKit.Ear[1];
            h.m_177425_().m_177546_(10, () -> {
                // This player joins after the last wave has started, so it is not in
                // lastWavePlayers and must not get the moon-beaten advancement.
                late[0] = HordeTestKit.ear(h, 9, 5);
                beat(level, data);
                player.said.clear();
                BloodMoon.tick(level);
                h.m_246336_(data.retreat && HordeTestKit.is(BloodMoon.barName(),
                                "message.zenrovel.bloodmoon.retreat"),
                        "The beaten moon did not retreat: retreat " + data.retreat
                                + ", bar " + HordeTestKit.key(BloodMoon.barName())
                                + ", wave mobs " + data.waveMobs.size() + " of " + data.waveSize);
                h.m_246336_(ModAdvancements.done(player, "moon_beaten") && !ModAdvancements.done(late[0], "moon_beaten"),
                        "«Луна отступила»: the last wave's player " + ModAdvancements.done(player, "moon_beaten")
                                + ", the late one " + ModAdvancements.done(late[0], "moon_beaten"));
                // Right after the retreat, the player owns no living moon mobs. This is the
                // baseline for the trickle count.
                before[0] = mobsOf(level, data, player).size();
                h.m_246336_(data.active && before[0] == 0,
                        "Not up, or still some of the wave: " + before[0]);
            }).m_177552_(() -> h.m_246336_(mobsOf(level, data, player).size() >= 6,
                    "The trickle: " + mobsOf(level, data, player).size()
                            + " (why: " + BloodMoon.lastSpawnFailure + ")"))
              .m_177546_(5, () -> {
                // Exactly 6 must have come: each of the plain type, not in waveMobs, and tagged in
                // its persistent data as a blood moon mob of wave 6, the last wave.
                List<Mob> came = mobsOf(level, data, player);
                h.m_246336_(came.size() == 6 && came.stream().allMatch(m ->
                                m.m_6095_() == EntityType.f_20501_
                                        && !data.waveMobs.contains(m.m_20148_())
                                        && m.getPersistentData().m_128471_("zenrovel_bloodmoon")
                                        && m.getPersistentData().m_128451_("zenrovel_bloodmoon_wave") == 6),
                        "Not 6 plain trickle zombies outside the wave: "
                                + came.size() + ", wave mobs " + data.waveMobs.size());
                // Leave room for 3 only: the trickle stops at the cap
                came.forEach(Entity::m_146870_);
                int cap = BloodMoon.zombieCap(data.moonNumber());
                int room = BloodMoon.room(data, player, cap);
                for (int i = 0; i < room - 3; i++) data.track(UUID.randomUUID(), player.m_20148_());
                h.m_246336_(BloodMoon.room(data, player, cap) == 3,
                        "The room is not 3: " + BloodMoon.room(data, player, cap));
            }).m_177552_(() -> h.m_246336_(mobsOf(level, data, player).size() >= 3,
                    "The cut trickle: " + mobsOf(level, data, player).size()))
              .m_177546_(50, () -> {
                // Fifty ticks on there are still only 3, so the trickle stopped at the cap.
                int now = mobsOf(level, data, player).size();
                h.m_246336_(now == 3, "Past the cap: " + now);
                // The retreating moon still keeps players out of bed
                PlayerSleepInBedEvent bed = new PlayerSleepInBedEvent(player, Optional.empty());
                BloodMoon.onSleep(bed);
                h.m_246336_(data.active && bed.getResultStatus()
                        == Player.BedSleepingProblem.OTHER_PROBLEM,
                        "After the retreat: up " + data.active + ", bed " + bed.getResultStatus());
                HordeTestKit.clearMoon(h);
                ZenroVelTests.leave(h, player);
                ZenroVelTests.leave(h, late[0]);
            }).m_177543_();
        });
    }

    /**
     * With the mutant arrival at 19000, wave 3 comes as the last wave: on moon 2 with no mutant,
     * and on moon 3 with the mutant due for the player or already come. At 14000 wave 3 is not the
     * last, and moon 3's eighth wave is.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_196_wave_fallback", m_177042_ = 200)
    public static void nineteenThousandBringsTheLastWaveEarly(GameTestHelper h) {
        setup(h);
        SZConfig.testMutant = true;
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            ServerPlayer player = HordeTestKit.player(h, new Vec3(7.5, 2, 7.5), false);
            BloodMoonData data = HordeTestKit.moon(h, 2);
            SZConfig.testMutantArrival = 19000;
            due(level, data, 2);
            BloodMoon.tick(level);
            // The results go into locals before clearMoon, and the check follows the cleanup, so
            // the moon is cleared whatever the outcome.
            int wave2 = data.wave, last2 = data.lastWave;
            boolean mutant2 = !data.mutantsDue.isEmpty() || !data.mutantsCame.isEmpty();
            HordeTestKit.clearMoon(h);
            h.m_246336_(wave2 == 3 && last2 == 3 && !mutant2,
                    "Moon 2 at 19000: wave " + wave2 + ", last " + last2 + ", mutant " + mutant2);

            data = HordeTestKit.moon(h, 3);
            due(level, data, 2);
            BloodMoon.tick(level);
            int wave3 = data.wave, last3 = data.lastWave;
            boolean mutant3 = data.mutantsDue.contains(player.m_20148_())
                    || !data.mutantsCame.isEmpty();
            HordeTestKit.clearMoon(h);
            h.m_246336_(wave3 == 3 && last3 == 3 && mutant3,
                    "Moon 3 at 19000: wave " + wave3 + ", last " + last3 + ", mutant " + mutant3);

            // At 14000 the last wave does not come early; moon 3's 8th wave is the last
            SZConfig.testMutantArrival = 14000;
            data = HordeTestKit.moon(h, 3);
            due(level, data, 2);
            BloodMoon.tick(level);
            int wave14 = data.wave, last14 = data.lastWave;
            // Moon 3 has 6 + 2 = 8 waves, so making wave 8 the next one due must be reported as
            // the last.
            due(level, data, 7);
            h.m_246336_(data.waves == 8 && BloodMoon.lastWaveDue(level, data),
                    "Moon 3's 8th wave of " + data.waves + " is not the last");
            HordeTestKit.clearMoon(h);
            ZenroVelTests.leave(h, player);
            h.m_246336_(wave14 == 3 && last14 == 0,
                    "Moon 3 at 14000: wave " + wave14 + ", last " + last14);
            h.m_177412_();
        });
    }

    /**
     * A wave count of 0 gives the endless moon. Waves keep counting past any limit, the bar and
     * message carry only the wave number, and beating a wave never leads to a retreat or a
     * trickle.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_196_wave_endless", m_177042_ = 200)
    public static void zeroWavesIsTheEndlessMoonOfOneNineFive(GameTestHelper h) {
        setup(h);
        SZConfig.testBloodMoonWaves = 0; // no wave count: the endless moon
        SZConfig.testTrickle = -1;
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            RaidTestKit.Ear player = HordeTestKit.ear(h, 7, 7);
            BloodMoonData data = HordeTestKit.moon(h, 1);
            // due(…, 11) makes wave 12 next. With no count set, lastWave stays 0 and the bar uses
            // the plain wave key with the argument 12.
            due(level, data, 11);                 // wave 12 next
            BloodMoon.tick(level);
            h.m_246336_(data.waves == 0 && data.wave == 12 && data.lastWave == 0
                            && HordeTestKit.is(BloodMoon.barName(), "message.zenrovel.bloodmoon.bar", 12),
                    "Not endless: waves " + data.waves + ", wave " + data.wave
                            + ", last " + data.lastWave + ", bar " + HordeTestKit.key(BloodMoon.barName())
                            + " (why: " + BloodMoon.lastSpawnFailure + ")");
            // The old wave message without a count
            h.m_246336_(player.said.stream().anyMatch(c ->
                            HordeTestKit.is(c, "message.zenrovel.bloodmoon.wave", 12)),
                    "No 1.9.5 «Волна 12»: " + player.said.stream().map(HordeTestKit::key).toList());
            // The retreat and the trickle are for a real last wave, not this one
            beat(level, data);
            // After beating the wave and ticking, retreat must stay off, nextTrickleAt at 0, and
            // lastWaveDue false.
            BloodMoon.tick(level);
            h.m_246336_(!data.retreat && data.nextTrickleAt == 0 && !BloodMoon.lastWaveDue(level, data),
                    "The endless moon retreated or trickles");
            HordeTestKit.clearMoon(h);
            ZenroVelTests.leave(h, player);
            h.m_177412_();
        });
    }

    /**
     * Works on the level's own BloodMoonData, not on a fresh copy. The fields it changes are saved
     * first and restored in finally. Each stage runs only if the earlier one passed, and problem
     * carries the first failure to the single check at the end.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_196_wave_guard", m_177042_ = 100)
    public static void moonGuardAfterAScheduleChange(GameTestHelper h) {
        setup(h);
        SZConfig.testMoonGuard = true;
        ServerLevel level = h.m_177100_();
        int first = SZConfig.BLOOD_MOON_FIRST_DAY.get();
        int every = SZConfig.BLOOD_MOON_INTERVAL.get();
        h.m_246336_(first == 10 && every == 7 && SZConfig.BLOOD_MOON_ENABLED.get(),
                "The test needs the default schedule: " + first + "/" + every);
        BloodMoonData data = BloodMoonData.get(level);
        int moons = data.moons;
        long moonDay = data.moonDay;
        long lastReal = data.lastRealDay;
        long warned = data.warnedDay;
        int tune = data.tuneTurn;
        String problem = null;
        try {
            // A real moon on day 49 keeps day 52 off, though the schedule marks it
            ModDays.testVanilla = false;
            // A real moon on day 49 is recorded. Day 52 is a schedule day, but only 3 days later.
            // isBloodMoonDay must still be true, while the tick must not raise the moon.
            // isMoonNight must be false, the countdown must be 7 (to day 59), and the bed must get
            // no refusal.
            data.lastRealDay = 49;
            data.moonDay = 49;
            ModDays.set(level, 52);
            BloodMoon.tick(level);
            ServerPlayer sleeper = HordeTestKit.player(h, new Vec3(7.5, 2, 7.5), false);
            PlayerSleepInBedEvent bed = new PlayerSleepInBedEvent(sleeper, Optional.empty());
            BloodMoon.onSleep(bed);
            ZenroVelTests.leave(h, sleeper);
            if (data.active || !BloodMoon.isBloodMoonDay(level, 52)
                    || BloodMoon.isMoonNight(level, data, 52) || BloodMoon.daysToNext(level) != 7
                    || bed.getResultStatus() != null) {
                problem = "Day 52: up " + data.active + ", next in " + BloodMoon.daysToNext(level)
                        + ", bed " + bed.getResultStatus();
            }
            // Day 59 is seven days on: the moon rises
            if (problem == null) {
                // Day 59 is both a schedule day and more than 7 days after 49. The tick must raise
                // a real, unforced moon and move moonDay and lastRealDay to 59.
                ModDays.set(level, 59);
                BloodMoon.tick(level);
                if (!data.active || data.moonDay != 59 || data.lastRealDay != 59 || data.forced) {
                    problem = "Day 59: up " + data.active + ", day " + data.moonDay
                            + ", last real " + data.lastRealDay + ", forced " + data.forced;
                }
                BloodMoon.forceStop(level);
            }
            // A forced moon does not move the last real day
            if (problem == null) {
                // A forced start on day 60 must be active and forced. lastRealDay must stay at 59,
                // so forced moons do not move the guard.
                ModDays.set(level, 60);
                BloodMoon.forceStart(level);
                if (!data.active || !data.forced || data.lastRealDay != 59) {
                    problem = "The forced moon of day 60: up " + data.active
                            + ", forced " + data.forced + ", last real " + data.lastRealDay;
                }
            }
        } finally {
            // Stops any moon left running and restores the saved fields. forced is reset to false,
            // and the data's own method is called last.
            BloodMoon.forceStop(level);
            ModDays.testVanilla = true;
            data.moons = moons;
            data.moonDay = moonDay;
            data.lastRealDay = lastReal;
            data.warnedDay = warned;
            data.tuneTurn = tune;
            data.forced = false;
            data.m_77762_();
        }
        h.m_246336_(problem == null, problem);
        h.m_177412_();
    }
}
