/*
 * Runs two game tests that read this mod's resources from the classpath and check what the data
 * tables at the top list. The first test checks texture sizes, item models and their registered
 * items, the checksums of the older textures, and the layers of the holy water models. The second
 * checks language keys in both languages, sound subtitles, handbook chapters and the length of the
 * defend help page. Each test adds every failure to a list and asserts once at the end, so one run
 * reports every problem. All reading goes through resource(), which json() and png() build on.
 */
package com.zenrovel.test;

import com.google.gson.JsonObject;
import com.zenrovel.book.HandbookChapters;
import com.zenrovel.book.HandbookPages;
import com.zenrovel.command.HelpCommands;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * 1.9.9 guards for the resources: the textures, the item models, the handbook chapters, the
 * language files and the subtitles, read out of the same jar the players get.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class RubezhTests {

    private static final String ARENA = "arena";
    /**
     * Ends in a slash because the entries in TEXTURES_199 start without one, giving, for example,
     * "/assets/zenrovel/textures/entity/brazier.png".
     */
    private static final String TEXTURES = "/assets/zenrovel/textures/";

    /**
     * Each test calls this first and then hands its checks to ZenroVelTests.whenLoaded, so both
     * tests get the same preparation.
     */
    static void setup(GameTestHelper h) {
        ZenroVelTests.setup(h);
    }

    // ------------------------------------------------------------------------------------------
    // What 1.9.9 adds to the jar - {file, width, height}.
    // ------------------------------------------------------------------------------------------

    static final Object[][] TEXTURES_199 = {
            {"entity/brazier.png", 64, 64},
            {"entity/copper_plates_0.png", 64, 64},
            {"entity/copper_plates_1.png", 64, 64},
            {"entity/copper_plates_2.png", 64, 64},
            {"entity/copper_plates_3.png", 64, 64},
            {"entity/copper_plates_charged.png", 64, 64},
            {"entity/decoy_dummy.png", 64, 64},
            {"entity/door_bar.png", 64, 32},
            {"entity/ice_golem.png", 64, 64},
            {"entity/lawnmower.png", 64, 64},
            {"entity/mortar.png", 64, 64},
            {"entity/mortar_shell.png", 32, 16},
            {"entity/pitch_pot.png", 64, 64},
            {"entity/powder_keg.png", 64, 64},
            {"entity/resonator.png", 64, 64},
            {"entity/rot_wolf.png", 64, 32},
            {"entity/rot_wolf_eyes.png", 64, 32},
            {"entity/stakes.png", 64, 32},
            {"entity/wall_shield.png", 64, 64},
            {"entity/wall_shield_cracked.png", 64, 64},
            {"entity/wall_shield_split.png", 64, 64},
            {"entity/witch_doctor.png", 128, 64},
            {"gui/mortar.png", 256, 256},

            {"item/brazier.png", 16, 16},
            {"item/copper_golem_armor.png", 16, 16},
            {"item/decoy_dummy.png", 16, 16},
            {"item/door_bar.png", 16, 16},
            {"item/fire_shell.png", 16, 16},
            {"item/holy_water_cross.png", 16, 16},
            {"item/lawnmower.png", 16, 16},
            {"item/mortar.png", 16, 16},
            {"item/mortar_shell.png", 16, 16},
            {"item/pitch_pot.png", 16, 16},
            {"item/powder_keg.png", 16, 16},
            {"item/resonator.png", 16, 16},
            {"item/stakes.png", 16, 16},
            {"item/wall_shield.png", 16, 16},
    };

    /** Item models 1.9.9 adds; each must exist and name a registered item. */
    static final List<String> MODELS_199 = List.of(
            "brazier", "copper_golem_armor", "decoy_dummy", "door_bar",
            "fire_shell", "ice_core", "lawnmower", "mortar",
            "mortar_shell", "pitch_pot", "powder_keg", "resonator",
            "rot_wolf_spawn_egg", "stakes", "wall_shield", "witch_doctor_spawn_egg");

    /**
     * The textures 1.9.8 shipped, with their CRC32 checksums. They must stay in the jar byte for
     * byte; if one of these changes or vanishes, the test reports it.
     */
    static final Object[][] OLD_198 = {
            {"block/nest_heart.png", 1385680669L},
            {"block/nest_heart_inactive.png", 4233582836L},
            {"block/nest_heart_inactive_top.png", 2206976261L},
            {"block/nest_heart_top.png", 210685526L},
            {"block/rotten_scaffold.png", 3909321204L},
            {"block/zombie_mound_detail.png", 4047331280L},
            {"block/zombie_mound_side.png", 4015677428L},
            {"block/zombie_mound_top.png", 3880620085L},
            {"entity/archer.png", 2315521826L},
            {"entity/arrows/decoy_arrow.png", 4009504281L},
            {"entity/arrows/fire_arrow.png", 326867393L},
            {"entity/arrows/piercing_arrow.png", 1222779305L},
            {"entity/arrows/torch_arrow.png", 2818090239L},
            {"entity/ballista.png", 4148993533L},
            {"entity/ballista_bolt.png", 874806731L},
            {"entity/bear_trap.png", 2997452225L},
            {"entity/blacksmith.png", 2131914760L},
            {"entity/blacksmith_eyes.png", 542076355L},
            {"entity/bloater.png", 90361771L},
            {"entity/brute.png", 2333496727L},
            {"entity/butcher.png", 213403554L},
            {"entity/collector.png", 3162834517L},
            {"entity/collector_sack.png", 3501248322L},
            {"entity/cowboy.png", 3318829289L},
            {"entity/cowboy_cloth.png", 4168587244L},
            {"entity/cowboy_cloth_trim.png", 2771076493L},
            {"entity/crow.png", 3113110322L},
            {"entity/crow_eyes.png", 3049890468L},
            {"entity/crow_stars.png", 2894983898L},
            {"entity/gramotey.png", 3110741101L},
            {"entity/griefer.png", 3510003729L},
            {"entity/jailer.png", 3312715933L},
            {"entity/marauder.png", 3185577041L},
            {"entity/mason_trowel.png", 3781217267L},
            {"entity/mercenary/crossbowman.png", 1943884681L},
            {"entity/mercenary/engineer.png", 3236404103L},
            {"entity/mercenary/man_at_arms.png", 2642932419L},
            {"entity/mercenary/medic.png", 1610590723L},
            {"entity/mercenary/sapper.png", 3425061575L},
            {"entity/mercenary/standard_bearer.png", 2187574602L},
            {"entity/mutant.png", 185433262L},
            {"entity/mutant_eyes.png", 2562830135L},
            {"entity/mutant_head.png", 3248292707L},
            {"entity/netherite_ballista.png", 768318553L},
            {"entity/newspaper.png", 2390600080L},
            {"entity/newspaper_eyes.png", 2857752980L},
            {"entity/rage_eyes.png", 1730275435L},
            {"entity/rage_eyes_villager.png", 4218547629L},
            {"entity/raid_cart.png", 1787347992L},
            {"entity/sapper.png", 2928282932L},
            {"entity/scout.png", 3853054056L},
            {"entity/screamer.png", 3369104275L},
            {"entity/shepherd_dog.png", 2275607159L},
            {"entity/spitter.png", 1044223358L},
            {"entity/wall_brace.png", 4118051343L},
            {"entity/wall_brace_worn.png", 3775405255L},
            {"entity/warrior_looks.png", 3875151833L},
            {"entity/water_carrier.png", 1654448954L},
            {"environment/blood_moon.png", 1132189444L},
            {"environment/blood_moon_glow.png", 3846703442L},
            {"gui/ballista.png", 3910195353L},
            {"gui/fletching.png", 2260570493L},
            {"gui/handbook.png", 4075432348L},
            {"gui/merc_marks.png", 313852589L},
            {"gui/mercenary.png", 2733186509L},
            {"gui/soul_brazier.png", 718055133L},
            {"item/acid_glob.png", 4024415889L},
            {"item/archer_bracers.png", 3832945922L},
            {"item/ballista.png", 3707074376L},
            {"item/bear_trap.png", 3397783863L},
            {"item/crystal_bolt.png", 2329670455L},
            {"item/decoy_arrow.png", 2015833082L},
            {"item/explosive_bolt.png", 70426665L},
            {"item/fire_arrow.png", 2941409789L},
            {"item/fire_bolt.png", 1257928175L},
            {"item/frost_bolt.png", 126619917L},
            {"item/griefer_dagger.png", 2052943762L},
            {"item/gunner_sight.png", 3525513221L},
            {"item/handbook_page.png", 3820280976L},
            {"item/heavy_bolt.png", 2637640829L},
            {"item/hunter_handbook.png", 1665615340L},
            {"item/meat_hook.png", 4140991856L},
            {"item/mercenary_contract.png", 598317689L},
            {"item/mercenary_contract_engineer.png", 2521566962L},
            {"item/mercenary_contract_man_at_arms.png", 2808897330L},
            {"item/mercenary_contract_medic.png", 2600587483L},
            {"item/mercenary_contract_sapper.png", 2519050888L},
            {"item/mercenary_contract_standard_bearer.png", 594678537L},
            {"item/netherite_ballista.png", 2638890935L},
            {"item/piercing_arrow.png", 169827814L},
            {"item/rapid_crossbow.png", 1052379230L},
            {"item/rapid_crossbow_icon.png", 734014010L},
            {"item/rapid_module.png", 2196790063L},
            {"item/soul_burner.png", 3295747232L},
            {"item/torch_arrow.png", 2786954196L},
            {"item/wall_brace.png", 3316262626L},
            {"misc/villager_warn.png", 2309092346L},
            {"mob_effect/frightened.png", 817300277L},
            {"mob_effect/holy.png", 2530136975L},
            {"mob_effect/stunned.png", 1301089099L},
            {"mob_effect/tripped.png", 4199575083L},
            {"models/armor/archer_bracers.png", 788442827L},
    };

    /** Language keys 1.9.9 adds; each must be in both files, with the same placeholders. */
    static final List<String> KEYS_199 = List.of(
            "item.zenrovel.lawnmower", "item.zenrovel.lawnmower.desc",
            "entity.zenrovel.lawnmower", "death.attack.zenrovel.lawnmower",
            "death.attack.zenrovel.lawnmower.player", "zenrovel.lawnmower.place",
            "zenrovel.lawnmower.ride", "subtitles.zenrovel.mower.start",
            "subtitles.zenrovel.mower.run", "subtitles.zenrovel.mower.chop",
            "subtitles.zenrovel.mower.crash", "zenrovel.help.tip.mower",
            "zenrovel.help.tip.mower.text", "zenrovel.help.tip.mower.more",
            "zenrovel.handbook.chapter.mower", "zenrovel.handbook.text.mower.0",
            "zenrovel.handbook.text.mower.1", "zenrovel.handbook.text.mower.2",
            "item.zenrovel.mortar", "item.zenrovel.mortar.desc",
            "item.zenrovel.mortar_shell", "item.zenrovel.mortar_shell.desc",
            "item.zenrovel.fire_shell", "item.zenrovel.fire_shell.desc",
            "entity.zenrovel.mortar", "entity.zenrovel.mortar_shell",
            "container.zenrovel.mortar", "death.attack.zenrovel.mortar",
            "death.attack.zenrovel.mortar.player", "zenrovel.mortar.place",
            "zenrovel.mortar.shells_only", "zenrovel.mortar.other",
            "zenrovel.mortar.alone", "zenrovel.mortar.too_close",
            "zenrovel.mortar.too_far", "zenrovel.mortar.no_target",
            "zenrovel.mortar.blocked", "zenrovel.mortar.hud.alone",
            "zenrovel.mortar.hud.aim", "zenrovel.mortar.hud.mortar_shell",
            "zenrovel.mortar.hud.fire_shell", "key.zenrovel.signal",
            "key.categories.zenrovel", "zenrovel.link.no_sensor",
            "zenrovel.link.no_foe", "zenrovel.link.sent",
            "zenrovel.link.nobody", "zenrovel.link.out_of_reach",
            "zenrovel.link.hud", "zenrovel.link.hud.none",
            "subtitles.zenrovel.mortar.fire", "subtitles.zenrovel.mortar.whistle",
            "subtitles.zenrovel.mortar.blast", "subtitles.zenrovel.link.send",
            "zenrovel.handbook.chapter.mortar", "zenrovel.handbook.text.mortar.0",
            "zenrovel.handbook.text.mortar.1", "zenrovel.handbook.text.mortar.2",
            "zenrovel.handbook.text.mortar.3", "zenrovel.handbook.text.mortar.4",
            "item.zenrovel.door_bar", "item.zenrovel.door_bar.desc",
            "item.zenrovel.stakes", "item.zenrovel.stakes.desc",
            "item.zenrovel.wall_shield", "item.zenrovel.wall_shield.desc",
            "item.zenrovel.wall_shield.worn",
            "entity.zenrovel.door_bar", "entity.zenrovel.stakes",
            "entity.zenrovel.wall_shield",
            "death.attack.zenrovel.stakes", "death.attack.zenrovel.stakes.player",
            "zenrovel.door_bar.locked", "zenrovel.door_bar.already",
            "zenrovel.stakes.place", "zenrovel.wall_shield.place",
            "subtitles.zenrovel.door_bar.hit", "subtitles.zenrovel.door_bar.fall",
            "subtitles.zenrovel.stakes.hurt", "subtitles.zenrovel.wall_shield.hit",
            "subtitles.zenrovel.wall_shield.break",
            "zenrovel.help.tip.fort", "zenrovel.help.tip.fort.text",
            "zenrovel.help.tip.fort.more",
            "zenrovel.handbook.chapter.fort", "zenrovel.handbook.text.fort.0",
            "zenrovel.handbook.text.fort.1", "zenrovel.handbook.text.fort.2",
            "zenrovel.handbook.text.fort.3",
            "item.zenrovel.pitch_pot", "item.zenrovel.pitch_pot.desc",
            "item.zenrovel.brazier", "item.zenrovel.brazier.desc",
            "item.zenrovel.powder_keg", "item.zenrovel.powder_keg.desc",
            "entity.zenrovel.pitch_pot", "entity.zenrovel.brazier",
            "entity.zenrovel.powder_keg", "enchantment.zenrovel.hallowing",
            "enchantment.zenrovel.hallowing.desc",
            "death.attack.zenrovel.pitch", "death.attack.zenrovel.pitch.player",
            "death.attack.zenrovel.keg", "death.attack.zenrovel.keg.player",
            "zenrovel.pitch_pot.place", "zenrovel.pitch_pot.empty",
            "zenrovel.pitch_pot.status", "zenrovel.pitch_pot.cold",
            "zenrovel.pitch_pot.heating", "zenrovel.pitch_pot.boiling",
            "zenrovel.pitch_pot.resting", "zenrovel.brazier.place",
            "zenrovel.brazier.blessed", "zenrovel.powder_keg.place",
            "subtitles.zenrovel.pitch.pour", "subtitles.zenrovel.pitch.boil",
            "subtitles.zenrovel.brazier.crackle", "subtitles.zenrovel.brazier.tip",
            "subtitles.zenrovel.keg.burst",
            "zenrovel.handbook.text.fort.4", "zenrovel.handbook.text.fort.5",
            "zenrovel.handbook.text.fort.6", "zenrovel.handbook.text.fort.7",
            "item.zenrovel.copper_golem_armor", "item.zenrovel.copper_golem_armor.desc",
            "item.zenrovel.copper_golem_armor.stage.0",
            "item.zenrovel.copper_golem_armor.stage.1",
            "item.zenrovel.copper_golem_armor.stage.2",
            "item.zenrovel.copper_golem_armor.stage.3",
            "item.zenrovel.copper_golem_armor.waxed",
            "item.zenrovel.copper_golem_armor.charged",
            "item.zenrovel.ice_core",
            "item.zenrovel.resonator", "item.zenrovel.resonator.desc",
            "item.zenrovel.decoy_dummy", "item.zenrovel.decoy_dummy.desc",
            "entity.zenrovel.resonator", "entity.zenrovel.decoy_dummy",
            "zenrovel.resonator.place", "zenrovel.decoy_dummy.place",
            "zenrovel.dummy.called_off",
            "subtitles.zenrovel.golem.shock", "subtitles.zenrovel.resonator.ring",
            "subtitles.zenrovel.dummy.hit", "subtitles.zenrovel.dummy.break",
            "subtitles.zenrovel.dummy.place",
            "zenrovel.handbook.text.golems.0", "zenrovel.handbook.text.fort.8",
            "zenrovel.handbook.text.fort.9", "zenrovel.handbook.text.golems.1",
            "zenrovel.lesson.mower", "zenrovel.lesson.mortar",
            "zenrovel.lesson.door_bar", "zenrovel.lesson.stakes",
            "zenrovel.lesson.pitch", "zenrovel.lesson.wall_shield",
            "zenrovel.lesson.dummy", "zenrovel.lesson.brazier",
            "zenrovel.lesson.copper_golem", "zenrovel.lesson.ice_golem",
            "zenrovel.lesson.keg", "zenrovel.lesson.resonator",
            "zenrovel.chronicle.e.lesson",
            "zenrovel.command.lessons.head", "zenrovel.command.lessons.of",
            "zenrovel.command.lessons.of.head", "zenrovel.command.lessons.nest",
            "zenrovel.command.lessons.moon", "zenrovel.command.lessons.entry",
            "zenrovel.command.lessons.none", "zenrovel.command.lessons.nobody",
            "zenrovel.command.lessons.kind", "zenrovel.command.lessons.line",
            "zenrovel.command.lessons.set", "zenrovel.command.lessons.unknown",
            "zenrovel.command.lessons.kinds", "zenrovel.ui.section.lessons",
            "zenrovel.help.arg.who", "zenrovel.help.arg.lesson",
            "zenrovel.help.cmd.lessons", "zenrovel.help.cmd.lessons.full",
            "zenrovel.help.cmd.lessons.out", "zenrovel.help.cmd.lessons.set",
            "zenrovel.help.cmd.lessons.set.full", "zenrovel.help.cmd.lessons.set.out",
            "zenrovel.help.cmd.lessons.set.arg.level",
            "entity.zenrovel.witch_doctor", "item.zenrovel.witch_doctor_spawn_egg",
            "subtitles.zenrovel.witch_doctor.ambient", "subtitles.zenrovel.witch_doctor.hurt",
            "subtitles.zenrovel.witch_doctor.death", "subtitles.zenrovel.witch_doctor.throw",
            "subtitles.zenrovel.witch_doctor.raise", "zenrovel.fallen.raised",
            "entity.zenrovel.rot_wolf", "item.zenrovel.rot_wolf_spawn_egg",
            "subtitles.zenrovel.rot_wolf.ambient", "subtitles.zenrovel.rot_wolf.hurt",
            "subtitles.zenrovel.rot_wolf.death", "subtitles.zenrovel.rot_wolf.step",
            "subtitles.zenrovel.rot_wolf.howl", "zenrovel.rot_wolf.sniffed",
            "zenrovel.secret.kennel", "zenrovel.chronicle.e.room_kennel",
            "zenrovel.kennel.line", "zenrovel.handbook.chapter.golems",
            "zenrovel.handbook.text.fort.10",
            "zenrovel.handbook.text.beast.witch_doctor.0",
            "zenrovel.handbook.text.beast.rot_wolf.0",
            "zenrovel.merc.engineer.pick", "zenrovel.merc.engineer.posted",
            "zenrovel.merc.engineer.unposted", "zenrovel.merc.engineer.too_far",
            "zenrovel.merc.engineer.no_reach", "zenrovel.merc.engineer.post_gone",
            "zenrovel.merc.task.1", "zenrovel.merc.task.2",
            "zenrovel.merc.task.3", "zenrovel.merc.task.4",
            "zenrovel.merc.task.sapper", "zenrovel.merc.sapper.set_moon",
            "zenrovel.merc.hire.hint.crossbowman", "zenrovel.merc.hire.hint.man_at_arms",
            "zenrovel.merc.hire.hint.medic", "zenrovel.merc.hire.hint.engineer",
            "zenrovel.merc.hire.hint.standard_bearer", "zenrovel.merc.hire.hint.sapper",
            "zenrovel.cmd.mercs.post", "zenrovel.cmd.mercs.no_post",
            "zenrovel.cmd.mercs.sapping",
            "zenrovel.help.tip.ballista.more",
            "zenrovel.help.tip.holywater.more",
            "zenrovel.help.tip.mercs.more",
            "zenrovel.merc.kind.engineer.desc", "zenrovel.merc.kind.sapper.desc");

    /** Sound events 1.9.9 adds; each needs a subtitle in sounds.json, in both languages. */
    static final List<String> SOUNDS_199 = List.of(
            "mower.start", "mower.run", "mower.chop", "mower.crash",
            "mortar.fire", "mortar.whistle", "mortar.blast", "link.send",
            "door_bar.hit", "door_bar.fall", "stakes.hurt",
            "wall_shield.hit", "wall_shield.break",
            "pitch.pour", "pitch.boil", "brazier.crackle", "brazier.tip", "keg.burst",
            "golem.shock", "resonator.ring", "dummy.hit", "dummy.break", "dummy.place",
            "witch_doctor.ambient", "witch_doctor.hurt", "witch_doctor.death",
            "witch_doctor.throw", "witch_doctor.raise",
            "rot_wolf.ambient", "rot_wolf.hurt", "rot_wolf.death", "rot_wolf.step",
            "rot_wolf.howl");

    // ==========================================================================================
    // Looks
    // ==========================================================================================

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_199_rub_looks", m_177042_ = 100)
    public static void rubezhLooksAreShipped(GameTestHelper h) {
        // Setup runs before whenLoaded is called, so the preparation is in place before the body
        // is handed over.
        setup(h);
        // Every check below sits inside this lambda, and ZenroVelTests.whenLoaded decides when it
        // runs.
        ZenroVelTests.whenLoaded(h, () -> {
            // Failures are collected here rather than asserted one by one, so a single run lists
            // every broken asset.
            List<String> problems = new ArrayList<>();

            // Every texture it ships, at the size it is listed with.
            for (Object[] t : TEXTURES_199) {
                // png() returns null for a missing, truncated or non-PNG file, so all of those
                // cases fall into the first message below.
                int[] size = png(TEXTURES + t[0]);
                // The null test comes first, so size is never indexed when it is null. The (int)
                // casts need each table value to be an Integer, which the unsuffixed literals in
                // TEXTURES_199 are. A 64x32 file listed as 64x64 is reported as "entity/... is
                // 64x32".
                if (size == null || size[0] != (int) t[1] || size[1] != (int) t[2]) {
                    problems.add(t[0] + (size == null ? " is not a whole PNG in the jar"
                            : " is " + size[0] + "x" + size[1]));
                }
            }

            // Every item model has a parent or textures, and maps to an item that exists.
            for (String model : MODELS_199) {
                // json() returns null when the file is absent, so a missing model is caught by the
                // null test on the next line.
                JsonObject o = json("/assets/zenrovel/models/item/" + model + ".json");
                // A model passes with either key alone. Only a null result, or one with neither
                // "parent" nor "textures", is reported.
                if (o == null || (!o.has("parent") && !o.has("textures"))) {
                    problems.add("item model " + model);
                }
                // The model name is also the item's registry path, so every entry in MODELS_199
                // must be registered under the "zenrovel" namespace.
                if (!BuiltInRegistries.f_257033_.m_7804_(new ResourceLocation("zenrovel", model))) {
                    // This check is separate from the model check above, so one name can add two
                    // problems: one for the model and one for the item.
                    problems.add("no item " + model);
                }
            }

            // 1.9.8's textures must still be in the jar, byte for byte - see OLD_198.
            for (Object[] t : OLD_198) {
                // Read as raw bytes, because the checksum must cover the file exactly as stored in
                // the jar.
                byte[] b = resource("/assets/zenrovel/textures/" + t[0]);
                // A new CRC32 is made for each file, so no value carries over between entries.
                java.util.zip.CRC32 crc = new java.util.zip.CRC32();
                // Only non-null bytes are fed in. A missing file is caught by the b == null test
                // on the next line instead of failing inside update().
                if (b != null) crc.update(b);
                // crc.getValue() is an unsigned 32-bit value held in a long, which is why the
                // table uses L literals above 2^31, such as 4233582836L. The (long) cast needs the
                // element to be a Long, so an entry written without the L suffix would throw a
                // ClassCastException rather than be reported.
                if (b == null || crc.getValue() != (long) t[1]) {
                    problems.add("the 1.9.8 texture " + t[0] + " changed");
                }
            }

            // Each holy water bottle puts the cross over the potion overlay.
            for (String bottle : List.of("holy_water", "splash_holy_water", "lingering_holy_water")) {
                // The three bottle variants share one expected layout, so one loop checks them
                // all.
                JsonObject o = json("/assets/zenrovel/models/item/" + bottle + ".json");
                // Gson's getAsJsonObject returns null when "textures" is absent, so a model with
                // no textures block, like a missing model, ends up with tex == null.
                JsonObject tex = o == null ? null : o.getAsJsonObject("textures");
                // Both layers are tested with has() before get() is read, so a missing layer is
                // reported instead of throwing. Only layer0 and layer2 are compared; any other
                // layers are ignored.
                if (tex == null || !tex.has("layer0") || !tex.has("layer2")
                        || !"minecraft:item/potion_overlay".equals(tex.get("layer0").getAsString())
                        || !"zenrovel:item/holy_water_cross".equals(tex.get("layer2").getAsString())) {
                    problems.add("no cross on " + bottle);
                }
            }

            // The table now has 37 entries. Removing two would fail this assertion even with an
            // empty problem list, so the guard catches a shrunk table as well as broken files.
            h.m_246336_(TEXTURES_199.length >= 36 && problems.isEmpty(),
                    "Look problems: " + problems);
            // Called last, after the assertion above has received the full problem list.
            h.m_177412_();
        });
    }

    // ==========================================================================================
    // Every new string, in both languages
    // ==========================================================================================

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_199_rub_texts", m_177042_ = 100)
    public static void everyNew199TextHasBothLanguages(GameTestHelper h) {
        // Same order as the looks test: setup first, then the checks run through whenLoaded.
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            // Both maps are loaded once and reused by the key, subtitle and handbook checks below.
            Map<String, String> en = SecretTestKit.lang("en_us");
            Map<String, String> ru = SecretTestKit.lang("ru_ru");
            List<String> problems = new ArrayList<>();

            // Every key must be in both files, with the same placeholders.
            for (String key : KEYS_199) {
                // Both lookups are made before any test, so one condition covers a key missing
                // from either language.
                String e = en.get(key), r = ru.get(key);
                // A blank value counts as missing. The continue skips the placeholder comparison,
                // which needs both strings.
                if (e == null || r == null || e.isBlank() || r.isBlank()) {
                    problems.add("missing " + key);
                    continue;
                }
                // The lists are compared after sorting, so "%1$s hit %2$s" and "%2$s hit %1$s"
                // both give [1, 2] and match. "%s" against "%s %s" gives [1] against [1, 2] and is
                // reported.
                if (!placeholders(e).equals(placeholders(r))) {
                    problems.add("placeholders of " + key + ": " + placeholders(e) + " / " + placeholders(r));
                }
            }

            // Every new sound needs a subtitle, translated in both languages.
            JsonObject sounds = json("/assets/zenrovel/sounds.json");
            for (String s : SOUNDS_199) {
                // If sounds.json is missing, every sound in SOUNDS_199 is reported. If an entry
                // exists but is not a JSON object, getAsJsonObject throws instead of adding a
                // problem.
                JsonObject o = sounds == null || !sounds.has(s) ? null : sounds.getAsJsonObject(s);
                // The subtitle value is itself a translation key, which is why the next line looks
                // it up in the language maps.
                String sub = o == null || !o.has("subtitle") ? null : o.get("subtitle").getAsString();
                // A null sub, whether from a missing entry or a missing "subtitle" field, is
                // reported with "(null)" in the message.
                if (sub == null || !en.containsKey(sub) || !ru.containsKey(sub)) {
                    problems.add("sound " + s + " (" + sub + ")");
                }
            }

            // Every chapter is printed, and the recipes, mobs and texts its entries name exist.
            var recipes = h.m_177100_().m_7465_();
            // These names must match the chapter ids used by HandbookChapters and
            // HandbookPages.CHAPTERS. The later text keys are built from them too.
            for (String chapter : List.of("mower", "mortar", "fort", "golems",
                    "beast.witch_doctor", "beast.rot_wolf")) {
                // A chapter must be both defined and listed among the printed pages. Failing
                // either reports it once, and continue skips its entries.
                HandbookChapters.Chapter c = HandbookChapters.get(chapter);
                // The || short-circuits, so a null c is reported here and c.entries() is never
                // called on it.
                if (c == null || !HandbookPages.CHAPTERS.contains(chapter)) {
                    problems.add("no chapter " + chapter);
                    continue;
                }
                // The index is used as well as the entry, because textKey builds each entry's
                // language key from the chapter name and its position.
                for (int i = 0; i < c.entries().size(); i++) {
                    HandbookChapters.Entry e = c.entries().get(i);
                    // The recipe check applies only to RECIPE entries. A ResourceLocation built
                    // from an id with no colon falls in the minecraft namespace, so ids of this
                    // mod's recipes must carry "zenrovel:".
                    if (e.kind() == HandbookChapters.Kind.RECIPE
                            && recipes.m_44043_(new ResourceLocation(e.id())).isEmpty()) {
                        problems.add(chapter + ": no recipe " + e.id());
                    }
                    // The MOB check looks the id up in the registry f_256780_ the same way.
                    // Entries of any other kind skip both lookups and get only the text check.
                    if (e.kind() == HandbookChapters.Kind.MOB
                            && !BuiltInRegistries.f_256780_.m_7804_(new ResourceLocation(e.id()))) {
                        problems.add(chapter + ": no entity " + e.id());
                    }
                    // Every entry, whatever its kind, needs its positional text key in both
                    // languages, so adding an entry needs a new
                    // zenrovel.handbook.text.<chapter>.<index> key in each file.
                    String key = HandbookChapters.textKey(chapter, i);
                    if (!en.containsKey(key) || !ru.containsKey(key)) {
                        problems.add(chapter + ": no text " + key);
                    }
                }
            }
            // The text problems get their own assertion before the help page is measured, so their
            // message stays apart from the help-page message.
            h.m_246336_(problems.isEmpty(), "Text problems: " + problems);

            // The defend help page must carry the new tips and stay within 20 lines.
            CommandSourceStack source = h.m_177100_().m_7654_().m_129893_().m_81325_(0);
            // The page is built with a command source taken from the running server, and only the
            // number of lines it returns is checked.
            int lines = HelpCommands.lines(source, "defend").size();
            // The word "mower" and the word "fort" must be in both HelpCommands.TIPS and
            // HelpCommands.SHARED, and the page must be 20 lines or fewer. The message shows the
            // real line count and the tip list, to help find which part failed.
            h.m_246336_(HelpCommands.TIPS.contains("mower") && HelpCommands.TIPS.contains("fort")
                    && HelpCommands.SHARED.contains("mower") && HelpCommands.SHARED.contains("fort")
                    && lines <= 20,
                    "«Как защититься»: " + lines + " lines, tips " + HelpCommands.TIPS);
            // Reached only after both assertions have been given their conditions.
            h.m_177412_();
        });
    }

    /**
     * Returns one entry per argument placeholder, sorted, so two translations can be compared
     * whatever order they use their arguments in. Only %s and %d conversions, with or without an
     * n$ index, are recognised. Other conversion letters are not matched.
     */
    private static List<String> placeholders(String text) {
        List<String> out = new ArrayList<>();
        // A literal "%%" carries no argument; positional placeholders keep their own index.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("%(?:(\\d+)\\$)?([sd%])").matcher(text);
        // Counts positions for the placeholders that have no index. It starts at 1 to match the n$
        // numbering.
        int next = 1;
        // find() resumes after each match, so in "100%% %s" the "%%" is consumed whole and its
        // second % never starts a new match. The result is ["1"].
        while (m.find()) {
            // "%%" is a literal percent sign, not an argument, so it adds nothing and does not
            // advance next.
            if (m.group(2).equals("%")) continue;
            // "%1$s %s" gives ["1", "1"], because a positional placeholder does not move the
            // counter. A translation must mirror such mixing to compare equal.
            out.add(m.group(1) != null ? m.group(1) : String.valueOf(next++));
        }
        // The sort is by string, so "10" sorts before "2". Both sides are sorted the same way, so
        // equal sets still compare equal.
        java.util.Collections.sort(out);
        return out;
    }

    // ==========================================================================================
    // Readers - the resources are read out of the jar
    // ==========================================================================================

    static byte[] resource(String path) {
        // The leading "/" makes Class.getResourceAsStream resolve the path from the classpath
        // root. A resource that is not there gives a null stream instead of an exception.
        try (InputStream in = RubezhTests.class.getResourceAsStream(path)) {
            // try-with-resources closes the stream after readAllBytes. A null stream is skipped by
            // the close, so the absent case just returns null.
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            // A read failure returns null, the same as a missing file, so callers report both the
            // same way.
            return null;
        }
    }

    /**
     * Returns null only when the resource is missing or unreadable. Malformed JSON, or a top level
     * that is not an object, makes Gson throw instead.
     */
    private static JsonObject json(String path) {
        // The bytes are read in full first, so the resource stream is already closed when parsing
        // starts.
        byte[] b = resource(path);
        // Decoded as UTF-8, so non-ASCII text in JSON resources is read correctly.
        return b == null ? null : com.google.gson.JsonParser.parseReader(
                new InputStreamReader(new ByteArrayInputStream(b), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** {width, height} from the PNG header, or null if the file is not a whole PNG. */
    static int[] png(String path) {
        // Every early return gives null, which the looks test reports as "is not a whole PNG in
        // the jar".
        byte[] b = resource(path);
        // 33 bytes is the smallest size that holds the 8-byte signature plus a complete IHDR chunk
        // (4-byte length, 4-byte type, 13 data bytes, 4-byte CRC). That guarantees the fixed
        // offsets read below exist.
        if (b == null || b.length < 33 || b[1] != 'P' || b[2] != 'N' || b[3] != 'G') return null;
        // The first chunk's type sits at offset 12, right after the 8-byte signature and the
        // 4-byte chunk length.
        String ihdr = new String(b, 12, 4, StandardCharsets.US_ASCII);
        // The last chunk of a PNG is IEND with no data, so its type sits 8 bytes from the end,
        // before its 4-byte CRC. A file cut short loses it and is rejected.
        String iend = new String(b, b.length - 8, 4, StandardCharsets.US_ASCII);
        // Checking both ends rejects files that start like a PNG but are truncated, or that do not
        // begin with the header chunk.
        if (!ihdr.equals("IHDR") || !iend.equals("IEND")) return null;
        // Width and height are big-endian 32-bit values at offsets 16 and 20. The & 0xFF keeps
        // each byte unsigned before shifting. For example, the bytes 00 00 00 40 give 64, and a
        // byte 0x80 gives 128 instead of -128.
        return new int[]{((b[16] & 0xFF) << 24) | ((b[17] & 0xFF) << 16) | ((b[18] & 0xFF) << 8) | (b[19] & 0xFF),
                ((b[20] & 0xFF) << 24) | ((b[21] & 0xFF) << 16) | ((b[22] & 0xFF) << 8) | (b[23] & 0xFF)};
    }
}
