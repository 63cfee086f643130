package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.GrieferZombie;
import com.zenrovel.nest.HomeRegistry;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;

import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class RaidTests {

    /** The items the end-to-end raid tests work with, and how many of each must exist in all. */
    private static final net.minecraft.world.item.Item[] E2E_LOOT = {
            net.minecraft.world.item.Items.f_42415_, net.minecraft.world.item.Items.f_42416_,
            net.minecraft.world.item.Items.f_42417_, net.minecraft.world.item.Items.f_42616_};
    /**
     * Expected totals, index-aligned with E2E_LOOT; both arrays must keep the same length and
     * order.
     */
    private static final int[] E2E_COUNTS = {2, 16, 8, 5};

    /** Counts every loot item wherever it may be -- lying around, in the inbox, the chest, the carts, the raid's
     *  load, the wagon, the sleepers and the live mobs -- and fails unless each count is exactly the expected one. */
    private static void e2eConserved(GameTestHelper h, Nest n, net.minecraft.core.BlockPos chest, String when) {
        net.minecraft.server.level.ServerLevel level = h.m_177100_();
        NestBank bank = com.zenrovel.nest.NestManager.bank(level, n);
        net.minecraft.world.phys.AABB around = new net.minecraft.world.phys.AABB(
                h.m_177449_(net.minecraft.core.BlockPos.f_121853_), h.m_177449_(new net.minecraft.core.BlockPos(16, 12, 16))).m_82400_(96.0);
        List<net.minecraft.world.entity.Mob> mobs = level.m_6443_(net.minecraft.world.entity.Mob.class,
                around, net.minecraft.world.entity.Entity::m_6084_);
        for (int i = 0; i < E2E_LOOT.length; i++) {
            net.minecraft.world.item.Item item = E2E_LOOT[i];
            // The count starts from loose items and the nest's inbox. Each later source adds to
            // it, so an item held in two places is counted twice and fails the check.
            int count = RaidTestKit.lyingAround(h, item) + inInbox(bank, item);
            if (level.m_7702_(chest) instanceof net.minecraft.world.level.block.entity.ChestBlockEntity c)
                for (int slot = 0; slot < c.m_6643_(); slot++)
                    count += c.m_8020_(slot).m_150930_(item) ? c.m_8020_(slot).m_41613_() : 0;
            for (com.zenrovel.entity.CartHorse horse : RaidTestKit.trains(h))
                count += horse.cart() != null ? RaidTestKit.inCart(horse.cart(), item) : 0;
            count += bank.raid != null ? RaidTestKit.inLoad(bank.raid, item) : 0;
            if (bank.wagon != null) count += bank.wagon.load.stream()
                    .filter(e -> e.stack.m_150930_(item)).mapToInt(e -> e.stack.m_41613_()).sum();
            for (NestBank.Sleeper s : bank.sleepers)
                for (String list : new String[]{"HandItems", "Inventory"}) for (net.minecraft.nbt.Tag tag : s.nbt.m_128437_(list, 10)) {
                    net.minecraft.world.item.ItemStack stack = net.minecraft.world.item.ItemStack.m_41712_((net.minecraft.nbt.CompoundTag) tag);
                    count += stack.m_150930_(item) ? stack.m_41613_() : 0;
                }
            for (net.minecraft.world.entity.Mob mob : mobs) {
                count += mob.m_21205_().m_150930_(item) ? mob.m_21205_().m_41613_() : 0;
                count += mob.m_21206_().m_150930_(item) ? mob.m_21206_().m_41613_() : 0;
                if (mob instanceof com.zenrovel.entity.CollectorZombie collector)
                    count += collector.m_35311_().m_18947_(item);
            }
            // An exact match is required: a lower count means loot was lost, and a higher count
            // means loot was duplicated.
            h.m_246336_(count == E2E_COUNTS[i], "Loot lost or made twice " + when + ": " + item + " " + count + " of " + E2E_COUNTS[i]);
        }
    }

    /** Horizontal distance from the centre of one block to another. */
    private static double flat(net.minecraft.core.BlockPos from, net.minecraft.core.BlockPos to) {
        // Offsets by 0.5 so that the distance is measured from the block's centre on x and z.
        return Math.sqrt(HomeRegistry.horizontalSq(from.m_123341_() + 0.5, from.m_123343_() + 0.5, to));
    }

    /** Calls the goal's private steal on the chest directly, through reflection. */
    private static void steal(GrieferZombie griefer, net.minecraft.core.BlockPos chest) {
        try {
            java.lang.reflect.Method steal = com.zenrovel.entity.goal.GrieferRaidGoal.class
                    .getDeclaredMethod("steal", net.minecraft.server.level.ServerLevel.class, net.minecraft.core.BlockPos.class);
            steal.setAccessible(true);
            // A new goal is built for each call, so no state from the griefer's running goals is
            // shared.
            steal.invoke(new com.zenrovel.entity.goal.GrieferRaidGoal(griefer),
                    (net.minecraft.server.level.ServerLevel) griefer.m_9236_(), chest);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Can't make the Griefer steal", e);
        }
    }

    private static NestBank.Sleeper sleeper(NestBank bank, java.util.UUID id) {
        // Fails with the id in the message when no sleeper has it, instead of returning null.
        return java.util.Objects.requireNonNull(bank.sleepers.stream()
                .filter(x -> x.uuid.equals(id)).findFirst().orElse(null), "no sleeper " + id);
    }

    // The config ships the 1.8.2.2 raid sizes, and the migration only changes files that still carry the old ones.

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_cfg_1822", m_177042_ = 100)
    public static void configMigratesTheRaidSizesOnce(GameTestHelper h) {
        setup(h);

        // The defaults a fresh config gets...
        h.m_246336_(SZConfig.RAIDS_PARTY_SHARE.getDefault() == 0.6
                        && SZConfig.RAIDS_MAX_PARTY.getDefault() == 20
                        && SZConfig.RAIDS_MAX_PARTY_BLOOD_MOON.getDefault() == 32
                        && SZConfig.RAIDS_CART_REBUILD_NIGHTS.getDefault() == 0
                        && SZConfig.RAIDS_MAX_ALIVE.getDefault() == 25
                        && SZConfig.NEST_MAX_LIVE_TOTAL.getDefault() == 64,
                "The 1.8.2.2 defaults: " + SZConfig.RAIDS_PARTY_SHARE.getDefault() + " / " + SZConfig.RAIDS_MAX_PARTY.getDefault()
                        + " / " + SZConfig.RAIDS_MAX_PARTY_BLOOD_MOON.getDefault() + " / " + SZConfig.RAIDS_CART_REBUILD_NIGHTS.getDefault()
                        + ", maxAlive " + SZConfig.RAIDS_MAX_ALIVE.getDefault());

        // ...and no key is defined for the postponed wings or help.
        h.m_246336_(SZConfig.SPEC.getSpec().get("raids.bloodMoonWings") == null
                        && SZConfig.SPEC.getSpec().get("raids.bloodMoonHelp") == null,
                "1.8.2.2 defines a key for the postponed wings or help");

        // The server this test runs in has already loaded and migrated its own config file.
        h.m_246336_(SZConfig.CONFIG_VERSION.get() == 11
                        && SZConfig.RAIDS_PARTY_SHARE.get() == 0.6 && SZConfig.RAIDS_MAX_PARTY.get() == 20
                        && SZConfig.RAIDS_MAX_PARTY_BLOOD_MOON.get() == 32
                        && SZConfig.RAIDS_CART_REBUILD_NIGHTS.get() == 0
                        && SZConfig.RAIDS_MAX_ALIVE.get() == 25
                        && SZConfig.NEST_MAX_LIVE_TOTAL.get() == 64,
                "The server's config file was not migrated: version " + SZConfig.CONFIG_VERSION.get()
                        + ", " + SZConfig.RAIDS_PARTY_SHARE.get() + " / " + SZConfig.RAIDS_MAX_PARTY.get()
                        + " / " + SZConfig.RAIDS_MAX_PARTY_BLOOD_MOON.get() + " / " + SZConfig.RAIDS_CART_REBUILD_NIGHTS.get()
                        + ", maxLiveTotal " + SZConfig.NEST_MAX_LIVE_TOTAL.get());
        // The file's text mentions the postponed wings or help nowhere, in English or in Russian.
        try {
            // Reads the config file this server actually loaded, not a temporary copy.
            String file = java.nio.file.Files.readString(
                    net.minecraftforge.fml.loading.FMLPaths.CONFIGDIR.get().resolve("zenrovel-common.toml"));
            java.util.List<String> promised = new java.util.ArrayList<>();
            // A single hit in either language fails the test; the words are searched as plain
            // substrings.
            for (String word : new String[]{"bloodMoonWings", "bloodMoonHelp", "крыл", "подмог"})
                if (file.contains(word)) promised.add(word);
            h.m_246336_(promised.isEmpty(), "The server's config file promises the postponed wings or help: " + promised);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }

        // Starts as null so the finally block can skip deletion when the directory was never
        // created.
        java.nio.file.Path dir = null;
        try {
            dir = java.nio.file.Files.createTempDirectory("sz-config-1822");

            // A version 1 file with the old shipped raid sizes, untouched by the admin.
            java.nio.file.Path v1 = dir.resolve("v1.toml");
            com.electronwill.nightconfig.core.file.CommentedFileConfig old = configFile(v1, """
                    [nest]
                    \tmaxResidents = 36
                    \tmaxLiveTotal = 64
                    [raids]
                    \tpartyShare = 0.4
                    \tmaxParty = 12
                    \tmaxPartyBloodMoon = 16
                    \tcartRebuildNights = 3
                    [internal]
                    \tconfigVersion = 1
                    """);
            java.util.List<String> changed = new java.util.ArrayList<>();
            // The return value is the version migrated from. The list gathers the changed keys:
            // the four raid sizes, with the version itself not counted.
            int from = SZConfig.migrate(old, changed);
            // Only values still equal to the old shipped 0.4 / 12 / 16 / 3 are replaced.
            // maxResidents 36 is kept at version 1, unlike in the unversioned file below.
            h.m_246336_(from == 1
                            && doubleAt(old, "raids.partyShare") == 0.6 && intAt(old, "raids.maxParty") == 20
                            && intAt(old, "raids.maxPartyBloodMoon") == 32 && intAt(old, "raids.cartRebuildNights") == 0
                            && intAt(old, "internal.configVersion") == 11 && intAt(old, "nest.maxResidents") == 36
                            && intAt(old, "nest.maxLiveTotal") == 64 && changed.size() == 4,
                    "1.8.2.1's untouched raid sizes: from " + from + ", " + raidSizes(old)
                            + ", maxResidents " + intAt(old, "nest.maxResidents") + ", changed " + changed);
            // Saved and read back: the migration sticks, and does not run again.
            old.save();
            old.close();

            com.electronwill.nightconfig.core.file.CommentedFileConfig again = configFile(v1, null);
            h.m_246336_(doubleAt(again, "raids.partyShare") == 0.6 && intAt(again, "raids.maxParty") == 20
                            && intAt(again, "internal.configVersion") == 11,
                    "The migrated file did not keep it: " + raidSizes(again));
            // -1 means nothing was migrated; a file already at version 11 is left as it is.
            h.m_246336_(SZConfig.migrate(again) == -1 && doubleAt(again, "raids.partyShare") == 0.6,
                    "The migration ran twice");
            // A value the admin sets after the migration is kept.
            again.set("raids.partyShare", 0.4);
            // Once at version 11, a later value equal to an old default is the admin's choice and
            // must survive.
            h.m_246336_(SZConfig.migrate(again) == -1 && doubleAt(again, "raids.partyShare") == 0.4,
                    "The admin's 0.4 after the update was changed");
            again.close();

            // The admin's own raid sizes are kept, and only the version is raised.
            com.electronwill.nightconfig.core.file.CommentedFileConfig own = configFile(
                    dir.resolve("own.toml"), """
                    [raids]
                    \tpartyShare = 0.5
                    \tmaxParty = 14
                    \tmaxPartyBloodMoon = 24
                    \tcartRebuildNights = 2
                    [internal]
                    \tconfigVersion = 1
                    """);
            // Values differing from the old defaults are kept, and only configVersion is raised to
            // 11.
            h.m_246336_(SZConfig.migrate(own) == 1
                            && doubleAt(own, "raids.partyShare") == 0.5 && intAt(own, "raids.maxParty") == 14
                            && intAt(own, "raids.maxPartyBloodMoon") == 24 && intAt(own, "raids.cartRebuildNights") == 2
                            && intAt(own, "internal.configVersion") == 11,
                    "The admin's 0.5 / 14 / 24 / 2 were changed: " + raidSizes(own));
            own.close();

            // A file without a version: the old residents default is raised and the raid sizes get the new defaults.
            com.electronwill.nightconfig.core.file.CommentedFileConfig v0 = configFile(dir.resolve("v0.toml"), """
                    [nest]
                    \tmaxResidents = 36
                    """);
            // An unversioned file migrates from 0. It raises the old maxResidents of 36 to 70 and
            // fills the raid sizes with the new defaults; a second run returns -1.
            h.m_246336_(SZConfig.migrate(v0) == 0 && intAt(v0, "nest.maxResidents") == 70
                            && doubleAt(v0, "raids.partyShare") == 0.6 && intAt(v0, "raids.maxParty") == 20
                            && intAt(v0, "raids.maxPartyBloodMoon") == 32 && intAt(v0, "raids.cartRebuildNights") == 0
                            && intAt(v0, "raids.maxAlive") == 25
                            && intAt(v0, "internal.configVersion") == 11 && SZConfig.migrate(v0) == -1,
                    "1.8.1's file: maxResidents " + intAt(v0, "nest.maxResidents") + ", " + raidSizes(v0));
            v0.close();

            // A file from a later version is left alone.
            com.electronwill.nightconfig.core.file.CommentedFileConfig later = configFile(
                    dir.resolve("later.toml"), """
                    [raids]
                    \tpartyShare = 0.4
                    \tmaxParty = 12
                    [internal]
                    \tconfigVersion = 12
                    """);
            // Versions above 11 are never migrated, so even the old-looking 0.4 / 12 stay.
            h.m_246336_(SZConfig.migrate(later) == -1 && doubleAt(later, "raids.partyShare") == 0.4
                            && intAt(later, "raids.maxParty") == 12,
                    "A later version's file was changed: " + raidSizes(later));
            later.close();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        } finally {
            deleteDir(dir);
        }

        h.m_177412_();
    }

    // A config read from only part of its file is never migrated, and the migration never writes the file itself.

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_cfg_race", m_177042_ = 100)
    public static void configMigrationNeverWritesAHalfFile(GameTestHelper h) {
        setup(h);
        java.nio.file.Path dir = null;
        try {
            dir = java.nio.file.Files.createTempDirectory("sz-config-race");
            java.nio.file.Path file = dir.resolve("zenrovel-common.toml");

            // A whole version 1 file with the admin's own maxResidents.
            com.electronwill.nightconfig.core.file.CommentedFileConfig written = configFile(file, """
                    [nest]
                    \tmaxResidents = 50
                    [raids]
                    \tpartyShare = 0.4
                    \tmaxParty = 12
                    [internal]
                    \tconfigVersion = 1
                    """);
            written.save();
            written.close();
            // These bytes are the reference for whether a migration touched the file.
            byte[] whole = java.nio.file.Files.readAllBytes(file);
            String text = new String(whole, java.nio.charset.StandardCharsets.UTF_8);

            // The same file, opened with Forge's settings: synced, in insertion order, autosaved, replaced on write.
            com.electronwill.nightconfig.core.file.CommentedFileConfig forge =
                    (com.electronwill.nightconfig.core.file.CommentedFileConfig) com.electronwill.nightconfig.core.file
                            .CommentedFileConfig.builder(file, com.electronwill.nightconfig.toml.TomlFormat.instance())
                            .sync().preserveInsertionOrder().autosave()
                            .writingMode(com.electronwill.nightconfig.core.io.WritingMode.REPLACE).build();
            forge.load();
            // The untouched file must count as whole, otherwise the refusal seen later would prove
            // nothing.
            h.m_246336_(SZConfig.whole(forge), "The whole file is not whole");

            // Cut out the first top-level table the migration does not read, up to the table after it.
            java.util.regex.Matcher top = java.util.regex.Pattern
                    .compile("(?m)^\\s*\\[([^.\\]]+)\\]").matcher(text);
            String half = null;
            int halfAt = -1;
            // The first header outside nest, raids and internal sets the start. The next header of
            // any kind ends the cut, so the cut text is exactly one foreign table. If no header
            // follows, half stays null.
            while (top.find())
                if (halfAt >= 0) {
                    half = text.substring(halfAt, top.start());
                    break;
                } else if (!java.util.List.of("nest", "raids", "internal")
                        .contains(top.group(1).trim())) halfAt = top.start();
            h.m_246336_(half != null, "The file has no table the migration does not read before another table");
            // From here on the file holds only that one table, with no [internal], [nest] or
            // [raids].
            java.nio.file.Files.writeString(file, half);
            // The config now holds only that table, while the file on disk is whole again.
            forge.load();
            // The file is rewritten whole only after the reload, so the config holds just the cut
            // table while the disk holds every value; this is the state in which migrate must
            // refuse and leave the disk alone.
            java.nio.file.Files.write(file, whole);
            int result = SZConfig.migrate(forge);
            // -2 is the refusal result: the half-read config is neither migrated nor written back,
            // and it gains no [internal] table.
            h.m_246336_(result == -2 && java.util.Arrays.equals(java.nio.file.Files.readAllBytes(file), whole)
                            && forge.get("internal") == null,
                    "A half-read config was migrated (" + result + "), or the file written: "
                            + (java.util.Arrays.equals(java.nio.file.Files.readAllBytes(file), whole) ? "kept" : "written")
                            + ", [internal] " + (forge.get("internal") != null));
            // Setting a value autosaves the half-read config over the whole file, dropping the values it never read.
            forge.set("internal.configVersion", 11);
            com.electronwill.nightconfig.core.file.CommentedFileConfig hazard =
                    (com.electronwill.nightconfig.core.file.CommentedFileConfig) com.electronwill.nightconfig.core.file
                            .CommentedFileConfig.builder(file, com.electronwill.nightconfig.toml.TomlFormat.instance())
                            .sync().build();
            hazard.load();
            // Passes only while the danger still exists: the written file no longer satisfies the
            // spec and has lost maxResidents or partyShare. If the library stops writing on set,
            // this check fails and must be revisited.
            h.m_246336_(!SZConfig.SPEC.isCorrect(hazard)
                            && (hazard.get("nest.maxResidents") == null || hazard.get("raids.partyShare") == null),
                    "A set through Forge's config did not write the half-read config (the hazard this guards against is gone?)");
            hazard.close();
            // Restores the whole bytes, because the later checks compare the file against them.
            java.nio.file.Files.write(file, whole);

            // An empty config, and one holding only a few of the keys, are refused as well.
            com.electronwill.nightconfig.core.CommentedConfig empty = com.electronwill.nightconfig.core.CommentedConfig.inMemory();
            com.electronwill.nightconfig.core.CommentedConfig keysOnly = com.electronwill.nightconfig.core.CommentedConfig.inMemory();
            keysOnly.set("internal.configVersion", 1);
            keysOnly.set("nest.maxResidents", 36);
            keysOnly.set("raids.partyShare", 0.4);
            keysOnly.set("raids.maxParty", 12);
            keysOnly.set("raids.maxPartyBloodMoon", 16);
            keysOnly.set("raids.cartRebuildNights", 3);
            // An empty config and one holding only the keys the migration reads are both refused
            // (-2). Neither gains keys nor has its version raised, so "whole" needs more than the
            // migrated keys.
            h.m_246336_(SZConfig.migrate(empty) == -2 && empty.isEmpty()
                            && SZConfig.migrate(keysOnly) == -2
                            && intAt(keysOnly, "nest.maxResidents") == 36 && doubleAt(keysOnly, "raids.partyShare") == 0.4
                            && intAt(keysOnly, "internal.configVersion") == 1,
                    "An emptied or partial config was migrated: " + empty + " / " + keysOnly);

            // Read whole, the config is migrated in memory and the file is left untouched by the migration.
            forge.load();
            java.util.List<String> changed = new java.util.ArrayList<>();
            // Migration changes only the in-memory config; the file must still equal the original
            // bytes until the explicit save below.
            int from = SZConfig.migrate(forge, changed);
            h.m_246336_(from == 1 && java.util.Arrays.equals(java.nio.file.Files.readAllBytes(file), whole)
                            && doubleAt(forge, "raids.partyShare") == 0.6 && intAt(forge, "raids.maxParty") == 20
                            && intAt(forge, "internal.configVersion") == 11 && intAt(forge, "nest.maxResidents") == 50,
                    "The whole config: from " + from + ", " + raidSizes(forge) + ", the file "
                            + (java.util.Arrays.equals(java.nio.file.Files.readAllBytes(file), whole) ? "kept" : "written")
                            + " by the migration, changed " + changed);
            // The save afterwards keeps both the migrated sizes and the admin's maxResidents.
            forge.save();
            forge.close();
            com.electronwill.nightconfig.core.file.CommentedFileConfig saved = configFile(file, null);
            h.m_246336_(doubleAt(saved, "raids.partyShare") == 0.6 && intAt(saved, "raids.maxParty") == 20
                            && intAt(saved, "nest.maxResidents") == 50 && intAt(saved, "internal.configVersion") == 11
                            && SZConfig.migrate(saved) == -1,
                    "Forge's save after the migration: " + raidSizes(saved)
                            + ", maxResidents " + intAt(saved, "nest.maxResidents"));
            saved.close();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        } finally {
            deleteDir(dir);
        }
        h.m_177412_();
    }

    /** Writes the toml if one is given, then loads the file and corrects it against the mod's spec. */
    private static com.electronwill.nightconfig.core.file.CommentedFileConfig configFile(java.nio.file.Path path,
                                                                                         @javax.annotation.Nullable String toml) throws java.io.IOException {
        // With null the existing file is reused, so a file saved earlier can be read back.
        if (toml != null) java.nio.file.Files.writeString(path, toml);
        com.electronwill.nightconfig.core.file.CommentedFileConfig config = com.electronwill.nightconfig.core.file
                .CommentedFileConfig.builder(path, com.electronwill.nightconfig.toml.TomlFormat.instance()).sync().build();
        config.load();
        // Correcting against the spec fills in missing keys with defaults. This is why the
        // unversioned file gains raids.maxAlive and the raid sizes.
        SZConfig.SPEC.correct(config);
        return config;
    }

    private static int intAt(com.electronwill.nightconfig.core.Config config, String path) {
        // Missing or non-numeric values read as -1, which no asserted value equals, so a missing
        // key fails the check instead of throwing.
        return config.get(path) instanceof Number n ? n.intValue() : -1;
    }

    private static double doubleAt(com.electronwill.nightconfig.core.Config config, String path) {
        return config.get(path) instanceof Number n ? n.doubleValue() : -1;
    }

    private static String raidSizes(com.electronwill.nightconfig.core.Config config) {
        return doubleAt(config, "raids.partyShare") + " / " + intAt(config, "raids.maxParty") + " / "
                + intAt(config, "raids.maxPartyBloodMoon") + " / " + intAt(config, "raids.cartRebuildNights")
                + ", version " + intAt(config, "internal.configVersion");
    }

    /** Deletes the files in a temporary directory and the directory itself; failures are ignored. */
    private static void deleteDir(@javax.annotation.Nullable java.nio.file.Path dir) {
        if (dir == null) return;
        // Only the directory's own entries are listed, with no recursion into subdirectories; the
        // tests create only flat files there.
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.list(dir)) {
            for (java.nio.file.Path file : files.toList()) java.nio.file.Files.deleteIfExists(file);
            java.nio.file.Files.deleteIfExists(dir);
        } catch (java.io.IOException ignored) {}
    }

}
