/*
 * Game tests that check the mod's advancements: that they load correctly, and that in-game events
 * grant them. The first test reads every loaded advancement from the server and checks each id in
 * ModAdvancements.ALL for its parent, its single trigger, its display keys and its text in both
 * language files. It collects every fault before failing. Each other test builds one situation (a
 * captain's death, a broken heart, a moon's end, an opened book, a repelled raid) and then checks
 * with ModAdvancements.done which players hold which advancement. The moon tests change the shared
 * BloodMoonData and restore it in a finally block, so later tests see the state they started with.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.event.BloodMoon;
import com.zenrovel.event.BloodMoonData;
import com.zenrovel.event.ModDays;
import com.zenrovel.nest.AbandonCause;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestState;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.secret.Diary;
import com.zenrovel.reward.ModAdvancements;
import com.zenrovel.warrior.CaptainRage;
import com.zenrovel.warrior.WarriorKind;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.Criterion;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** The mod's advancements: every one loaded from its JSON and named in both languages, and
 * how the captain, heart, blood moon, diary and repelled-raid ones are given. */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class AdvancementTests {

    /**
     * Shared value passed to each test's annotation in this class.
     */
    private static final String ARENA = "arena";

    /**
     * Returns the translation key only when the component is non-null and holds
     * TranslatableContents; a null or literal component yields "", which never equals a real key,
     * so a missing or untranslated title is caught.
     */
    private static String key(Component c) {
        return c != null && c.m_214077_() instanceof TranslatableContents t ? t.m_237508_() : "";
    }

    /** All 20 advancements load, with their own titles and descriptions, in both languages. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s192_adv_load", m_177042_ = 100)
    public static void advAllFourteenLoad(GameTestHelper h) {
        ZenroVelTests.setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Map<String, String> en = SecretTestKit.lang("en_us");
            Map<String, String> ru = SecretTestKit.lang("ru_ru");
            List<String> problems = new ArrayList<>();
            int ours = 0;
            // Counts every loaded advancement in the "zenrovel" namespace, so a JSON file missing
            // from ModAdvancements.ALL also shows up as a mismatch.
            for (Advancement a : level.m_7654_().m_129889_().m_136028_())
                ours += a.m_138327_().m_135827_().equals("zenrovel") ? 1 : 0;
            // Both sides are checked: the loaded count must match the list, and the list itself
            // must hold 20, so losing an id from both still fails.
            if (ours != ModAdvancements.ALL.size() || ModAdvancements.ALL.size() != 20)
                problems.add(ours + " advancements of the mod, not 20");
            for (String id : ModAdvancements.ALL) {
                Advancement a = level.m_7654_().m_129889_().m_136041_(ModAdvancements.id(id));
                // A missing advancement is reported and skipped, because every check below needs
                // its parent, criteria and display.
                if (a == null) { problems.add(id + " did not load"); continue; }
                boolean root = id.equals("root");
                Advancement parent = a.m_138319_();
                // The root must have no parent; every other advancement needs a parent from this
                // mod, so the tree cannot hang off another namespace.
                if (root ? parent != null
                        : parent == null || !parent.m_138327_().m_135827_().equals("zenrovel"))
                    problems.add(id + ": parent " + (parent != null ? parent.m_138327_() : null));
                Map<String, Criterion> criteria = a.m_138325_();
                // The check requires exactly one criterion; with zero or several, only stays null,
                // trigger becomes null and the advancement is reported.
                Criterion only = criteria.size() == 1 ? criteria.values().iterator().next() : null;
                ResourceLocation trigger = only != null && only.m_11416_() != null
                        ? only.m_11416_().m_7294_() : null;
                // The root's tick trigger lets any player get it on their first tick; the
                // impossible trigger on the rest means only mod code grants them, which the later
                // tests depend on.
                String want = root ? "minecraft:tick" : "minecraft:impossible";
                if (trigger == null || !trigger.toString().equals(want))
                    problems.add(id + ": criteria " + criteria.keySet() + " trigger " + trigger
                            + " (not " + want + ")");
                DisplayInfo display = a.m_138320_();
                // For example, id "diary" must have the title key
                // "advancements.zenrovel.diary.title" and the description key
                // "advancements.zenrovel.diary.description".
                String words = "advancements.zenrovel." + id;
                if (display == null
                        || !key(display.m_14977_()).equals(words + ".title")
                        || !key(display.m_14985_()).equals(words + ".description"))
                    problems.add(id + ": no display with its own words");
                // Only the root is checked here, and its display must carry a non-null value for
                // this call.
                if (root && (display == null || display.m_14991_() == null))
                    problems.add("the root has no background");
                // A key that is present but blank counts as missing, so an empty translation in
                // either file is caught.
                for (String k : List.of(words + ".title", words + ".description")) {
                    if (!en.containsKey(k) || en.get(k).isBlank()) problems.add("en_us has no " + k);
                    if (!ru.containsKey(k) || ru.get(k).isBlank()) problems.add("ru_ru has no " + k);
                }
            }
            // All faults are joined into one message, so a single run lists every broken
            // advancement instead of stopping at the first.
            h.m_246336_(problems.isEmpty(), "The advancements: " + problems);
            h.m_177412_();
        });
    }

    /** A captain driven into his rage and killed gives both captain advancements; a calm
     * captain's killer gets only «Без командира». */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s192_adv_captain", m_177042_ = 100)
    public static void advARagingCaptainGivesBoth(GameTestHelper h) {
        ZenroVelTests.setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            RewardTestKit.on192();
            WarriorTestKit.on();
            SZConfig.testCaptainRage = null;   // the real rage rule, no test override
            ServerPlayer player = WarriorTestKit.player(h, 2, 2);
            ServerPlayer other = WarriorTestKit.player(h, 3, 2);
            // A hand-built nest owns both captains, so kills are credited as kills of this nest's
            // warriors.
            Nest n = WarriorTestKit.forgeNest(9962, level.m_46467_(), ModDays.day(level));
            Zombie raging = RewardTestKit.warrior(h, WarriorKind.CAPTAIN, n, 6, 6);
            Zombie calm = RewardTestKit.warrior(h, WarriorKind.CAPTAIN, n, 14, 14);
            // Guards the setup: without two real captains, the advancement checks below would
            // prove nothing.
            h.m_246336_(WarriorKind.of(raging) == WarriorKind.CAPTAIN
                    && WarriorKind.of(calm) == WarriorKind.CAPTAIN, "(no captains)");
            raging.f_19802_ = 0;         // no damage immunity left from earlier hits
            // The hit comes from the player and deals 60% of the captain's current health, so the
            // captain survives and the real rage rule decides whether he enrages.
            raging.m_6469_(level.m_269111_().m_269104_(raging, player), raging.m_21223_() * 0.6f);
            h.m_246336_(raging.m_6084_() && CaptainRage.is(raging),
                    "The captain did not fly into his rage: " + raging.m_21223_()
                            + " / " + raging.m_21233_());
            // The damage alone must not grant «Без командира»; only the death below may.
            h.m_246336_(!ModAdvancements.done(player, "captain"),
                    "«Без командира» before any captain died");
            // Each captain has a different killer, so each player's advancements show what a
            // raging kill and a calm kill give.
            RewardTestKit.kill(h, player, raging);
            RewardTestKit.kill(h, other, calm);
            h.m_246336_(ModAdvancements.done(player, "captain")
                            && ModAdvancements.done(player, "raging_captain"),
                    "The raging captain's killer has not both: "
                            + ModAdvancements.done(player, "captain"));
            h.m_246336_(ModAdvancements.done(other, "captain")
                            && !ModAdvancements.done(other, "raging_captain"),
                    "A calm captain's killer has not only «Без командира»");
            h.m_177412_();
        });
    }

    /** Breaking a stage-4 heart gives both nest_destroyed and nest_destroyed_4. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s192_adv_heart", m_177042_ = 100)
    public static void advAStageFourHeartGivesBoth(GameTestHelper h) {
        ZenroVelTests.setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            RewardTestKit.on192();
            // The nest is set to stage 4 after creation, so the stage-specific advancement depends
            // only on this field when the heart breaks.
            Nest n = NestTestKit.hotMini(h, 2);
            n.stage = 4;
            ServerPlayer breaker = NestTestKit.player(h, 12, 8);
            // The breaker holds this item in the main hand while breaking the heart.
            breaker.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42385_));
            BlockPos heart = n.heart;
            // The break call must report success; otherwise the abandon and advancement checks
            // below would fail for an unrelated reason.
            h.m_246336_(breaker.f_8941_.m_9280_(heart), "The player could not break the heart");
            h.m_246336_(n.state == NestState.ABANDONED && n.cause == AbandonCause.HEART_BROKEN,
                    "Breaking the heart did not abandon the nest");
            h.m_246336_(ModAdvancements.done(breaker, "nest_destroyed")
                            && ModAdvancements.done(breaker, "nest_destroyed_4"),
                    "The breaker of a stage-4 heart has not both");
            // Removes orbs in a box grown by 3 blocks around the heart, so they do not stay in the
            // shared arena.
            RewardTestKit.clearOrbs(level, new AABB(heart).m_82400_(3));
            h.m_177412_();
        });
    }

    /** The 7th moon's dawn gives both moon advancements; a 6th gives only «Красная ночь». */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s192_adv_moon", m_177042_ = 100)
    public static void advTheSeventhMoonsDawnGivesBoth(GameTestHelper h) {
        ZenroVelTests.setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            RewardTestKit.on192();
            ServerPlayer player = NestTestKit.player(h, 4, 4);
            BloodMoonData data = BloodMoonData.get(level);
            // The current moon fields are saved first, because the try block overwrites the
            // world's shared data.
            int moons = data.moons;
            boolean forced = data.forced, active = data.active;
            boolean sixth, sixthMoon, seventh, seventhMoon;
            try {
                data.forced = false;          // the clock ending it, not a command
                data.moons = 6;
                data.active = true;
                // The first end counts as the 6th moon; it should grant blood_moon but not
                // blood_moon_7.
                BloodMoon.testEnd(level, true);
                sixth = ModAdvancements.done(player, "blood_moon");
                sixthMoon = ModAdvancements.done(player, "blood_moon_7");
                // active is set again because the previous end left the moon inactive; this second
                // end counts as the 7th moon.
                data.moons = 7;
                data.active = true;
                BloodMoon.testEnd(level, true);
                seventh = ModAdvancements.done(player, "blood_moon");
                seventhMoon = ModAdvancements.done(player, "blood_moon_7");
            } finally {
                // Restored in finally, so a failed grant check or an exception cannot leave the
                // test's moon count, forced flag or active flag in the world.
                data.moons = moons;
                data.forced = forced;
                data.active = active;
                // Called after all three fields are restored.
                data.m_77762_();
            }
            h.m_246336_(sixth && !sixthMoon, "The 6th moon's dawn: «Красная ночь» " + sixth
                    + ", «Седьмая луна» " + sixthMoon);
            h.m_246336_(seventh && seventhMoon, "The 7th moon's dawn did not give both");
            h.m_177412_();
        });
    }

    /** A moon ended by Peaceful gives neither moon advancement. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s192_adv_moon_off", m_177042_ = 100)
    public static void advAMoonEndedByPeacefulGivesNothing(GameTestHelper h) {
        ZenroVelTests.setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            RewardTestKit.on192();
            ServerPlayer player = NestTestKit.player(h, 4, 4);
            BloodMoonData data = BloodMoonData.get(level);
            int moons = data.moons;
            // moonDay is saved as well, because this test also rewrites it.
            long moonDay = data.moonDay;
            boolean forced = data.forced, active = data.active;
            Difficulty before = level.m_46791_();
            boolean still, red, seventh;
            try {
                data.forced = false;
                // The 7th moon, tonight, on Peaceful.
                data.moons = 7;
                // The moon is marked as tonight's, so the only thing that can end it on this tick
                // is the Peaceful difficulty.
                data.moonDay = ModDays.day(level);
                data.active = true;
                level.m_7654_().m_129827_(Difficulty.PEACEFUL, true);
                // Peaceful ends the moon on this tick.
                BloodMoon.tick(level);
                // The three results are read inside try, before finally puts the old values back.
                still = data.active;
                red = ModAdvancements.done(player, "blood_moon");
                seventh = ModAdvancements.done(player, "blood_moon_7");
            } finally {
                // The previous difficulty is put back, except that Peaceful is replaced by Normal.
                level.m_7654_().m_129827_(before == Difficulty.PEACEFUL
                        ? Difficulty.NORMAL : before, true);
                data.moons = moons;
                data.moonDay = moonDay;
                data.forced = forced;
                data.active = active;
                data.m_77762_();
            }
            // Checks first that Peaceful really ended the moon; otherwise "no advancement" would
            // prove nothing.
            h.m_246336_(!still, "Peaceful did not end the moon");
            h.m_246336_(!red && !seventh, "A moon ended by Peaceful gave «Красная ночь» "
                    + red + ", «Седьмая луна» " + seventh);
            h.m_177412_();
        });
    }

    /** «Чужие записки» — given for opening a nest's diary, not a plain written book. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s192_adv_diary", m_177042_ = 100)
    public static void advOpeningADiaryReadsIt(GameTestHelper h) {
        ZenroVelTests.setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            RewardTestKit.on192();
            Nest n = WarriorTestKit.forgeNest(9963, level.m_46467_(), ModDays.day(level));
            ServerPlayer player = NestTestKit.player(h, 4, 4);
            // A book anyone could sign must not count.
            ItemStack plain = new ItemStack(Items.f_42615_);
            // Builds a signed book by hand with a title, an author and one page stored as
            // serialized JSON text, the same tag shape a player-written book carries.
            CompoundTag tag = plain.m_41784_();
            tag.m_128359_("title", "Notes");
            tag.m_128359_("author", "sz-test");
            ListTag pages = new ListTag();
            pages.add(StringTag.m_129297_(Component.Serializer.m_130703_(
                    Component.m_237113_("Nothing here"))));
            tag.m_128365_("pages", pages);
            player.m_21008_(InteractionHand.MAIN_HAND, plain);
            // Opening the book must not grant the diary advancement, so being a written book is
            // not enough.
            player.f_8941_.m_6261_(player, level, plain, InteractionHand.MAIN_HAND);
            h.m_246336_(!ModAdvancements.done(player, "diary"),
                    "A plain written book counted as the diary");
            // The diary the nest wrote.
            ItemStack diary = Diary.make(n, h.m_177449_(new BlockPos(4, 2, 4)), 3L);
            // Guards the setup, so a failure below points at the grant and not at Diary.make.
            h.m_246336_(Diary.isDiary(diary), "(Diary.make made no diary)");
            player.m_21008_(InteractionHand.MAIN_HAND, diary);
            player.f_8941_.m_6261_(player, level, diary, InteractionHand.MAIN_HAND);
            h.m_246336_(ModAdvancements.done(player, "diary"),
                    "Opening the diary did not give «Чужие записки»");
            h.m_177412_();
        });
    }

    /** «Не сегодня» — the players by the base of a repelled raid; not a player 200 blocks off. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s192_adv_repel", m_177042_ = 100)
    public static void advARepelledRaidGivesItsDefenders(GameTestHelper h) {
        ZenroVelTests.setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            RewardTestKit.on192();
            ServerPlayer near = NestTestKit.player(h, 4, 4);
            // Both players spawn close together; only far is moved, so the distance from the base
            // is the only difference between them.
            ServerPlayer far = NestTestKit.player(h, 6, 6);
            // The far player goes 200 blocks off the base.
            BlockPos base = h.m_177449_(new BlockPos(8, 2, 8));
            // The 200.5 and 0.5 offsets put far in the middle of the block 200 blocks east of the
            // base, at the same height.
            far.m_7678_(base.m_123341_() + 200.5, base.m_123342_(), base.m_123343_() + 0.5, 0, 0);
            // Only target is set on the raid, so the advancement can depend only on players'
            // distance from that point.
            Raid r = new Raid();
            r.target = base;
            // Called directly, as a repelled raid would call it, with no spawned waves.
            RaidDirector.repelled(level, r);
            h.m_246336_(ModAdvancements.done(near, "raid_repelled"),
                    "The defender by the base has no «Не сегодня»");
            h.m_246336_(!ModAdvancements.done(far, "raid_repelled"),
                    "A player 200 blocks off got «Не сегодня»");
            h.m_177412_();
        });
    }
}
