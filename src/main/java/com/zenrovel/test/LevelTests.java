package com.zenrovel.test;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.zenrovel.SZConfig;
import com.zenrovel.command.HelpCommands;
import com.zenrovel.command.LevelCommands;
import com.zenrovel.event.BloodMoon;
import com.zenrovel.event.BloodMoonWaves;
import com.zenrovel.horde.MutantArrival;
import com.zenrovel.horde.Packs;
import com.zenrovel.nest.raid.RaidPlanner;
import com.zenrovel.nest.raid.RaidSettings;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.world.DifficultyLevel;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.RandomSource;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The difficulty level: how a level scales the configured values, that it is not a migration key,
 * what /sz difficulty shows and replies, and the help's lines and hovers.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class LevelTests {

    private static final String ARENA = "arena";
    private static final DifficultyLevel EASY = DifficultyLevel.EASY, NORMAL = DifficultyLevel.NORMAL, HARD = DifficultyLevel.HARD;

    static void setup(GameTestHelper h) {
        ZenroVelTests.setup(h);
        // Clear the blood moon ramp overrides, so a prior test can't leave a stale value.
        SZConfig.testBloodMoonRampMoons = -1;
        SZConfig.testBloodMoonFirstStrength = -1;
        SZConfig.testBloodMoonGrowthCap = -1;
    }

    private static CommandSourceStack nobody(GameTestHelper h) {
        return h.m_177100_().m_7654_().m_129893_().m_81327_(h.m_177100_()).m_81325_(0);
    }

    private static Component hover(Component c) {
        var hover = c.m_7383_().m_131186_();
        if (hover != null && hover.m_130823_(HoverEvent.Action.f_130831_) != null)
            return hover.m_130823_(HoverEvent.Action.f_130831_);
        for (var s : c.m_7360_()) {
            var found = hover(s);
            if (found != null) return found;
        }
        return null;
    }

	private static int count(List<BloodMoonWaves.Spawn> list, net.minecraft.world.entity.EntityType<?> type) {
		return (int) list.stream().filter(s -> s.type() == type).count();
	}

	private static int specials(List<BloodMoonWaves.Spawn> list) {
		return (int) list.stream().filter(BloodMoonWaves.Spawn::special).count();
	}

    /** A level only scales the configured values; normal leaves them as they are. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1996_level_math", m_177042_ = 100)
    public static void levelsMultiplyOnlyOnTop(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            List<String> bad = new ArrayList<>();
            // Normal leaves every raw value as it is.
            for (int n : new int[]{0, 1, 7, 50, 80}) {
                if (NORMAL.size(n) != n || NORMAL.cap(n) != n || NORMAL.size(n, 16) != n || NORMAL.cap(n, 32) != n)
                    bad.add("normal " + n + ": " + NORMAL.size(n) + " / " + NORMAL.cap(n) + " / " + NORMAL.size(n, 16) + " / " + NORMAL.cap(n, 32));
                if (n >= 1 && NORMAL.mutantMoon(n) != n) bad.add("normal's mutant moon " + n + ": " + NORMAL.mutantMoon(n));
            }
            for (double m : new double[]{1, 2, 5})
                if (NORMAL.packs(m) != m) bad.add("normal's packs " + m + ": " + NORMAL.packs(m));
            for (int w = 1; w <= 7; w++)
                if (NORMAL.specialShift(w) != 0) bad.add("normal's specials on wave " + w + ": " + NORMAL.specialShift(w));
            // Expected values are hand-written digits, not the level's own formula.
            int[][] table = {
                {0, 0, 0, 0, 0},
                {1, 1, 1, 1, 1},
                {7, 5, 9, 5, 9},
                {50, 35, 65, 38, 63},
                {80, 56, 104, 60, 100}};
            for (int[] row : table) {
                int n = row[0];
                // Each row reads n, easy size, hard size, easy cap, hard cap. Sizes scale by 0.7
                // and 1.3 and caps by 0.75 and 1.25, so n = 50 gives 35, 65, 38 (37.5 rounded up)
                // and 63 (62.5 rounded up). An n of 1 stays 1 on every level, and 0 stays 0.
                if (EASY.size(n) != row[1] || HARD.size(n) != row[2] || EASY.cap(n) != row[3] || HARD.cap(n) != row[4])
                    bad.add(n + ": sizes " + EASY.size(n) + " / " + HARD.size(n) + ", caps " + EASY.cap(n) + " / " + HARD.cap(n)
                            + ", not " + row[1] + " / " + row[2] + ", " + row[3] + " / " + row[4]);
            }
            // Sizes and caps with an upper bound.
            if (HARD.cap(32, 32) != 32 || HARD.cap(20, 32) != 25 || HARD.cap(48, 48) != 48 || HARD.cap(32, 48) != 40
                    || HARD.cap(16, 16) != 16 || HARD.cap(4, 16) != 5 || HARD.size(16, 16) != 16 || HARD.size(2, 16) != 3
                    || EASY.cap(32, 32) != 24 || EASY.size(2, 16) != 1)
                bad.add("the ranges: " + HARD.cap(32, 32) + ", " + HARD.cap(20, 32) + ", " + HARD.cap(48, 48) + ", " + HARD.cap(32, 48)
                        + ", " + HARD.cap(16, 16) + ", " + HARD.cap(4, 16) + ", " + HARD.size(16, 16) + ", " + HARD.size(2, 16)
                        + ", " + EASY.cap(32, 32) + ", " + EASY.size(2, 16));
            // The mutant's moons: hard one earlier (min 1), easy one later, normal the key.
            if (EASY.mutantMoon(3) != 4 || EASY.mutantMoon(1) != 2 || HARD.mutantMoon(3) != 2
                    || HARD.mutantMoon(2) != 1 || HARD.mutantMoon(1) != 1)
                bad.add("the mutant's moons: " + EASY.mutantMoon(3) + ", " + EASY.mutantMoon(1) + ", " + HARD.mutantMoon(3)
                        + ", " + HARD.mutantMoon(2) + ", " + HARD.mutantMoon(1));
            // The packs: the packs above one scale, a single pack is never multiplied.
            if (EASY.packs(2) != 1.5 || HARD.packs(2) != 2.5 || EASY.packs(1) != 1.0 || HARD.packs(1) != 1.0
                    || EASY.packs(5) != 3.0 || HARD.packs(5) != 5.0 || HARD.packs(3) != 4.0)
                bad.add("the packs: " + EASY.packs(2) + ", " + HARD.packs(2) + ", " + EASY.packs(1) + ", " + HARD.packs(1)
                        + ", " + EASY.packs(5) + ", " + HARD.packs(5) + ", " + HARD.packs(3));
            // Easy shifts the specials by -1 on every wave, hard by +1 on every wave but the first.
            for (int w = 1; w <= 7; w++)
                if (EASY.specialShift(w) != -1 || HARD.specialShift(w) != (w == 1 ? 0 : 1))
                    bad.add("wave " + w + "'s specials: " + EASY.specialShift(w) + " / " + HARD.specialShift(w));
            // Only the first ten failures go into the message, which keeps one broken formula from
            // flooding the log.
            h.m_246336_(bad.isEmpty(), bad.size() + " wrong: " + String.join("; ", bad.subList(0, Math.min(10, bad.size()))));
            h.m_177412_();
        });
    }

    /** The level's key exists, is "normal" by default, is not a migration key, parses leniently; the server's is read, the tests' overrides it. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1996_level_key", m_177042_ = 100)
    public static void levelKeyIsNewAndNormalByDefault(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            // The key defaults to normal.
            h.m_246336_("normal".equals(SZConfig.DIFFICULTY_LEVEL.getDefault()),
                "The key's default " + SZConfig.DIFFICULTY_LEVEL.getDefault() + ", the config version 11");
            // The level is not among the migration keys.
            List<?> keys;
            try {
                // The migration key list is private, so it is read by reflection. If the field is
                // ever renamed, the test fails with an exception here rather than passing by
                // mistake. The empty check stops a vacuous noneMatch from passing when the list is
                // empty.
                Field f = SZConfig.class.getDeclaredField("MIGRATION_KEYS");
                f.setAccessible(true);
                keys = (List<?>) f.get(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("No MIGRATION_KEYS: " + e);
            }
            h.m_246336_(!keys.isEmpty() && keys.stream().noneMatch(k -> String.valueOf(k).contains("difficultyLevel")),
                "The level is a migration key: " + keys);
            // The parse is lenient: case, whitespace, null; an unknown value matches no level, and of() falls back to normal.
            h.m_246336_(DifficultyLevel.parse("HARD") == HARD && DifficultyLevel.parse(" easy ") == EASY
                    && DifficultyLevel.parse("Normal") == NORMAL && DifficultyLevel.parse("brutal") == null
                    && DifficultyLevel.parse(null) == null && DifficultyLevel.of("brutal") == NORMAL && DifficultyLevel.of("hard") == HARD,
                "parse/of");
            // Without a test level the server's key decides.
            DifficultyLevel.testLevel = null;
            // With testLevel null, now() reads the server's key, which is expected to be the
            // default "normal" in the test world.
            h.m_246336_("normal".equals(SZConfig.difficultyLevel()) && DifficultyLevel.now() == NORMAL,
                "The server's level: " + SZConfig.difficultyLevel() + " -> " + DifficultyLevel.now());
            // The tests read the test field, the server's key stays.
            DifficultyLevel.testLevel = HARD;
            // Setting testLevel changes what now() returns without writing the config key. A test
            // level therefore cannot leak into the stored config.
            h.m_246336_(DifficultyLevel.now() == HARD && "normal".equals(SZConfig.difficultyLevel()), "The tests' level");
            // An older file is migrated, but its level is left as written.
            Path dir = null;
            try {
                dir = Files.createTempDirectory("sz-config-1996");
                CommentedFileConfig v10 = SecretTestKit.cfgFile(dir.resolve("v10.toml"),
                    "[general]\n"
                    + "\tdifficultyLevel = \"hard\"\n"
                    + "[internal]\n"
                    + "\tconfigVersion = 10\n");
                List<String> changed = new ArrayList<>();
                // A version 10 file is migrated from 10, but the user's "hard" must survive, and
                // no changed entry may mention difficulty.
                int from = SZConfig.migrate(v10, changed);
                h.m_246336_(from == 10 && "hard".equals(v10.get("general.difficultyLevel")) && changed.stream().noneMatch(c -> c.contains("difficulty")),
                    "A 1.9.9.3 file: from " + from + ", level " + v10.get("general.difficultyLevel") + ", changed " + changed);
                v10.close();
                // A current file is not migrated: its level stays whatever the user wrote.
                CommentedFileConfig v11 = SecretTestKit.cfgFile(dir.resolve("v11.toml"),
                    "[general]\n"
                    + "\tdifficultyLevel = \"easy\"\n"
                    + "[internal]\n"
                    + "\tconfigVersion = 11\n");
                // A file already at version 11 returns -1, meaning it is not migrated at all.
                h.m_246336_(SZConfig.migrate(v11) == -1 && "easy".equals(v11.get("general.difficultyLevel")),
                    "A 1.9.9.5 file was migrated: level " + v11.get("general.difficultyLevel"));
                v11.close();
                // A file without the key gets it at its default.
                CommentedFileConfig none = SecretTestKit.cfgFile(dir.resolve("none.toml"),
                    "[internal]\n"
                    + "\tconfigVersion = 11\n");
                h.m_246336_("normal".equals(none.get("general.difficultyLevel")),
                    "A 1.9.9.5 file's new key: " + none.get("general.difficultyLevel"));
                none.close();
            } catch (IOException e) {
                throw new IllegalStateException("The test's config files: " + e);
            } finally {
                if (dir != null) {
                    // The temp files are deleted before the directory, because deleteIfExists
                    // fails on a directory that is not empty. Cleanup errors are swallowed so they
                    // don't mask the test's own result.
                    try (var files = Files.list(dir)) { for (Path p : files.toList()) Files.deleteIfExists(p); Files.deleteIfExists(dir); }
                    catch (IOException ignored) {}
                }
            }
            h.m_177412_();
        });
    }

    /** The moon's plain zombies, specials, caps and mutant, each under the level's own rules. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1996_level_moon", m_177042_ = 100)
    public static void levelScalesTheMoon(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            // The test assumes the default ramp.
            h.m_246336_(BloodMoonWaves.ramp(2).on() && !BloodMoonWaves.ramp(3).on(), "The test needs the default ramp");
            List<String> bad = new ArrayList<>();
            // Easy and hard plain counts are normal's times 0.7 and 1.3, rounded, at least one.
            for (int moon : new int[]{1, 3, 6})
                for (int wave = 1; wave <= 6; wave++)
                    for (boolean last : new boolean[]{false, true}) {
                        int normal = BloodMoonWaves.plainCount(moon, wave, BloodMoonWaves.ramp(moon), last, NORMAL);
                        int easy = BloodMoonWaves.plainCount(moon, wave, BloodMoonWaves.ramp(moon), last, EASY);
                        int hard = BloodMoonWaves.plainCount(moon, wave, BloodMoonWaves.ramp(moon), last, HARD);
                        // Hard and easy counts are normal's count times 1.3 and 0.7. The 1e-9
                        // keeps a product that should end in exactly .5 from landing just below it
                        // in floating point and rounding down. Max with 1 keeps a wave from ever
                        // dropping to zero plain zombies. For example, normal 19 gives easy
                        // round(13.3) = 13 and hard round(24.7) = 25.
                        if (easy != Math.max(1L, Math.round(normal * 0.7 + 1e-9)) || hard != Math.max(1L, Math.round(normal * 1.3 + 1e-9))
                            || easy >= normal || hard <= normal)
                            bad.add("moon " + moon + " wave " + wave + (last ? " (last)" : "") + ": " + easy + " / " + normal + " / " + hard);
                    }
            // Fixed values for normal.
            h.m_246336_(BloodMoonWaves.plainCount(6, 1, BloodMoonWaves.ramp(6), false, NORMAL) == 19
                    && BloodMoonWaves.plainCount(6, 6, BloodMoonWaves.ramp(6), true, NORMAL) == 32,
                "Normal's plain zombies: " + BloodMoonWaves.plainCount(6, 1, BloodMoonWaves.ramp(6), false, NORMAL)
                + ", " + BloodMoonWaves.plainCount(6, 6, BloodMoonWaves.ramp(6), true, NORMAL));
            // Specials: a level shifts where they turn on.
            SZConfig.testSmoothSpecials = true;
            Map<DifficultyLevel, java.util.List<BloodMoonWaves.Spawn>> m3w2 = new java.util.EnumMap<>(DifficultyLevel.class);
            for (DifficultyLevel lv : DifficultyLevel.values()) {
                DifficultyLevel.testLevel = lv;
                // A fixed seed of 32 gives each level the same random draws, so any difference in
                // the spawns comes from the level alone.
                m3w2.put(lv, BloodMoonWaves.compose(3, 2, RandomSource.m_216335_(32), 0, BloodMoonWaves.ramp(3)));
            }
            // Moon 3 wave 2: normal has a Screamer easy lacks, hard a Butcher normal lacks.
            h.m_246336_(count(m3w2.get(NORMAL), ModEntities.SCREAMER.get()) == 1 && count(m3w2.get(EASY), ModEntities.SCREAMER.get()) == 0
                    && count(m3w2.get(HARD), ModEntities.BUTCHER.get()) == 1 && count(m3w2.get(NORMAL), ModEntities.BUTCHER.get()) == 0,
                "Moon 3 wave 2's Screamers " + count(m3w2.get(EASY), ModEntities.SCREAMER.get()) + " / " + count(m3w2.get(NORMAL), ModEntities.SCREAMER.get())
                + ", Butchers " + count(m3w2.get(NORMAL), ModEntities.BUTCHER.get()) + " / " + count(m3w2.get(HARD), ModEntities.BUTCHER.get()));
            // Wave 1 is unshifted: hard has normal's specials, and none up to moon 4.
            for (int moon = 1; moon <= 7; moon++) {
                DifficultyLevel.testLevel = NORMAL;
                // The same per-moon seed is used for both levels, so equal counts mean hard does
                // not shift the first wave.
                int normal = specials(BloodMoonWaves.compose(moon, 1, RandomSource.m_216335_(moon), 0, BloodMoonWaves.ramp(moon)));
                DifficultyLevel.testLevel = HARD;
                int hard = specials(BloodMoonWaves.compose(moon, 1, RandomSource.m_216335_(moon), 0, BloodMoonWaves.ramp(moon)));
                if (hard != normal || (moon <= 4 && hard != 0)) bad.add("moon " + moon + " wave 1's specials: hard " + hard + ", normal " + normal);
            }
            // Moon 6 wave 4 grows from easy to normal to hard.
            int[] sizes = new int[3];
            for (DifficultyLevel lv : DifficultyLevel.values()) {
                DifficultyLevel.testLevel = lv;
                sizes[lv.ordinal()] = BloodMoonWaves.compose(6, 4, RandomSource.m_216335_(64), 0, BloodMoonWaves.ramp(6)).size();
            }
            // Index order follows the enum's ordinals, which are assumed to be easy, normal, hard.
            // Reordering the enum would break the array slots used throughout this test.
            if (sizes[0] >= sizes[1] || sizes[1] >= sizes[2])
                bad.add("moon 6 wave 4: " + sizes[0] + " / " + sizes[1] + " / " + sizes[2]);
            // The override is reset to null so that later tests read the configured value again.
            SZConfig.testSmoothSpecials = null;
            // The world's caps: normal keeps the key's value, easy and hard scale it.
            int key = SZConfig.BLOOD_MOON_MAX_ZOMBIES.get();
            int[] caps = new int[3], carriers = new int[3];
            for (DifficultyLevel lv : DifficultyLevel.values()) {
                DifficultyLevel.testLevel = lv;
                caps[lv.ordinal()] = BloodMoon.zombieCap(4);
                carriers[lv.ordinal()] = BloodMoon.carrierCap(4);
            }
            // The exact 38 and 63 are checked only when the key holds its default of 50. Any other
            // configured key is checked through the formulas alone.
            h.m_246336_(caps[1] == key && caps[0] == EASY.cap(key) && caps[2] == HARD.cap(key) && (key != 50 || (caps[0] == 38 && caps[2] == 63)),
                "zombieCap(4) with the key " + key + ": " + caps[0] + " / " + caps[1] + " / " + caps[2]);
            int perWave = SZConfig.waterPerWave();
            // Water carriers scale as a size, not a cap. The default per-wave value of 2 gives 1
            // on easy and 3 on hard.
            h.m_246336_(carriers[1] == perWave && carriers[0] == EASY.size(perWave) && carriers[2] == HARD.size(perWave)
                    && (perWave != 2 || (carriers[0] == 1 && carriers[2] == 3)),
                "carrierCap(4) with perWave " + perWave + ": " + carriers[0] + " / " + carriers[1] + " / " + carriers[2]);
            // The mutant's arrival: the test's first moon under each level's own rules, and nothing before it.
            SZConfig.testMutant = true;
            int first = SZConfig.mutantFirstMoon();
            DifficultyLevel.testLevel = HARD;
            // The first - 2 check is skipped when first is 2 or less, since there is no moon 0 to
            // test.
            boolean hardEarly = MutantArrival.moonHasMutant(first - 1), hardBefore = first > 2 && MutantArrival.moonHasMutant(first - 2);
            DifficultyLevel.testLevel = EASY;
            boolean easyFirst = MutantArrival.moonHasMutant(first), easyLater = MutantArrival.moonHasMutant(first + 1);
            DifficultyLevel.testLevel = NORMAL;
            boolean normalFirst = MutantArrival.moonHasMutant(first), normalBefore = MutantArrival.moonHasMutant(first - 1);
            // first == 3 is asserted together with the rest, because hard at moon 2 and easy at
            // moon 4 only make sense around that first moon.
            h.m_246336_(first == 3
                    && hardEarly && !hardBefore && !easyFirst && easyLater && normalFirst && !normalBefore,
                "The mutant (firstMoon " + first + "): hard " + hardEarly + "/" + hardBefore
                + ", easy " + easyFirst + "/" + easyLater + ", normal " + normalFirst + "/" + normalBefore);
            h.m_246336_(bad.isEmpty(), bad.size() + " wrong: " + String.join("; ", bad.subList(0, Math.min(10, bad.size()))));
            h.m_177412_();
        });
    }

    /** The raids' cap, their party and the moon packs each under the level's own rules. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1996_level_raids", m_177042_ = 100)
    public static void levelScalesRaidsAndPacks(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            int[] party = new int[3], moonParty = new int[3], small = new int[3], tiny = new int[3], probe = new int[3];
            for (DifficultyLevel lv : DifficultyLevel.values()) {
                RaidSettings s = RaidSettings.DEFAULTS.with(b -> b.level = lv);
                // The pool of 30 yields parties of 13, 18 and 23. Normal gives 18, and the level
                // scales it the way a size is scaled, up to maxParty 20. The fourth boolean
                // argument marks a probe, which stays at 10 on every level.
                party[lv.ordinal()] = RaidPlanner.partySize(30, false, 0, 0, false, false, s);
                moonParty[lv.ordinal()] = RaidPlanner.partySize(60, true, 0, 0, false, false, s);
                small[lv.ordinal()] = RaidPlanner.partySize(5, false, 0, 0, false, false, s);
                // A pool of 3 is below minParty 4 and yields no party at all. A pool of 5 yields
                // exactly the minimum on every level.
                tiny[lv.ordinal()] = RaidPlanner.partySize(3, false, 0, 0, false, false, s);
                probe[lv.ordinal()] = RaidPlanner.partySize(60, false, 0, 0, true, false, s);
            }
            h.m_246336_(RaidSettings.DEFAULTS.level() == NORMAL && RaidSettings.DEFAULTS.minParty() == 4
                    && RaidSettings.DEFAULTS.maxParty() == 20 && RaidSettings.DEFAULTS.maxPartyBloodMoon() == 32,
                "The defaults' level and caps");
            h.m_246336_(party[0] == 13 && party[1] == 18 && party[2] == 23, "A 30-pool's party: " + party[0] + " / " + party[1] + " / " + party[2]);
            h.m_246336_(moonParty[0] == 24 && moonParty[1] == 32 && moonParty[2] == 40, "A 60-pool's moon party: " + moonParty[0] + " / " + moonParty[1] + " / " + moonParty[2]);
            h.m_246336_(small[0] == 4 && small[1] == 4 && small[2] == 4 && tiny[0] == 0 && tiny[1] == 0 && tiny[2] == 0
                    && probe[0] == 10 && probe[1] == 10 && probe[2] == 10,
                "Small " + small[0] + "/" + small[1] + "/" + small[2] + ", tiny " + tiny[0] + "/" + tiny[1] + "/" + tiny[2]
                + ", probe " + probe[0] + "/" + probe[1] + "/" + probe[2]);
            // Hard with a raised maxParty.
            RaidSettings big = RaidSettings.DEFAULTS.with(b -> { b.level = HARD; b.maxParty = 30; });
            // Hard's bound is raised above maxParty: with maxParty 30, a pool of 100 still reaches
            // 32.
            h.m_246336_(RaidPlanner.partySize(100, false, 0, 0, false, false, big) == 32,
                "Hard with maxParty 30: " + RaidPlanner.partySize(100, false, 0, 0, false, false, big));
            // current() follows the test level.
            DifficultyLevel.testLevel = HARD;
            h.m_246336_(RaidSettings.current().level() == HARD, "RaidSettings.current(): " + RaidSettings.current().level());
            DifficultyLevel.testLevel = NORMAL;
            h.m_246336_(RaidSettings.current().level() == NORMAL, "RaidSettings.current() on normal");
            // The moon packs: extra zombies under the level's packs and cap; one pack adds none.
            int[] ten = new int[3], forty = new int[3], off = new int[3];
            for (DifficultyLevel lv : DifficultyLevel.values()) {
                // With normal's 24 cap and a 10-zombie base, a 2× pack adds 10 more. Easy's 1.5×
                // adds 5 and hard's 2.5× adds 15. With a base of 40, the extra is clamped by each
                // level's cap of 24: 18, 24 and 30. A multiplier of 1 adds nothing.
                ten[lv.ordinal()] = Packs.extraTarget(10, lv.packs(2), lv.cap(24, 200));
                forty[lv.ordinal()] = Packs.extraTarget(40, lv.packs(2), lv.cap(24, 200));
                off[lv.ordinal()] = Packs.extraTarget(40, lv.packs(1), lv.cap(24, 200));
            }
            h.m_246336_(ten[0] == 5 && ten[1] == 10 && ten[2] == 15 && forty[0] == 18 && forty[1] == 24 && forty[2] == 30
                    && off[0] == 0 && off[1] == 0 && off[2] == 0,
                "Packs: 10 -> " + ten[0] + "/" + ten[1] + "/" + ten[2] + ", 40 -> " + forty[0] + "/" + forty[1] + "/" + forty[2]
                + ", off -> " + off[0] + "/" + off[1] + "/" + off[2]);
            h.m_177412_();
        });
    }

    /** /sz difficulty: only permitted sources set it, it changes only its key, and its replies carry the numbers, in Russian too. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1996_level_cmd", m_177042_ = 100)
    public static void levelCommandSetsOnlyItsKey(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            // testStore sends the command's writes to testStored instead of the real config.
            // testLevel is null so that now() follows the stored value.
            DifficultyLevel.testStore = true;
            DifficultyLevel.testLevel = null;
            Object[] before = {SZConfig.BLOOD_MOON_MAX_ZOMBIES.get(), SZConfig.RAIDS_MAX_PARTY.get(), SZConfig.zombieSpawnMultiplier(),
                SZConfig.mutantFirstMoon(), SZConfig.difficultyLevel(), SZConfig.waterPerWave(), SZConfig.bloodMoonTrickle()};
            var ru = SecretTestKit.lang("ru_ru");
            // Without an argument the command shows the level.
            var show = NestTestKit.command(h, "zenrovel difficulty");
            h.m_246336_(show.result() == 1 && show.has("zenrovel.level.now") && show.has("zenrovel.level.normal"), "difficulty: " + show.said());
            // A source without permission can't set it; nothing is stored.
            var refused = NestTestKit.command(h, "zenrovel difficulty hard", null, 0);
            h.m_246336_(refused.result() == 0 && DifficultyLevel.testStored == null && DifficultyLevel.now() == NORMAL,
                "A player set the level: " + refused.said());
            // Setting it stores the level and replies with its name and numbers.
            var set = NestTestKit.command(h, "zenrovel difficulty hard");
            h.m_246336_(set.result() == 1 && DifficultyLevel.testStored == HARD && set.has("zenrovel.level.set")
                    && set.has("zenrovel.level.hard") && set.said().stream().anyMatch(l -> l.contains("1.3") && l.contains("1.25") && l.contains("2.5")),
                "difficulty hard: " + DifficultyLevel.testStored + ", " + set.said());
            // Setting the same level again gives a notice.
            var same = NestTestKit.command(h, "sz difficulty HARD");
            h.m_246336_(same.result() == 1 && same.has("zenrovel.level.same"), "difficulty HARD again: " + same.said());
            // An unknown level is declined and the stored level stays.
            var unknown = NestTestKit.command(h, "zenrovel difficulty brutal");
            h.m_246336_(unknown.result() == 0 && unknown.has("zenrovel.level.unknown") && DifficultyLevel.testStored == HARD,
                "difficulty brutal: " + unknown.said());
            // Setting easy: its numbers, and no other key changes.
            var easy = NestTestKit.command(h, "sz difficulty easy");
            h.m_246336_(easy.result() == 1 && DifficultyLevel.testStored == EASY && DifficultyLevel.now() == EASY, "difficulty easy: " + easy.said());
            String text = String.join("\n", easy.said());
            h.m_246336_(text.contains("0.7") && text.contains("0.75") && text.contains("1.5"), "Easy's numbers: " + text);
            Object[] after = {SZConfig.BLOOD_MOON_MAX_ZOMBIES.get(), SZConfig.RAIDS_MAX_PARTY.get(), SZConfig.zombieSpawnMultiplier(),
                SZConfig.mutantFirstMoon(), SZConfig.difficultyLevel(), SZConfig.waterPerWave(), SZConfig.bloodMoonTrickle()};
            // Every other config value is snapshotted before and compared after. Only the level
            // key itself may change, and it is read through the test store, which leaves it
            // unchanged here too.
            h.m_246336_(Arrays.equals(before, after), "The keys changed: " + Arrays.toString(before) + " -> " + Arrays.toString(after));
            // The reply in Russian.
            var reply = Component.m_237110_("zenrovel.level.set", LevelCommands.name(HARD), LevelCommands.numbers(HARD));
            String russian = SecretTestKit.text(reply, ru);
            h.m_246336_(russian.contains("Тяжёлая") && russian.contains("×1.3") && russian.contains("×1.25") && russian.contains("на волну раньше"),
                "The Russian reply: " + russian);
            h.m_177412_();
        });
    }

    /** The help shows the level's line and its hover in both languages, for a player with no rights. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1996_level_help", m_177042_ = 100)
    public static void levelShownInTheHelp(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            var en = SecretTestKit.lang("en_us");
            var ru = SecretTestKit.lang("ru_ru");
            var nobody = nobody(h);
            // Hard's line, in the contents and in the blood moon topic.
            DifficultyLevel.testLevel = HARD;
            for (String topic : List.of("", "bloodmoon")) {
                // A source with permission level 0 stands for a player with no rights. The level
                // line must still show for it, in the contents and in the blood moon topic.
                var lines = HelpCommands.lines(nobody, topic);
                Set<String> keys = new HashSet<>();
                lines.forEach(line -> SecretTestKit.keys(line, keys));
                String text = lines.stream().map(l -> SecretTestKit.text(l, ru)).reduce("", (a, b) -> a + "\n" + b);
                // The level line's hover carries the numbers.
                Component hover = null;
                for (var line : lines) {
                    // Any hover on the line's key is kept, so with more than one match the last
                    // line's match wins.
                    var found = hoverOf(line, "zenrovel.level.line");
                    if (found != null) hover = found;
                }
                String hoverText = hover == null ? "" : SecretTestKit.text(hover, ru);
                h.m_246336_(keys.contains("zenrovel.level.line") && keys.contains("zenrovel.level.hard")
                        && text.contains("Сложность: Тяжёлая")
                        && keys.stream().anyMatch(k -> k.startsWith("zenrovel.help.moon.")),
                    "help " + topic + " for a player with no rights:\n" + text);
                h.m_246336_(hoverText.contains("×1.3") && hoverText.contains("×1.25") && hoverText.contains("×2.5"),
                    "The level's hover: " + hoverText);
            }
            // English carries the line too.
            DifficultyLevel.testLevel = NORMAL;
            String contents = HelpCommands.lines(nobody, "").stream().map(l -> SecretTestKit.text(l, en)).reduce("", (a, b) -> a + "\n" + b);
            h.m_246336_(contents.contains("Difficulty: Normal"), "The English contents:\n" + contents);
            // The difficulty entry is the first of the blood moon section and listed as locked for a player with no rights.
            var entry = HelpCommands.ENTRIES.stream().filter(e -> e.key().equals("difficulty")).findFirst().orElse(null);
            h.m_246336_(entry != null && entry.section() == HelpCommands.Section.BLOODMOON
                    && HelpCommands.ENTRIES.stream().filter(e -> e.section() == HelpCommands.Section.BLOODMOON).findFirst().orElse(null) == entry
                    && HelpCommands.locked(HelpCommands.visible(nobody)).contains(entry),
                "The difficulty entry: " + entry);
            // Every key the entry and the level use exists in both languages and is translated.
            List<String> missing = new ArrayList<>();
            // A key counts as missing when either language lacks it or leaves it blank. It also
            // counts when the two texts are equal, which would mean the key was never translated.
            // Equal sizes keep the two language files in step.
            for (String key : List.of(entry.langKey(), entry.langKey() + ".full", entry.langKey() + ".out", entry.argKey("level"),
                "zenrovel.level.easy", "zenrovel.level.normal", "zenrovel.level.hard", "zenrovel.level.line",
                "zenrovel.level.hover", "zenrovel.level.specials.later", "zenrovel.level.specials.same",
                "zenrovel.level.specials.earlier", "zenrovel.level.now", "zenrovel.level.set",
                "zenrovel.level.same", "zenrovel.level.unknown"))
                if (en.getOrDefault(key, "").isBlank() || ru.getOrDefault(key, "").isBlank() || en.get(key).equals(ru.get(key))) missing.add(key);
            // If the difficulty entry is absent, the loop above this line has already thrown on
            // entry.langKey(). In that case the earlier assertion's message is never reached.
            h.m_246336_(missing.isEmpty() && en.size() == ru.size(), "Lang keys: " + missing + ", en " + en.size() + ", ru " + ru.size());
            // The mutant tip names the level's first mutant moon.
            for (DifficultyLevel lv : DifficultyLevel.values()) {
                DifficultyLevel.testLevel = lv;
                Component tip = hover(HelpCommands.tip("mutant"));
                String tipText = tip == null ? "" : SecretTestKit.text(tip, ru);
                // The expected moon comes from the level's own mutantMoon, so this follows the
                // configured first moon rather than a fixed number.
                String want = "С " + lv.mutantMoon(SZConfig.mutantFirstMoon()) + "-й Кровавой луны";
                h.m_246336_(tipText.contains(want), lv + "'s mutant tip: " + tipText);
            }
            h.m_177412_();
        });
    }

    /** The hover of the first node, depth first, that translates the key. */
    private static Component hoverOf(Component c, String key) {
        // Only the node that translates the key itself is looked up, and its hover is found depth
        // first through its siblings.
        if (c.m_214077_() instanceof TranslatableContents t && t.m_237508_().equals(key)) return hover(c);
        for (var s : c.m_7360_()) {
            var found = hoverOf(s, key);
            if (found != null) return found;
        }
        return null;
    }

}
