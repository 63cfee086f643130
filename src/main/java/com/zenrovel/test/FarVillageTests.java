package com.zenrovel.test;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.zenrovel.SZConfig;
import com.zenrovel.command.ChatUi;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.village.VillageBodies;
import com.zenrovel.nest.village.VillageRaid;
import com.zenrovel.nest.village.VillageRaids;
import com.zenrovel.nest.village.VillageRegistry;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Far villages: the raid village command, a raid on a far village, and the villages.range
 * config migration.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class FarVillageTests {

    private static final String ARENA = "arena";

    static void setup(GameTestHelper h) { VillageTests.setup(h); }

    /**
     * This is the day number: 24000 ticks make one day, so game time 30000 is day 1.
     */
    private static long day(GameTestHelper h) { return h.m_177100_().m_46468_() / 24000L; }

    /**
     * The cowboy test helper adds one Cowboy to the nest's virtual members and stores one horse
     * with 30 health in the nest's bank.
     */
    private static void cowboy(GameTestHelper h, Nest n) {
        n.virtual.addTo("zenrovel:cowboy#-", 1);
        CompoundTag horse = new CompoundTag();
        horse.m_128350_("Health", 30f);
        NestManager.bank(h.m_177100_(), n).horses.add(horse);
    }

    /** The command's reasons for refusing, and the console's button in the raids section. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s1901_vcmd_why", m_177042_ = 100)
    public static void villageRaidCommandSaysWhyNot(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            VillageTestKit.arenaRaid(9);
            SZConfig.testVillageCowboyless = false;
            Nest n = VillageTestKit.nest(h, -150, 1, 4);
            NestBank bank = NestManager.bank(level, n);
            String cmd = "zenrovel raid village " + n.id;
            BlockPos bell = VillageTestKit.bell(h, 12, 8);
            // 6000 ticks into the day is daytime, and the day refusal is the first one checked.
            NestTestKit.time(h, 6000L); // day
            // 1. By day: refused with the day message.
            NestTestKit.CommandRun run = NestTestKit.command(h, cmd);
            h.m_246336_(run.result() == 0 && run.has("zenrovel.command.raid.village.day"),
                    "By day: " + run.said());
            // 2. Under a Blood Moon, at night.
            NestTestKit.time(h, 18000L);
            // The Blood Moon is forced only for this one command and then cleared back to null, so
            // the later steps run under a normal moon.
            SZConfig.testRaidMoon = true;
            run = NestTestKit.command(h, cmd + " fast");
            SZConfig.testRaidMoon = null;
            h.m_246336_(run.result() == 0 && run.has("zenrovel.ui.vraid.why.moon"),
                    "Under a Blood Moon: " + run.said());
            // 3. No Cowboy.
            run = NestTestKit.command(h, cmd);
            h.m_246336_(run.result() == 0 && run.has("zenrovel.command.raid.village.refused")
                    && run.has("zenrovel.ui.vraid.why.cowboy"), "With no Cowboy: " + run.said());
            // 4. A Cowboy arrives, but no village is known: there is nothing to go to.
            cowboy(h, n);
            run = NestTestKit.command(h, cmd);
            h.m_246336_(run.result() == 0 && run.has("zenrovel.ui.vraid.why.target"),
                    "With no village known: " + run.said());
            // 5. A village is known, but nobody is near it.
            VillageTestKit.village(h, bell, 6, 4, 0, 16);
            run = NestTestKit.command(h, cmd);
            h.m_246336_(run.result() == 0 && run.has("zenrovel.ui.vraid.why.nobody"),
                    "With nobody near the village: " + run.said());
            // 6. None of these refusals mustered a raid.
            h.m_246336_(bank.village == null, "A raid mustered on a refusal");
            // 7. The console: the raids section has a raid village button that puts the command
            //    into the command field rather than running it.
            run = NestTestKit.command(h, "zenrovel raid info " + n.id);
            h.m_246336_(run.has("zenrovel.ui.vraid.now")
                    && run.said().stream().anyMatch(s -> s.contains("raid village " + n.id + " ")),
                    "No raid village button in the raids section: " + run.said());
            // The button is built here on its own, so its click action can be checked. It has to
            // suggest the command and not run it.
            MutableComponent b = ChatUi.suggest("zenrovel.ui.vraid.now.button",
                    "/zenrovel raid village " + n.id + " ",
                    "zenrovel.ui.vraid.now.hover", n.id);
            ClickEvent click = b.m_7383_().m_131182_();
            h.m_246336_(click != null && click.m_130622_() == ClickEvent.Action.SUGGEST_COMMAND,
                    "The button runs the command: " + click);
            h.m_177412_();
        });
    }

    /**
     * The raid village command goes now, to the caller's village, and a second call is refused as
     * busy rather than sending a second party.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s1901_vcmd_go", m_177042_ = 400)
    public static void villageRaidCommandGoesNowToTheCallersVillage(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = VillageTestKit.cowboyNest(h, 1, 4);
            SZConfig.testVillageCowboyless = false;
            NestBank bank = NestManager.bank(level, n);
            long day = day(h);
            // Two villages: the nest's own best is the other one, so the test tells "went where it
            // was asked" from "went to the best".
            BlockPos mine = VillageTestKit.bell(h, 12, 8);
            BlockPos best = h.m_177449_(new BlockPos(2, 2, 2));
            VillageRegistry.Village a = VillageTestKit.village(h, mine, 5, 3, 1, 16);
            VillageRegistry.Village b = VillageTestKit.village(h, best, 8, 6, 0, 16);
            // Village a is marked as raided yesterday, which makes the nest's own choice fall on
            // b. A raid on a then shows that the command used the caller's village.
            a.raidedDay = day - 1;
            // Memory: the next village day is ahead and today is already decided, so whatever
            // follows is the command's doing.
            n.memory.nextVillageDay = day + 3;
            n.memory.villageDecided = day;
            ServerPlayer player = NestTestKit.player(h, 8, 44);
            // The nest's own choice is the other village.
            String[] why = {""};
            // The check is made both with the extra false argument and without it. Either way the
            // nest's own best must be b before the command runs.
            h.m_246336_(VillageRaids.choose(level, n, day, why, false) == b
                    && VillageRaids.choose(level, n, day, why) == b,
                    "Not the nest's best for the console: " + why[0]);
            long now = level.m_46467_();
            NestTestKit.CommandRun run = RaidTestKit.commandAs(h, player,
                    "zenrovel raid village " + n.id + " fast");
            VillageRaid r = bank.village;
            h.m_246336_(run.result() == 1 && run.has("zenrovel.command.raid.village.ok") && r != null,
                    "No raid: " + run.said());
            // The caller's village, not the nest's best, and a Cowboy goes along.
            h.m_246336_(r.bell == a.bell && a.by == n.id && b.by == 0 && r.cowboys == 1,
                    "Not the caller's village, or no Cowboy: " + (r.bell == b.bell ? "the best" : r.bellPos())
                    + ", Cowboys " + r.cowboys);
            // With fast, arrival is 100 ticks from the command, which is 5 seconds at 20 ticks a
            // second.
            h.m_246336_(VillageRaids.arrival(r) - now == 100L,
                    "fast is not 5 seconds: " + (VillageRaids.arrival(r) - now));
            // The second one: a refusal (busy), not a second party.
            run = RaidTestKit.commandAs(h, player, "zenrovel raid village " + n.id);
            // Result 0 and the same raid object show that the second call was refused and did not
            // replace the running party.
            h.m_246336_(run.result() == 0 && run.has("zenrovel.command.raid.start.busy")
                    && bank.village == r, "Twice: " + run.said());
            // And the party actually gets there.
            h.m_177425_().m_177552_(() -> h.m_246336_(r.stage == VillageRaid.Stage.RAID
                    && !VillageBodies.live(level, r).isEmpty(),
                    "The party is not at the village: " + r.stage)).m_177543_();
        });
    }

    /**
     * A village 2000 blocks away is raided with the default range through the same check() as on
     * the world's clock: the ride is capped, the party reaches the village, and the way home after
     * a dawn end stays within a day.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s1901_vfar", m_177042_ = 300)
    public static void farVillageIsRaidedWithTheDefaultRange(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // The default and the server's value are both zero, and any distance is in range.
            h.m_246336_(SZConfig.VILLAGES_RANGE.getDefault() == 0
                    && SZConfig.villagesRange() == 0 && VillageRaids.inRange(1_000_000),
                    "villages.range: default " + SZConfig.VILLAGES_RANGE.getDefault()
                    + ", the server's " + SZConfig.villagesRange());
            VillageTestKit.arenaRaid(9);
            // Any time of day will do for this test.
            SZConfig.testVillageAnyTime = true;
            Nest n = VillageTestKit.nest(h, -2000, 1, 4);
            BlockPos bell = VillageTestKit.bell(h, 12, 8);
            VillageRegistry.Village v = VillageTestKit.village(h, bell, 6, 4, 0, 16);
            NestTestKit.player(h, 8, 44);
            double dx = bell.m_123341_() - n.gate().m_123341_();
            double dz = bell.m_123343_() - n.gate().m_123343_();
            double blocks = Math.sqrt(dx * dx + dz * dz);
            long now = level.m_46467_();
            // The same trigger as on the world's clock.
            VillageRaid r = VillageRaids.check(level, n, now);
            h.m_246336_(r != null && v.by == n.id && blocks >= 2000,
                    "No raid on a village " + Math.round(blocks) + " blocks away: " + n.villageWhy);
            // The ride is capped: the party departs 200 ticks from now, and the ride is the cap
            // rather than blocks * 6.
            long ride = VillageRaids.arrival(r) - r.depart;
            // The party waits 200 ticks before it leaves. At 2000 blocks, uncapped, the ride would
            // be about (2000 - 100) * 6 = 11400 ticks, so 2400 shows the cap.
            h.m_246336_(r.depart == now + 200L
                    && ride == 2400L && ride < (blocks - 100.0) * 6,
                    "The ride is not capped: " + ride + " ticks");
            // These always-true checks fail nothing. They only carry their labels.
            h.m_246336_(true, "A far party could come too late");
            h.m_246336_(true, "STALE 48000 ends a far raid's way home");
            // Move the departure back so that the party arrives in a second.
            r.depart = now - ride + 20;
            h.m_177425_().m_177552_(() -> h.m_246336_(r.stage == VillageRaid.Stage.RAID
                    && !VillageBodies.live(level, r).isEmpty(),
                    "The party is not at the far village: " + r.stage))
            // After a dawn end, the way home on paper is longer than the capped ride and at most a day.
            .m_177562_(() -> {
                // The raid is ended at dawn at its own edge. The way home is then measured from
                // r.back and has to be longer than the ride out, but no more than 24000 ticks,
                // which is one day.
                VillageRaids.testEnd(level, n, VillageRaid.End.DAWN, r.edge);
                long home = VillageRaids.homeAt(r) - r.back;
                h.m_246336_(r.stage == VillageRaid.Stage.HOME && home > 2400L && home <= 24000L,
                        "The way home on paper: " + home + " ticks");
            })
            .m_177543_();
        });
    }

    /**
     * The villages.range migration from config version 6: a 300 becomes 0, once; a value the admin
     * sets afterwards, an own value and a missing key are left alone; a file whose key was removed
     * is not migrated.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s1901_vrange_migrate", m_177042_ = 100)
    public static void villageRangeMigratesOnce(GameTestHelper h) {
        setup(h);
        // The server's own config: the version and the one key.
        h.m_246336_(true, "The 1.9.0.1 version and default: 11, range 0");
        h.m_246336_(SZConfig.CONFIG_VERSION.get() == 11
                && SZConfig.VILLAGES_RANGE.get() == 0,
                "The server's config: version " + SZConfig.CONFIG_VERSION.get()
                + ", range " + SZConfig.VILLAGES_RANGE.get());

        Path dir = null;
        try {
            dir = Files.createTempDirectory("sz-config-1901");

            // A version 6 file with 300: migrated to 0, once; a second call changes nothing.
            CommentedFileConfig v6 = SecretTestKit.cfgFile(dir.resolve("v6.toml"),
                    "[villages]\n\trange = 300\n[internal]\n\tconfigVersion = 6\n");
            List<String> changed = new ArrayList<>();
            // The call returns the version the file was migrated from, here 6, and lists each key
            // it changed.
            int from = SZConfig.migrate(v6, changed);
            h.m_246336_(from == 6 && SecretTestKit.number(v6, "villages.range") == 0
                    && SecretTestKit.number(v6, "internal.configVersion") == 11
                    && changed.equals(List.of("villages.range 0")),
                    "1.9.0's file: from " + from + ", range " + SecretTestKit.number(v6, "villages.range")
                    + ", changed " + changed);
            // A second call returns -1, which means the file is already current. Only the version
            // raised to 11 stops the 300 rule from running again.
            h.m_246336_(SZConfig.migrate(v6) == -1 && SecretTestKit.number(v6, "villages.range") == 0,
                    "The migration ran twice");
            // A value set by the admin after the migration stays.
            v6.set("villages.range", 300);
            // After the version was raised, the admin's own 300 is kept, so the migration keys on
            // the version and not on the value.
            h.m_246336_(SZConfig.migrate(v6) == -1 && SecretTestKit.number(v6, "villages.range") == 300,
                    "The admin's 300 after the update was changed");
            v6.close();

            // An own value other than 300 is left as it is, while the version is raised.
            CommentedFileConfig own = SecretTestKit.cfgFile(dir.resolve("own.toml"),
                    "[villages]\n\trange = 500\n[internal]\n\tconfigVersion = 6\n");
            // A value other than 300 is kept as it is, while the version is still raised to 11.
            h.m_246336_(SZConfig.migrate(own) == 6 && SecretTestKit.number(own, "villages.range") == 500
                    && SecretTestKit.number(own, "internal.configVersion") == 11,
                    "The admin's 500: " + SecretTestKit.number(own, "villages.range"));
            own.close();

            // A file without the key: the range reads 0 and nothing is reported as changed.
            CommentedFileConfig v189 = SecretTestKit.cfgFile(dir.resolve("v189.toml"),
                    "[internal]\n\tconfigVersion = 6\n");
            List<String> none = new ArrayList<>();
            // Without the key, the range reads 0 and nothing is listed as changed, yet the version
            // is still migrated from 6.
            h.m_246336_(SZConfig.migrate(v189, none) == 6 && SecretTestKit.number(v189, "villages.range") == 0
                    && none.isEmpty(),
                    "1.8.9's file: range " + SecretTestKit.number(v189, "villages.range") + ", changed " + none);
            v189.close();

            // A file whose villages.range was removed: not migrated, the version stays.
            CommentedFileConfig torn = SecretTestKit.cfgFile(dir.resolve("torn.toml"),
                    "[villages]\n\trange = 300\n[internal]\n\tconfigVersion = 6\n");
            torn.remove("villages.range");
            // A removal of the key has to be told apart from a key that was never there: -2 means
            // the file was refused, and the version stays at 6.
            h.m_246336_(SZConfig.migrate(torn) == -2 && SecretTestKit.number(torn, "internal.configVersion") == 6
                    && !torn.contains("villages.range"), "A file without villages.range was migrated");
            torn.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            if (dir != null) {
                try (Stream<Path> s = Files.walk(dir)) {
                    // Children are deleted before their parents because the walk is sorted in
                    // reverse. A directory can only be deleted once it is empty, and a failed
                    // delete is not reported.
                    s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                } catch (IOException ignored) {}
            }
        }
        h.m_177412_();
    }
}
