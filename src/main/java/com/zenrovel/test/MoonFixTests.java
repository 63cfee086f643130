/*
 * Game tests that drive the Blood Moon, dawn recruiting, network version, raid retreat and
 * language files, then check what players were told and what state changed. Each test calls a
 * setup helper, usually runs its body once the world is loaded, and fails through the helper's
 * assertion with a problem text. The moon and raid tests change shared static config flags and
 * saved moon data. The moon warning test saves that data first and puts it back in a finally
 * block. Chat is captured with listening players ("ears") whose said lists are counted by
 * translation key.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.CartHorse;
import com.zenrovel.event.BloodMoon;
import com.zenrovel.event.BloodMoonData;
import com.zenrovel.event.ModDays;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMemory;
import com.zenrovel.nest.NestRecruiting;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidBodies;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidOutcome;
import com.zenrovel.nest.raid.RaidRole;
import com.zenrovel.nest.raid.RaidStage;
import com.zenrovel.network.ModNetwork;
import com.zenrovel.warrior.WarriorKind;
import com.zenrovel.warrior.Warriors;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the 1.9.6 fixes: the late Blood Moon warning, the moon's captain
 * never enlisting, the network version, the repelled message and the new texts.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class MoonFixTests {

    /**
     * Structure every test loads, and the two translation keys whose lines the tests count.
     */
    private static final String ARENA = "arena";
    private static final String WARNING = "message.zenrovel.bloodmoon.warning";
    private static final String REPELLED = "message.zenrovel.raid.repelled";

    /**
     * Shared world setup used by most tests here; the raid test uses its own setup instead.
     */
    private static void setup(GameTestHelper h) { ZenroVelTests.setup(h); }

    /** How many of the said lines are the translatable text with this key. */
    private static long said(List<Component> said, String key) {
        // Only lines whose contents are translatable text with exactly this key count. Literal
        // text and other keys count zero, so an empty list gives 0.
        return said.stream().filter(c -> {
            ComponentContents contents = c.m_214077_();
            return contents instanceof TranslatableContents tc && key.equals(tc.m_237508_());
        }).count();
    }

    /** How many of the said lines are the text with this key; the same count as said. */
    private static long say(List<Component> said, String key) {
        // Gives the same number as said for the same list and key.
        return said(said, key);
    }

    /**
     * Sets the time of day first and then the mod's own day counter, so a test can place itself at
     * any hour of any moon or plain day.
     */
    private static void at(GameTestHelper h, long day, long tod) {
        NestTestKit.time(h, tod);
        ModDays.set(h.m_177100_(), day);
    }

    /** A player who logs in after the noon warning on a moon day is warned once. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_196_fix_login", m_177042_ = 100)
    public static void lateLoginGetsTheMoonWarning(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // First day and interval come from the live config, so the chosen day is a real moon
            // day whatever the test config holds.
            int first = SZConfig.BLOOD_MOON_FIRST_DAY.get();
            // A zero or negative interval is clamped to 1, so moonDay lies at least 20 days past
            // the first moon. For example, first 10 and interval 7 give 10 + 20 * 7 = 150.
            int every = Math.max(1, SZConfig.BLOOD_MOON_INTERVAL.get());
            h.m_246336_(SZConfig.BLOOD_MOON_ENABLED.get(),
                "The Blood Moon is off in the test config");
            long moonDay = first + 20L * every;

            // Every field that the steps below overwrite is saved here, with the level's vanilla
            // clock, and restored in the finally block even if a step throws.
            BloodMoonData data = BloodMoonData.get(level);
            int moons = data.moons;
            int tune = data.tuneTurn;
            long oldMoonDay = data.moonDay;
            long lastReal = data.lastRealDay;
            long warned = data.warnedDay;
            long vanilla = level.m_46468_();
            boolean forced = data.forced;
            // Holds the first failure only; each later step checks problem == null so that the
            // earliest cause is the one reported.
            String problem = null;
            try {
                // The mod's day counter is used in place of the vanilla day while the steps run;
                // the finally block turns this back on.
                ModDays.testVanilla = false;

                // 1) The player online at noon is warned once by the tick.
                at(h, moonDay, 8000L);
                RaidTestKit.Ear online = RaidTestKit.ear(h, 3, 3, false);
                BloodMoon.tick(level);
                if (said(online.said, WARNING) != 1L || data.warnedDay != moonDay
                    || data.active) {
                    problem = "The noon warning: online told " + said(online.said, WARNING)
                        + " times, warned day " + data.warnedDay + " (" + moonDay + "), up "
                        + data.active;
                }

                // 2) A player logging in after the warning gets it; the online one is not told again.
                RaidTestKit.Ear late = RaidTestKit.ear(h, 5, 3, false);
                // warnLate reports whether it spoke. The tick after it checks that a second tick
                // on the same day does not repeat the warning to the online player.
                boolean told = BloodMoon.warnLate(late);
                BloodMoon.tick(level);
                if (problem == null && (!told
                    || said(late.said, WARNING) != 1L
                    || said(online.said, WARNING) != 1L)) {
                    problem = "The late login: told " + told + ", " + said(late.said, WARNING)
                        + " lines; the online player " + said(online.said, WARNING);
                }

                // 3) A login before noon is not warned.
                data.warnedDay = -1L;
                at(h, moonDay, 4000L);
                RaidTestKit.Ear early = RaidTestKit.ear(h, 7, 3, false);
                if (problem == null && (BloodMoon.warnLate(early)
                    || say(early.said, WARNING) != 0L)) {
                    problem = "Warned at 4000 on login: " + early.said;
                }

                // 4) A plain day has no moon to warn about.
                at(h, moonDay + 1L, 8000L);
                // The plain day is marked as warned, so any refusal can only come from there being
                // no moon that day.
                data.warnedDay = moonDay + 1L;
                RaidTestKit.Ear plain = RaidTestKit.ear(h, 9, 3, false);
                if (problem == null && (BloodMoon.warnLate(plain)
                    || said(plain.said, WARNING) != 0L)) {
                    problem = "Warned on a plain day: " + plain.said;
                }

                // 5) No warning while the moon is up or after nightfall.
                at(h, moonDay, 8000L);
                // With the day marked as warned, the two refusals below come only from the moon
                // being up, then from the hour 14000 after nightfall. The |= keeps a true from
                // either call.
                data.warnedDay = moonDay;
                data.active = true;
                RaidTestKit.Ear under = RaidTestKit.ear(h, 11, 3, false);
                boolean underTold = BloodMoon.warnLate(under);
                data.active = false;
                at(h, moonDay, 14000L);
                underTold |= BloodMoon.warnLate(under);
                if (problem == null && (underTold || said(under.said, WARNING) != 0L)) {
                    problem = "Warned under the moon: " + under.said;
                }
            } finally {
                // Clears active, then restores every saved field and the vanilla time. The last
                // call comes after all the fields are back.
                data.active = false;
                ModDays.testVanilla = true;
                level.m_8615_(vanilla);
                data.moons = moons;
                data.moonDay = oldMoonDay;
                data.lastRealDay = lastReal;
                data.warnedDay = warned;
                data.tuneTurn = tune;
                data.forced = forced;
                data.m_77762_();
            }
            // Asserted only after the finally block, so the data is restored before any failure
            // ends the test.
            h.m_246336_(problem == null, problem);
            h.m_177412_();
        });
    }

    /** The moon's captain never enlists at dawn; a wave swordsman does. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_196_fix_captain", m_177042_ = 200)
    public static void moonCaptainNeverEnlists(GameTestHelper h) {
        setup(h);
        // Set before the world loads, so dressing and recruiting below see the test warrior
        // setting.
        SZConfig.testWarriors = true;
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = NestTestKit.hotMini(h, 1);
            ServerPlayer player = NestTestKit.watcher(h, 2, 13);

            // Both zombies are wave zombies near the same watcher and hold the same main-hand
            // item. They differ only in the moon kind they are dressed as, so only that kind can
            // explain a different outcome.
            Zombie captain = NestTestKit.waveZombie(h, 3, 12, player);
            captain.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
            Warriors.dressMoon(captain, WarriorKind.CAPTAIN);
            Zombie swordsman = NestTestKit.waveZombie(h, 4, 12, player);
            swordsman.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
            Warriors.dressMoon(swordsman, WarriorKind.SWORDSMAN);
            // Checks that dressing gave each zombie its kind before recruiting runs, so a later
            // failure is not blamed on dressing.
            h.m_246336_(WarriorKind.of(captain) == WarriorKind.CAPTAIN
                    && WarriorKind.of(swordsman) == WarriorKind.SWORDSMAN,
                "Not a captain and a swordsman: " + WarriorKind.of(captain)
                    + ", " + WarriorKind.of(swordsman));

            // Passes both zombies to dawn recruiting by UUID; the checks below expect the
            // swordsman to enlist and the captain to be left alone.
            NestRecruiting.onBloodMoonDawn(level,
                List.of(captain.m_20148_(), swordsman.m_20148_()));

            // The first step is asserted until the recruiting queue is empty, so the checks after
            // it see the finished result rather than survivors still waiting.
            h.m_177425_().m_177552_(() ->
                h.m_246336_(NestRecruiting.survivorsQueued() == 0,
                    "(the survivors not looked at yet)"))
                .m_177562_(() -> {
                    // The swordsman must have a nest link and tag, and the nest's moon survivor
                    // count must be exactly 1, which also shows the captain was not counted.
                    h.m_246336_(NestTestKit.link(swordsman) != null
                            && NestLink.tag(swordsman) != null
                            && n.moon.survivors == 1,
                        "The wave swordsman did not enlist: survivors "
                            + n.moon.survivors);
                    // The captain must have no link or tag and still be alive, so he was neither
                    // recruited nor removed.
                    h.m_246336_(NestTestKit.link(captain) == null
                            && NestLink.tag(captain) == null
                            && captain.m_6084_(),
                        "The moon's captain went to a nest");
                    // The captain keeps his kind, a banner in the chest slot and the Blood Moon
                    // flag in his persistent data.
                    h.m_246336_(WarriorKind.of(captain) == WarriorKind.CAPTAIN
                            && WarriorKind.isBanner(
                                captain.m_6844_(EquipmentSlot.CHEST))
                            && captain.getPersistentData().m_128471_(
                                "zenrovel_bloodmoon"),
                        "The moon's captain lost his banner or his wave: "
                            + captain.m_6844_(EquipmentSlot.CHEST));
                    // Both zombies are discarded so they do not remain in the arena after the
                    // test.
                    captain.m_146870_();
                    swordsman.m_146870_();
                })
                .m_177543_();
        });
    }

    /** The network version is the mod's own version. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_196_fix_version", m_177042_ = 100)
    public static void networkVersionIsTheModVersion(GameTestHelper h) {
        setup(h);
        // Reads the mod's version from the loaded mod list; if the mod is not found, "none" is
        // used and the equality check fails with both values in the message.
        String mod = ModList.get().getModContainerById("zenrovel")
            .map(c -> c.getModInfo().getVersion().toString())
            .orElse("none");
        h.m_246336_(ModNetwork.VERSION.equals(mod),
            "The network version " + ModNetwork.VERSION + " is not the mod's " + mod);
        // Besides matching the mod version, the network version must not be either of these two
        // literals and must be two or more dot-separated numbers, such as "2.0".
        h.m_246336_(!"11".equals(ModNetwork.VERSION) && !"dev".equals(ModNetwork.VERSION)
                && ModNetwork.VERSION.matches("\\d+(\\.\\d+)+"),
            "This build's network version: " + ModNetwork.VERSION);
        h.m_177412_();
    }

    /**
     * A beaten raid tells its target it was repelled only once its members and its
     * train have left the base, and not again at the finish.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_196_fix_repelled", m_177042_ = 100)
    public static void repelledWaitsForTheRetreat(GameTestHelper h) {
        RaidTests.setup(h);
        RaidTestKit.arenaScale();
        // These test config values are set before the world loads so the nest and raid below start
        // under them; nest messages are turned on so the owner's ear can hear the repelled line.
        SZConfig.testNestMaxLive = 0;
        SZConfig.testRaidMaxAlive = 0;
        SZConfig.testNestMessages = true;
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = RaidTestKit.raidNest(h, 150, 0, NestTemp.COLD);
            NestTestKit.sleeper(h, n, Items.f_42383_, Job.FORAGER, -1);
            NestTestKit.sleeper(h, n, Items.f_42383_, Job.FORAGER, -1);

            RaidTestKit.Ear owner = RaidTestKit.ear(h, 3, 7);
            RaidTestKit.wall(h, 7, 1, 14, Blocks.f_50069_.m_49966_());

            // The target lists the owner's UUID, so the repelled line goes to that listening
            // player.
            NestMemory.TargetMemory t = RaidTestKit.target(h, n, 3, 7, new UUID[] {owner.m_20148_()});
            Raid r = RaidTestKit.atCamp(h, n, t);
            RaidTestKit.assault(h, n, r);
            Zombie member = h.m_177168_(EntityType.f_20501_, 5, 2, 7);
            member.m_21557_(true); // no AI: the member stays at the base
            RaidTestKit.member(h, n, r, member, RaidRole.FIGHTER);
            // The train is sent out toward the east from 13,7, so it sits at the base until it is
            // moved below.
            CartHorse horse = RaidTestKit.trainOut(h, n, r, 13, 7, RaidTestKit.EAST);

            // Before anything is lost, nothing has been said yet and the raid's clear range is
            // 32.0.
            h.m_246336_(said(owner.said, REPELLED) == 0L && RaidDirector.clearRange(r) == 32.0,
                "Before the end: told " + owner.said + ", the clear range "
                    + RaidDirector.clearRange(r));

            // Half the raid lost: it sounds the horn and retreats.
            r.lost = (r.size + 1) / 2;
            // The horn counter is read before the step, so exactly one horn must follow the
            // retreat.
            int horns = RaidDirector.hornsPlayed;
            RaidTestKit.step(h, n, level.m_46467_());
            h.m_246336_(r.stage == RaidStage.RETREAT
                    && RaidDirector.hornsPlayed == horns + 1
                    && said(owner.said, REPELLED) == 0L,
                "The horn of a beaten raid: " + r.stage
                    + ", horns " + (RaidDirector.hornsPlayed - horns)
                    + ", told " + owner.said);

            // A member still stands at the base: not told yet.
            RaidTestKit.step(h, n, level.m_46467_());
            // The member has no AI and cannot walk away, so the raid is not yet clear of the base
            // and the line must wait.
            h.m_246336_(r.stage == RaidStage.RETREAT
                    && !RaidDirector.clearOfBase(level, r)
                    && said(owner.said, REPELLED) == 0L,
                "Told while its member stands at the base: " + r.stage + " " + owner.said);

            // The member is gone, but the train is still at the base.
            member.m_146870_();
            // With the member discarded, the step moves the raid to its return, but the train
            // still holds it at the base.
            RaidTestKit.step(h, n, level.m_46467_());
            h.m_246336_(NestManager.bank(level, n).raid == r
                    && r.stage == RaidStage.RETURN
                    && !RaidDirector.clearOfBase(level, r)
                    && said(owner.said, REPELLED) == 0L,
                "Told while its train is still at the base: " + r.stage
                    + " " + r.cart.state + " " + owner.said);

            // The train moves off: the raid is clear of the base and told once.
            Entity cart = horse.cart();
            horse.m_6021_(horse.m_20185_() + 30.0, horse.m_20186_(), horse.m_20189_());
            if (cart != null) {
                cart.m_6027_(horse.m_20185_() - 3.15, cart.m_20186_(), horse.m_20189_());
            }
            h.m_246336_(RaidDirector.clearOfBase(level, r),
                "The train 40 off and the raid not clear of the base: the horse at "
                    + RaidTestKit.rel(h, horse.m_20183_()) + ", the cart at "
                    + (cart != null ? RaidTestKit.rel(h, cart.m_20183_()) : "-")
                    + ", members " + RaidBodies.live(level, r).size());
            // The first step after the raid is clear of the base must give exactly one repelled
            // line.
            RaidTestKit.step(h, n, level.m_46467_());
            h.m_246336_(said(owner.said, REPELLED) == 1L,
                "Not told once when the raid left: " + owner.said);

            // The train comes home: the raid is logged as beaten and not told again.
            RaidTestKit.step(h, n, level.m_46467_());
            // Brings the raid home after one more step; its log entry must show it beaten, and the
            // line count must stay at one.
            RaidDirector.home(level, n);
            // Reads the newest entry, which assumes home has appended one.
            NestMemory.RaidLogEntry last = n.memory.raidLog.get(n.memory.raidLog.size() - 1);
            h.m_246336_(last.id() == r.id && last.outcome() == RaidOutcome.BEATEN,
                "Not beaten: " + last);
            h.m_246336_(said(owner.said, REPELLED) == 1L,
                "Told again at the finish: " + owner.said);
            h.m_177412_();
        });
    }

    /**
     * Translation keys that must have text in both language files.
     */
    private static final List<String> KEYS = List.of(
        "message.zenrovel.bloodmoon.barof",
        "message.zenrovel.bloodmoon.waveof",
        "message.zenrovel.bloodmoon.wavelast",
        "message.zenrovel.bloodmoon.retreat",
        "message.zenrovel.bloodmoon.retreat.title",
        "message.zenrovel.bloodmoon.retreat.subtitle",
        "advancements.zenrovel.moon_beaten.title",
        "advancements.zenrovel.moon_beaten.description",
        "subtitles.zenrovel.mutant.deflect",
        "zenrovel.help.moon.hover",
        "zenrovel.help.tip.rapid.more",
        "zenrovel.help.tip.ballista.more",
        "zenrovel.help.tip.mutant.more");

    /**
     * Matches %s and %d, with or without a position such as %2$s.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("%(\\d+\\$)?[sd]");

    /**
     * Returns matches in text order, so two texts agree only if they use the same placeholders in
     * the same order. For example, "%2$s of %1$s" gives [%2$s, %1$s].
     */
    private static List<String> placeholders(String text) {
        List<String> out = new ArrayList<>();
        Matcher m = PLACEHOLDER.matcher(text);
        while (m.find()) out.add(m.group());
        return out;
    }

    /** Every new 1.9.6 text exists in English and Russian with the same placeholders. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_196_fix_texts", m_177042_ = 100)
    public static void everyNew196TextHasBothLanguages(GameTestHelper h) {
        setup(h);
        // Both language maps must be non-empty, or every later check would only report missing
        // keys.
        Map<String, String> en = SecretTestKit.lang("en_us");
        Map<String, String> ru = SecretTestKit.lang("ru_ru");
        h.m_246336_(!en.isEmpty() && !ru.isEmpty(), "The lang files were not read");

        List<String> problems = new ArrayList<>();
        for (String key : KEYS) {
            String e = en.get(key);
            String r = ru.get(key);
            // A null or blank text on either side is recorded as missing, and continue skips the
            // placeholder and Russian checks for that key.
            if (e == null || e.isBlank() || r == null || r.isBlank()) {
                problems.add(key + ": missing (en " + (e != null) + ", ru " + (r != null) + ")");
                continue;
            }
            if (!placeholders(e).equals(placeholders(r))) {
                problems.add(key + ": placeholders en " + placeholders(e) + ", ru " + placeholders(r));
            } else if (r.chars().noneMatch(c -> c >= 0x400 && c <= 0x4FF)) {
                problems.add(key + ": the Russian text is not Russian");
            }
        }

        // The module tips must name the new recipes.
        String rapidEn = en.getOrDefault("zenrovel.help.tip.rapid.more", "");
        String rapidRu = ru.getOrDefault("zenrovel.help.tip.rapid.more", "");
        if (!rapidEn.contains("4 diamonds") || !rapidEn.contains("echo shard")
                || !rapidEn.contains("clocks") || !rapidEn.contains("iron block")
                || !rapidRu.contains("4 алмаза") || !rapidRu.contains("эхо-осколок")
                || !rapidRu.contains("часов") || !rapidRu.contains("железный блок")) {
            problems.add("The rapid module's tip does not name its new recipe");
        }
        String ballistaEn = en.getOrDefault("zenrovel.help.tip.ballista.more", "");
        String ballistaRu = ru.getOrDefault("zenrovel.help.tip.ballista.more", "");
        if (!ballistaEn.contains("three iron blocks") || !ballistaEn.contains("bamboo")
                || !ballistaEn.contains("a log") || !ballistaRu.contains("три железных блока")
                || !ballistaRu.contains("бамбук") || !ballistaRu.contains("бревно")) {
            problems.add("The ballista's tip does not name its new recipe");
        }

        // The moon's hover text must show the first day and the interval it is given.
        String hoverEn = String.format(en.getOrDefault("zenrovel.help.moon.hover", ""), 10, 7);
        String hoverRu = String.format(ru.getOrDefault("zenrovel.help.moon.hover", ""), 10, 7);
        if (!hoverEn.contains("day 10") || !hoverEn.contains("every 7")
                || !hoverRu.contains("10-го") || !hoverRu.contains("7-я")) {
            problems.add("The moon's days in the help: " + hoverEn + " / " + hoverRu);
        }
        String mutantEn = en.getOrDefault("zenrovel.help.tip.mutant.more", "");
        String mutantRu = ru.getOrDefault("zenrovel.help.tip.mutant.more", "");
        // "rrows" matches both "Arrows" and "arrows" in the English tip.
        if (!mutantEn.contains("rrows") || !mutantRu.contains("Стрелы")) {
            problems.add("The mutant's tip says nothing of the arrows");
        }
        // Every problem is gathered first, so one failure lists all the bad keys at once.
        h.m_246336_(problems.isEmpty(), "The 1.9.6 texts: " + problems);
        h.m_177412_();
    }
}
