/*
 * Checks the mod's common config against an older file. A hand-written TOML with a few old values
 * is placed in the temp world before the host starts, so the first load has to migrate it. The
 * tests then read both the live SZConfig values and the file as rewritten on disk. The difficulty
 * test drives the console command and confirms that an accepted level reaches the file while a bad
 * one changes nothing.
 */
package com.zenrovel;

import static org.junit.jupiter.api.Assertions.*;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.zenrovel.world.DifficultyLevel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** L2: the common config file, as a 1.8.1 server left it, loaded, migrated, and set from the console. */
class ConfigJobTest extends HostTest {
    /**
     * Path of the config file inside the temp world, set by startHost before the host starts and
     * read back by saved().
     */
    private static Path file;

    /** Hides HostTest's start: the old file must be in place before the mod loads its config. */
    @BeforeAll
    static void startHost() {
        file = dir.resolve("config/zenrovel-common.toml");
        try {
            Files.createDirectories(file.getParent());
            // The test expects 36 and 0.4 to be replaced and 15 to survive; no
            // internal.configVersion key is written, so the file carries no version.
            Files.writeString(file, "[nest]\n\tmaxResidents = 36\n[raids]\n\tmaxParty = 15\n\tpartyShare = 0.4\n");
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        // Started only after the write, so the mod finds the old file on its first load instead of
        // creating a fresh one.
        Main.start(dir);
    }

    private static Config saved() throws IOException {
        return new TomlParser().parse(Files.readString(file));
    }

    @Test
    void oldFileIsMigratedOnceAndWrittenWhole() throws IOException {
        assertEquals(70, SZConfig.NEST_MAX_RESIDENTS.get(), "the old default gives way to the new one");
        assertEquals(0.6, SZConfig.RAIDS_PARTY_SHARE.get());
        assertEquals(15, SZConfig.RAIDS_MAX_PARTY.get(), "a value the admin chose stays");
        Config saved = saved();
        // The rewritten file carries the current version, which is why the last migrate call
        // returns -1.
        assertEquals(SZConfig.CONFIG_VERSION_NOW, saved.<Integer>get("internal.configVersion"));
        assertEquals(70, saved.<Integer>get("nest.maxResidents"));
        assertEquals("normal", saved.get("general.difficultyLevel"), "keys the old file lacked are written at their defaults");
        assertEquals(-1, SZConfig.migrate(saved), "a current file is left alone");
    }

    @Test
    void migrationLeavesTornFilesAlone() throws IOException {
        Config torn = saved();
        // Version 0 with a key removed is the torn case, for which migrate answers -2.
        torn.set("internal.configVersion", 0);
        torn.remove("raids.maxParty");
        assertEquals(-2, SZConfig.migrate(torn));
        Config old = saved();
        old.set("internal.configVersion", 9);
        old.set("waterCarrier.maxPerPlayer", 8);
        old.set("bloodMoon.firstDay", 7);
        List<String> changed = new ArrayList<>();
        // At version 9 only later steps apply: bloodMoon.firstDay set to 7 is absent from the
        // change list, while waterCarrier.maxPerPlayer, set to 8, is reported with 4.
        assertEquals(9, SZConfig.migrate(old, changed));
        assertEquals(List.of("waterCarrier.maxPerPlayer 4"), changed, "only the steps after the file's version run");
    }

    @Test
    void difficultyCommandWritesTheFile() throws IOException {
        String numbers = text("zenrovel.level.hover", "1.3", "1.25", text("zenrovel.level.specials.earlier"), 2, "2.5");
        String hard = run("zenrovel difficulty hard");
        assertTrue(hard.contains(text("zenrovel.level.set", text("zenrovel.level.hard"), numbers)), hard);
        assertEquals(DifficultyLevel.HARD, DifficultyLevel.now());
        assertEquals("hard", saved().get("general.difficultyLevel"));
        assertTrue(run("sz difficulty HARD").contains(text("zenrovel.level.same", text("zenrovel.level.hard"), numbers)));
        // An unknown level name makes the command return 0, and the file keeps hard.
        assertEquals(0, Main.run("zenrovel difficulty brutal"));
        assertEquals("hard", saved().get("general.difficultyLevel"));
        // Resets the shared level so later tests in this host start from normal again.
        run("zenrovel difficulty normal");
    }

}
