/*
 * Runs four game tests over the mod's fortification and mortar content, and each one collects
 * failures as text in a problems list instead of stopping at the first. The tests check the
 * handbook's chapters and pages against the recipe manager and both language files, check that
 * every block in BLOCKS has its blockstate, models, textures, loot table, item and name, and check
 * that the new and changed language keys match between en_us and ru_ru. The last test fills the
 * arena with stakes and kegs, checks FortIndex and idleness, then removes the blocks again. The
 * json, has and split helpers read packaged resources through RubezhTests.resource, and every test
 * first calls setup.
 */
package com.zenrovel.test;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenrovel.ZenroVel;
import com.zenrovel.book.Handbook;
import com.zenrovel.book.HandbookChapters;
import com.zenrovel.book.HandbookPages;
import com.zenrovel.fort.FortIndex;
import com.zenrovel.fort.block.PowderKegBlock;
import com.zenrovel.fort.block.StakesBlock;
import com.zenrovel.registry.ModBlocks;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * With the Forge prefix flag off, the template names in the GameTest annotations are used as
 * written, so every test here loads the shared "arena" template.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class TverdynyaTests {

    /**
     * The template name that all four tests pass to their GameTest annotation.
     */
    private static final String ARENA = "arena";
    /**
     * The nine new block ids, all in the zenrovel namespace; the asset test walks them in this
     * order.
     */
    static final List<String> BLOCKS =
            List.of("stakes", "powder_keg", "bear_trap", "brazier", "pitch_pot", "resonator",
                    "wall_shield", "sapper_mine", "sapper_barricade");
    /** The blocks that drop nothing and have no item. */
    static final Set<String> NO_DROPS = Set.of("sapper_mine", "sapper_barricade");
    /** The 56 keys 1.9.9.7 added, expected in both languages. */
    static final List<String> NEW_KEYS = List.of(
            "block.zenrovel.bear_trap",
            "block.zenrovel.brazier",
            "block.zenrovel.pitch_pot",
            "block.zenrovel.powder_keg",
            "block.zenrovel.resonator",
            "block.zenrovel.sapper_barricade",
            "block.zenrovel.sapper_mine",
            "block.zenrovel.stakes",
            "block.zenrovel.wall_shield",
            "zenrovel.resonator.signal",
            "zenrovel.mutant.leap",
            "subtitles.zenrovel.mutant.leap",
            "container.zenrovel.tsar_mortar",
            "death.attack.zenrovel.big_shell",
            "death.attack.zenrovel.big_shell.player",
            "entity.zenrovel.tsar_mortar",
            "item.zenrovel.big_shell",
            "item.zenrovel.big_shell.desc",
            "item.zenrovel.tsar_barrel",
            "item.zenrovel.tsar_barrel.desc",
            "item.zenrovel.tsar_mortar",
            "item.zenrovel.tsar_mortar.desc",
            "zenrovel.handbook.chapter.tsar",
            "zenrovel.handbook.text.tsar.0",
            "zenrovel.handbook.text.tsar.1",
            "zenrovel.handbook.text.tsar.2",
            "zenrovel.handbook.text.tsar.3",
            "zenrovel.handbook.text.tsar.4",
            "zenrovel.merc.engineer.tsar.gunner",
            "zenrovel.merc.engineer.tsar.loader",
            "zenrovel.merc.engineer.tsar.wheel",
            "zenrovel.merc.task.5",
            "zenrovel.merc.task.6",
            "zenrovel.merc.task.7",
            "zenrovel.mortar.hud.big_shell",
            "zenrovel.tsar.crew",
            "zenrovel.tsar.crew.full",
            "zenrovel.tsar.crew.gunner",
            "zenrovel.tsar.crew.loader",
            "zenrovel.tsar.crew.wheel",
            "zenrovel.tsar.only_big",
            "zenrovel.tsar.place",
            "subtitles.zenrovel.tsar.fire",
            "subtitles.zenrovel.tsar.wheel",
            "death.attack.zenrovel.zombie_mortar",
            "entity.zenrovel.zombie_mortar",
            "zenrovel.chronicle.e.zombie_mortar",
            "zenrovel.nest.info.raid.mortar",
            "zenrovel.nest.info.raid.mortar.broken",
            "zenrovel.nest.info.raid.mortar.out",
            "zenrovel.nest.info.raid.mortar.paper",
            "zenrovel.raid.role.mortar",
            "zenrovel.zombie_mortar.broken",
            "zenrovel.zombie_mortar.incoming",
            "subtitles.zenrovel.zombie_mortar.fire",
            "zenrovel.handbook.text.beast.zombie_mortar.0");
    /** The keys whose text changed. */
    static final List<String> CHANGED_KEYS = List.of(
            "item.zenrovel.resonator.desc",
            "item.zenrovel.wall_shield.desc",
            "zenrovel.wall_shield.place",
            "zenrovel.help.tip.mutant.text",
            "zenrovel.help.tip.mutant.more",
            "zenrovel.help.tip.fort.more",
            "zenrovel.help.tip.ballista.more",
            "zenrovel.help.tip.cart.more",
            "zenrovel.handbook.text.fort.1",
            "zenrovel.handbook.text.fort.2",
            "zenrovel.handbook.text.fort.3",
            "zenrovel.handbook.text.fort.6",
            "zenrovel.handbook.text.fort.8",
            "zenrovel.handbook.text.beast.mutant.0");

    /**
     * Each test calls this first and passes the helper on to ZenroVelTests.setup.
     */
    static void setup(GameTestHelper helper) {
        ZenroVelTests.setup(helper);
    }

    /**
     * Returns null both when the resource is absent and when Gson cannot read it as a JSON object,
     * since getAsJsonObject throws a RuntimeException for arrays or primitives. Callers therefore
     * report a malformed file the same way as a missing one.
     */
    private static JsonObject json(String path) {
        // The bytes are decoded as UTF-8 before parsing, so the Cyrillic text in the files reads
        // correctly.
        byte[] bytes = RubezhTests.resource(path);
        if (bytes == null) return null;
        try {
            return JsonParser.parseReader(new InputStreamReader(
                    new ByteArrayInputStream(bytes), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Only checks that the resource exists and never parses it, which is enough for png textures
     * and item models.
     */
    private static boolean has(String path) {
        return RubezhTests.resource(path) != null;
    }

    /**
     * Splits a resource reference at its first colon, using the minecraft namespace when none is
     * given. For example, "stone" gives {"minecraft", "stone"} and "zenrovel:block/stakes"
     * gives {"zenrovel", "block/stakes"}.
     */
    private static String[] split(String ref) {
        int colon = ref.indexOf(':');
        return colon < 0 ? new String[] {"minecraft", ref}
                         : new String[] {ref.substring(0, colon), ref.substring(colon + 1)};
    }

    // === The book has the tsar and the zombies' mortar ===

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1997_s6_book", m_177042_ = 100)
    public static void handbookHasTheTsarAndTheCart(GameTestHelper helper) {
        setup(helper);
        ServerLevel level = helper.m_177100_();
        // The test adds one readable line here for each failure and asserts on the whole list at
        // the end, so a single run reports every failure.
        List<String> problems = new ArrayList<>();

        // The chapter is exactly three recipes and two text pages.
        var tsar = HandbookChapters.get("tsar");
        // Each text entry becomes "TEXT " plus its id. Because the comparison uses List.equals,
        // the order counts as well as the contents, and a missing chapter leaves got empty, which
        // fails.
        List<String> want = List.of("RECIPE zenrovel:tsar_barrel", "RECIPE zenrovel:tsar_mortar",
                "RECIPE zenrovel:big_shell", "TEXT ", "TEXT ");
        List<String> got = new ArrayList<>();
        if (tsar != null) tsar.entries().forEach(e -> got.add(e.kind() + " " + e.id()));
        if (!got.equals(want)) problems.add("the tsar chapter: " + got);

        // It follows the mortar.
        List<String> book = Handbook.all();
        // The tsar chapter must sit at the index right after mortar in Handbook.all(). For
        // example, if mortar is at 4, tsar must be at 5.
        if (book.indexOf("tsar") < 0
                || book.indexOf("tsar") != book.indexOf("mortar") + 1)
            problems.add("tsar is not after mortar: " + book);

        // The zombies' mortar page follows the mutant's in the bestiary.
        String cart = "beast.zombie_mortar";
        List<String> pages = HandbookPages.CHAPTERS;
        // The same adjacency rule applies to HandbookPages.CHAPTERS, which must also list "tsar"
        // somewhere.
        if (!pages.contains("tsar")
                || pages.indexOf(cart) < 0 || pages.indexOf(cart) != pages.indexOf("beast.mutant") + 1)
            problems.add("the pages: " + pages);

        // The page's one entry is a mob the book can draw.
        var beast = HandbookChapters.get(cart);
        // The page must have exactly one entry, it must be of kind MOB, and its id must be
        // zenrovel:zombie_mortar before the test tries to build it.
        if (beast != null && beast.entries().size() == 1
                && beast.entries().get(0).kind() == HandbookChapters.Kind.MOB
                && beast.entries().get(0).id().equals("zenrovel:zombie_mortar")) {
            // The lookup returns an Optional, so an unknown id gives null here rather than
            // throwing.
            Entity made = EntityType.m_20632_("zenrovel:zombie_mortar")
                    .map(t -> t.m_20615_(level)).orElse(null);
            // A null entity also fails this instanceof test, so an unknown type and a non-living
            // entity are both reported as undrawable.
            if (!(made instanceof LivingEntity))
                problems.add("the book cannot draw the zombies' mortar: " + made);
        } else {
            problems.add("the bestiary page: " + (beast == null ? null : beast.entries()));
        }

        // The book names every recipe the mod adds, and only recipes that exist.
        Set<String> named = new HashSet<>(HandbookChapters.recipes());
        // First direction: each loaded recipe whose m_6423_() has the zenrovel namespace must be
        // named somewhere in the book.
        for (Recipe<?> recipe : level.m_7465_().m_44051_())
            if (recipe.m_6423_().m_135827_().equals("zenrovel")
                    && !named.contains(recipe.m_6423_().toString()))
                problems.add("not in the book: " + recipe.m_6423_());
        // Second direction: each id the book names must resolve through m_44043_ to a present
        // recipe, so stale or misspelled ids are caught.
        for (String id : named)
            if (level.m_7465_().m_44043_(new ResourceLocation(id)).isEmpty())
                problems.add("no such recipe: " + id);

        // Every text page is translated.
        var en = SecretTestKit.lang("en_us");
        var ru = SecretTestKit.lang("ru_ru");
        for (String key : HandbookChapters.textKeys()) {
            // A key missing from either file defaults to an empty string and counts as blank.
            String e = en.getOrDefault(key, ""), r = ru.getOrDefault(key, "");
            if (e.isBlank() || r.isBlank()) problems.add("missing " + key);
            else if (e.equals(r)) problems.add("not translated " + key);
        }
        // Words some pages must carry, in both languages.
        String[][] says = {
                {"zenrovel.handbook.text.fort.8", "shards", "осколк"},
                {"zenrovel.handbook.text.fort.8", "signal", "сигнал"},
                {"zenrovel.handbook.text.fort.2", "outer face", "внешнюю сторону"},
                {"zenrovel.handbook.text.beast.mutant.0", "lava", "лава"},
                {"zenrovel.handbook.text.beast.mutant.0", "leaps", "прыгает"},
                {"zenrovel.handbook.text.tsar.3", "three", "трёх"},
        };
        // The check uses case-sensitive substring matches. The Russian words are stems, such as
        // "осколк", so that any case ending still matches. The problem message names only the
        // English word.
        for (String[] s : says)
            if (!en.getOrDefault(s[0], "").contains(s[1])
                    || !ru.getOrDefault(s[0], "").contains(s[2]))
                problems.add(s[0] + " does not name " + s[1]);

        // The test reports through m_246336_ with the collected problems as the message, then
        // calls m_177412_.
        helper.m_246336_(problems.isEmpty(), "The book: " + problems);
        helper.m_177412_();
    }

    // === Every new block has everything the game reads, in two languages ===

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1997_s6_assets", m_177042_ = 100)
    public static void everyNewBlockHasItsFiles(GameTestHelper helper) {
        setup(helper);
        ServerLevel level = helper.m_177100_();
        List<String> problems = new ArrayList<>();
        var en = SecretTestKit.lang("en_us");
        var ru = SecretTestKit.lang("ru_ru");
        int models = 0;

        // Each id is looked up in the zenrovel namespace. The continue statements drop a block
        // whose block or blockstate is missing, so the later checks never run on it.
        for (String id : BLOCKS) {
            Block block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("zenrovel", id));
            // Both a null registry result and Blocks.f_50016_ count as no block.
            if (block == null || block == Blocks.f_50016_) { problems.add("no block " + id); continue; }

            // The blockstate, and every model it names actually exists.
            JsonObject state = json("/assets/zenrovel/blockstates/" + id + ".json");
            if (state == null) { problems.add("no blockstate " + id); continue; }
            List<String> refs = new ArrayList<>();
            // A blockstate may use "variants", "multipart" or both, and model references are
            // gathered from each one that is present.
            if (state.has("variants"))
                state.getAsJsonObject("variants").entrySet()
                        .forEach(v -> modelRefs(v.getValue(), refs));
            if (state.has("multipart"))
                state.getAsJsonArray("multipart")
                        .forEach(part -> modelRefs(part.getAsJsonObject().get("apply"), refs));
            // A blockstate with neither section, or whose entries name no "model", is reported
            // here.
            if (refs.isEmpty()) problems.add(id + ": its blockstate names no model");
            // The set removes duplicates, so a model shared by several variants is loaded and
            // counted only once per block. A model shared between two different blocks still
            // counts once for each of them.
            for (String ref : new HashSet<>(refs)) {
                // A reference without a namespace, such as "block/stakes", resolves under
                // minecraft.
                String[] m = split(ref);
                JsonObject model = json("/assets/" + m[0] + "/models/" + m[1] + ".json");
                if (model == null) { problems.add(id + ": no model " + ref); continue; }
                // Only models that parse as JSON objects add to the count that the final assertion
                // needs to reach 30.
                models++;
                // And the mod's own textures the model names exist.
                if (model.has("textures"))
                    for (var t : model.getAsJsonObject("textures").entrySet()) {
                        String tex = t.getValue().getAsString();
                        if (tex.startsWith("#")) continue; // another entry's texture
                        String[] p = split(tex);
                        // Only zenrovel textures are checked on disk. Textures from other
                        // namespaces are skipped.
                        if (p[0].equals("zenrovel")
                                && !has("/assets/zenrovel/textures/" + p[1] + ".png"))
                            problems.add(id + ": " + ref + " has no texture " + tex);
                    }
            }

            // The loot table: every block drops something unless it is in NO_DROPS.
            LootTable loot = level.m_7654_().m_278653_()
                    .m_278676_(block.m_60589_());
            // The table is compared by identity with LootTable.f_79105_, so drops is true for any
            // other table.
            boolean drops = loot != LootTable.f_79105_;
            // Dropping and being in NO_DROPS must disagree. For powder_keg, which is not in the
            // set, drops has to be true. For sapper_mine, it has to be false, and true is reported
            // as "drops something".
            if (drops == NO_DROPS.contains(id))
                problems.add(id + (drops ? " drops something" : " has no loot table"));

            // The item and its model, unless the block drops nothing.
            if (!NO_DROPS.contains(id)) {
                // Blocks that drop something need an item other than Items.f_41852_ and an item
                // model file.
                if (block.m_5456_() == Items.f_41852_
                        || !has("/assets/zenrovel/models/item/" + id + ".json"))
                    problems.add(id + ": no item or item model");
            }

            // A name in both languages.
            for (var lang : List.of(en, ru))
                if (lang.getOrDefault("block.zenrovel." + id, "").isBlank())
                    problems.add(id + ": no name in a language");
        }

        // Textures the entities and blocks use.
        for (String tex : List.of("entity/tsar_mortar.png", "entity/zombie_mortar.png",
                "block/stakes_rope.png", "block/powder_keg_powder.png",
                "block/bear_trap.png", "block/wall_shield_band.png",
                "block/wall_shield_crack_3.png"))
            if (!has("/assets/zenrovel/textures/" + tex))
                problems.add("no texture " + tex);

        // The tsar mortar's three items, registered and modelled.
        for (String item : List.of("tsar_mortar", "tsar_barrel", "big_shell"))
            if (!has("/assets/zenrovel/models/item/" + item + ".json")
                    || ForgeRegistries.ITEMS.getValue(new ResourceLocation("zenrovel", item)) == null)
                problems.add("no item or model " + item);

        // Besides the empty problems list, the test requires at least 30 distinct models counted
        // across all the blocks.
        helper.m_246336_(problems.isEmpty() && models >= 30,
                "The blocks' files (" + models + " models): " + problems);
        helper.m_177412_();
    }

    /**
     * A variant value is either one object or an array of objects, and this method recurses
     * through arrays. A null value, such as a multipart part with no "apply", adds nothing, and so
     * does an object without "model".
     */
    private static void modelRefs(JsonElement e, List<String> out) {
        if (e == null) return;
        if (e.isJsonArray()) e.getAsJsonArray().forEach(x -> modelRefs(x, out));
        else if (e.isJsonObject() && e.getAsJsonObject().has("model"))
            out.add(e.getAsJsonObject().get("model").getAsString());
    }

    // === en_us and ru_ru carry the same new keys, translated ===

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1997_s6_lang", m_177042_ = 100)
    public static void newKeysInBothLanguages(GameTestHelper helper) {
        setup(helper);
        var en = SecretTestKit.lang("en_us");
        var ru = SecretTestKit.lang("ru_ru");
        List<String> problems = new ArrayList<>();

        // Both files carry exactly the same keys.
        if (!en.keySet().equals(ru.keySet())) {
            // The two sets report which keys exist only in en_us and which exist only in ru_ru
            // when the key sets differ.
            Set<String> onlyEn = new HashSet<>(en.keySet()); onlyEn.removeAll(ru.keySet());
            Set<String> onlyRu = new HashSet<>(ru.keySet()); onlyRu.removeAll(en.keySet());
            problems.add("only en " + onlyEn + ", only ru " + onlyRu);
        }

        // Every new or changed key is translated and keeps its arguments.
        Pattern arg = Pattern.compile("%(\\d+\\$)?s");
        // New and changed keys go through the same checks. A key that is in both lists is checked
        // twice.
        List<String> keys = new ArrayList<>(NEW_KEYS);
        keys.addAll(CHANGED_KEYS);
        for (String key : keys) {
            String e = en.getOrDefault(key, ""), r = ru.getOrDefault(key, "");
            // A missing key is reported once, and continue skips the translation and argument
            // checks for it.
            if (e.isBlank() || r.isBlank()) { problems.add("missing " + key); continue; }
            if (e.equals(r)) problems.add("not translated " + key);
            // Only the number of arguments must match, not their order. For example, "%1$s hit
            // %2$s" gives 2, and a Russian text with "%2$s … %1$s" also gives 2 and passes.
            if (count(arg.matcher(e)) != count(arg.matcher(r)))
                problems.add("arguments differ " + key);
        }

        // List.of accepts duplicates, so the set size comparison catches a key listed twice, and
        // the count must also be exactly 56.
        helper.m_246336_(new HashSet<>(NEW_KEYS).size() == NEW_KEYS.size()
                && NEW_KEYS.size() == 56, "The list: " + NEW_KEYS.size());
        helper.m_246336_(problems.isEmpty(), "The 1.9.9.7 keys: " + problems);
        helper.m_177412_();
    }

    /**
     * Calls find until it fails, which counts non-overlapping matches and uses up the matcher.
     * Each call therefore needs a fresh matcher, as the callers create.
     */
    private static int count(Matcher m) {
        int n = 0;
        while (m.find()) n++;
        return n;
    }

    // === A field of stakes and kegs costs nothing while it waits ===

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1997_s6_load", m_177042_ = 200)
    public static void aFieldOfStakesAndKegsCostsNothing(GameTestHelper helper) {
        setup(helper);
        // The bounding box covers x and z from -2 to 17 and y from 0 to 13, which encloses every
        // floor, stake and keg placed below.
        ZenroVelTests.whenLoaded(helper,
                new BoundingBox(-2, 0, -2, 17, 13, 17), () -> {
            ServerLevel level = helper.m_177100_();
            // 400 stakes and 50 kegs, each on a stone floor.
            List<BlockPos> stakes = new ArrayList<>();
            List<BlockPos> kegs = new ArrayList<>();
            List<BlockPos> floor = new ArrayList<>();
            long t0 = System.nanoTime();
            // The loops run 20 by 20, giving 400 stakes at y 10, each on stone at y 9.
            for (int x = -2; x <= 17; x++)
                for (int z = -2; z <= 17; z++) {
                    BlockPos under = helper.m_177449_(new BlockPos(x, 9, z));
                    level.m_7731_(under, Blocks.f_50069_.m_49966_(), 2);
                    floor.add(under);
                    BlockPos cell = under.m_7494_();
                    level.m_7731_(cell, ModBlocks.STAKES.get().m_49966_()
                            .m_61124_(StakesBlock.FACING, Direction.m_122407_(x + z & 3)), 3);
                    stakes.add(cell);
                }
            // The loops run 10 by 5, giving 50 kegs at x 3 to 12, z 5 to 9 and y 13, each on stone
            // at y 12, above the stake field.
            for (int x = 0; x < 10; x++)
                for (int z = 0; z < 5; z++) {
                    BlockPos under = helper.m_177449_(new BlockPos(x + 3, 12, z + 5));
                    level.m_7731_(under, Blocks.f_50069_.m_49966_(), 2);
                    floor.add(under);
                    BlockPos cell = under.m_7494_();
                    level.m_7731_(cell, ModBlocks.POWDER_KEG.get().m_49966_(), 3);
                    kegs.add(cell);
                }
            // The placement time and the query time are only logged and never asserted.
            long placed = System.nanoTime() - t0;

            // The box spans the whole field from the lowest floor to the keg layer, so every stake
            // and keg is inside it.
            AABB box = AABB.m_82321_(BoundingBox.m_162375_(
                    helper.m_177449_(new BlockPos(-2, 9, -2)), helper.m_177449_(new BlockPos(17, 13, 17))));
            long t1 = System.nanoTime();
            int nStakes = FortIndex.inBox(level, FortIndex.Kind.STAKES, box).size();
            int nKegs = FortIndex.inBox(level, FortIndex.Kind.KEG, box).size();
            // With a centre at (8,13,7) and a radius of 16, the farthest keg is about 5 blocks
            // away horizontally, so all 50 should be returned.
            List<BlockPos> near = FortIndex.near(level, FortIndex.Kind.KEG,
                    Vec3.m_82512_(helper.m_177449_(new BlockPos(8, 13, 7))), 16.0);
            long queried = System.nanoTime() - t1;

            // No block has a block entity or a scheduled tick while it waits.
            int entities = 0, ticks = 0;
            // Each placed stake and keg must show no m_7702_ result and no scheduled tick for its
            // own block. The log line below reports both counts.
            for (BlockPos p : stakes) {
                entities += level.m_7702_(p) != null ? 1 : 0;
                ticks += level.m_183326_().m_183582_(p, ModBlocks.STAKES.get()) ? 1 : 0;
            }
            for (BlockPos p : kegs) {
                entities += level.m_7702_(p) != null ? 1 : 0;
                ticks += level.m_183326_().m_183582_(p, ModBlocks.POWDER_KEG.get()) ? 1 : 0;
            }
            ZenroVel.LOGGER.info("(1.9.9.7 S6) The load check: {} stakes and {} kegs placed in {} ms; "
                    + "the index holds {} and {} (near: {}), asked in {} us; {} block entities, {} scheduled ticks",
                    stakes.size(), kegs.size(), placed / 1_000_000, nStakes, nKegs, near.size(),
                    queried / 1000, entities, ticks);
            // The counts must be exact. The stone floors must not enter the index, and no block
            // may be counted twice.
            helper.m_246336_(nStakes == 400 && nKegs == 50 && near.size() == 50,
                    "The index: stakes " + nStakes + ", kegs " + nKegs + ", near " + near.size());
            helper.m_246336_(entities == 0 && ticks == 0,
                    "Idle blocks with " + entities + " block entities and " + ticks + " scheduled ticks");
            // Counters to show the field stays idle.
            int hurts = StakesBlock.testHurts, broken = StakesBlock.testBroken;

            // The callback passed to m_177306_ with 40 inspects the field again and then clears
            // it.
            helper.m_177306_(40, () -> {
                int lit = 0, gone = 0;
                for (BlockPos pos : kegs) {
                    BlockState s = level.m_8055_(pos);
                    // A keg counts as gone if its position no longer holds a PowderKegBlock. Lit
                    // is only read on kegs that still exist, because only those have the LIT
                    // property.
                    gone += s.m_60734_() instanceof PowderKegBlock ? 0 : 1;
                    lit += s.m_60734_() instanceof PowderKegBlock
                            && s.m_61143_(PowderKegBlock.LIT) ? 1 : 0;
                }
                for (BlockPos pos : stakes)
                    gone += level.m_8055_(pos).m_60734_() instanceof StakesBlock ? 0 : 1;
                // Idle is worked out before the removal loop below. If it came after, every
                // cleared position would count as gone.
                boolean idle = StakesBlock.testHurts == hurts && StakesBlock.testBroken == broken
                        && lit == 0 && gone == 0;

                // Once the blocks are removed, the index forgets them.
                for (List<BlockPos> list : List.of(stakes, kegs, floor))
                    for (BlockPos pos : list)
                        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
                // Passing null as the kind, the index must report nothing left in the box once
                // every stake, keg and floor block has been replaced with Blocks.f_50016_.
                int left = FortIndex.inBox(level, null, box).size();
                helper.m_246336_(idle, "The idle field did something: hurts "
                        + (StakesBlock.testHurts - hurts) + ", lit " + lit + ", gone " + gone);
                helper.m_246336_(left == 0, "The index still holds " + left + " after the field is gone");
                // Both assertions in this callback run before m_177412_, so the test ends only
                // after the idle check and the emptied index are both checked.
                helper.m_177412_();
            });
        });
    }
}
