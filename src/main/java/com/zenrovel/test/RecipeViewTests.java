/*
 * Game tests for three smithing upgrades and for the handbook's recipe views. The upgrades() table
 * gives each upgrade's recipe path, feature name and three items. From it, the first test checks
 * the loaded recipe, a smithing grid run through the recipe manager, the JSON file read from the
 * resource manager, and the creative tab. It then checks the set of FitRecipe ids and the plain
 * ballista recipe. The second test checks that every recipe named by HandbookChapters is one the
 * book can draw, and that SmithingParts gives each upgrade the right parts. Both tests collect
 * problems in a list and assert once at the end, so one run reports every mismatch.
 */
package com.zenrovel.test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenrovel.book.HandbookChapters;
import com.zenrovel.book.SmithingParts;
import com.zenrovel.hunter.FitRecipe;
import com.zenrovel.hunter.FletchingRecipe;
import com.zenrovel.registry.ModCreativeTab;
import com.zenrovel.registry.ModItems;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.item.crafting.SmithingRecipe;
import net.minecraft.world.item.crafting.SmithingTransformRecipe;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The three smithing upgrades are vanilla smithing transforms.
 *
 * Every upgrade is checked for what it shows, what the smithing table makes of
 * its parts, what its recipe file says and what the creative tab shows, and the
 * handbook is checked for every recipe its chapters name.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class RecipeViewTests {

    private static final String ARENA = "arena";

    static void setup(GameTestHelper helper) {
        ZenroVelTests.setup(helper);
    }

    /**
     * path is both the recipe id under the zenrovel namespace and the JSON file name. feature is
     * the value expected in the file's first condition.
     */
    private record Upgrade(String path, String feature, Item base, Item addition, Item result) {}

    private static List<Upgrade> upgrades() {
        // Builds a fresh list on each call, reading each registry object through get() at that
        // moment.
        return List.of(
                new Upgrade("netherite_ballista", "netheriteBallista",
                        ModItems.BALLISTA.get(), ModItems.GUNNER_SIGHT.get(),
                        ModItems.NETHERITE_BALLISTA.get()),
                new Upgrade("soul_brazier", "soulBrazier",
                        ModItems.BALLISTA.get(), ModItems.SOUL_BURNER.get(),
                        ModItems.SOUL_BRAZIER.get()),
                new Upgrade("tsar_mortar", "tsarMortar",
                        ModItems.MORTAR.get(), ModItems.TSAR_BARREL.get(),
                        ModItems.TSAR_MORTAR.get()));
    }

    /** Reads one recipe file from the server's resource manager, or null. */
    private static JsonObject file(ServerLevel level, String path) {
        // Resolves to zenrovel:recipes/<path>.json. A missing resource, or any exception while
        // reading or parsing, gives null, which the caller records as a type-or-condition problem.
        Optional<Resource> res = level.m_7654_().m_177941_()
                .m_213713_(new ResourceLocation("zenrovel", "recipes/" + path + ".json"));
        if (res.isEmpty()) {
            return null;
        }
        try (Reader in = res.get().m_215508_()) {
            return GsonHelper.m_13859_(in);
        } catch (Exception e) {
            return null;
        }
    }

    /** Each upgrade is a vanilla smithing transform that the table makes and the tab shows. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1996_view_recipes", m_177042_ = 100)
    public static void smithingUpgradesAreVanillaTransforms(GameTestHelper helper) {
        setup(helper);
        ServerLevel level = helper.m_177100_();
        List<String> problems = new ArrayList<>();
        ItemStack template = new ItemStack(Items.f_265918_); // the netherite upgrade template

        for (Upgrade upgrade : upgrades()) {
            ResourceLocation loc = new ResourceLocation("zenrovel", upgrade.path());
            // An id with no recipe gives null, which fails the instanceof check below. The
            // continue then skips every later check for that upgrade, since they all need the
            // recipe.
            Recipe<?> found = level.m_7465_().m_44043_(loc).orElse(null);
            if (!(found instanceof SmithingTransformRecipe recipe)
                    || found.m_6671_() != RecipeType.f_44113_
                    || found.m_7707_() != RecipeSerializer.f_266093_) {
                problems.add(upgrade.path() + " is not a vanilla smithing_transform: " + found);
                continue;
            }

            // The result the recipe shows.
            ItemStack shown = recipe.m_8043_(level.m_9598_());
            // The shown result must be exactly one of the upgrade's result item, and m_142505_
            // must be false.
            if (!shown.m_150930_(upgrade.result()) || shown.m_41613_() != 1 || recipe.m_142505_()) {
                problems.add(upgrade.path() + " shows " + shown
                        + (recipe.m_142505_() ? " (incomplete)" : ""));
            }

            // The table's three slots with a renamed base: the result keeps the name.
            ItemStack renamed = new ItemStack(upgrade.base());
            // The base gets a custom name so the assembled result can be checked for carrying it
            // over.
            renamed.m_41714_(Component.m_237113_("Ласточка"));
            // The slots are in the order template, base, addition. The template is a copy, so the
            // shared template stack is not handed to the container.
            SimpleContainer grid = new SimpleContainer(
                    template.m_41777_(), renamed, new ItemStack(upgrade.addition()));
            Optional<SmithingRecipe> matched =
                    level.m_7465_().m_44015_(RecipeType.f_44113_, grid, level);
            // Whichever recipe the manager matches must be this exact id. Another recipe winning
            // the same three slots counts as a problem.
            if (matched.isEmpty() || !matched.get().m_6423_().equals(loc)) {
                problems.add(upgrade.path() + ": the three slots find "
                        + matched.map(Recipe::m_6423_).orElse(null));
            } else {
                ItemStack upgraded = matched.get().m_5874_(grid, level.m_9598_());
                // The result must be a single result item with a custom name equal to the base's
                // name.
                if (!upgraded.m_150930_(upgrade.result()) || upgraded.m_41613_() != 1
                        || !upgraded.m_41788_()
                        || !upgraded.m_41786_().getString().equals("Ласточка")) {
                    problems.add(upgrade.path() + " made " + upgraded + " named "
                            + upgraded.m_41786_().getString());
                }
            }

            // Each slot takes its own part, and the base slot does not take the result.
            if (!recipe.m_266166_(template)
                    || !recipe.m_266343_(new ItemStack(upgrade.base()))
                    || !recipe.m_266253_(new ItemStack(upgrade.addition()))
                    || recipe.m_266343_(new ItemStack(upgrade.result()))) {
                problems.add(upgrade.path() + ": the table's slots take the wrong parts");
            }

            // Without the template nothing matches.
            SimpleContainer twoSlots = new SimpleContainer(
                    ItemStack.f_41583_, new ItemStack(upgrade.base()), new ItemStack(upgrade.addition()));
            if (level.m_7465_().m_44015_(RecipeType.f_44113_, twoSlots, level).isPresent()) {
                problems.add(upgrade.path() + " needs no template");
            }

            // The recipe file: a vanilla transform behind the hunters feature condition.
            JsonObject json = file(level, upgrade.path());
            // Only the first entry of "conditions" is examined. Missing keys fall back to "",
            // which never equals the expected strings, so they are reported.
            JsonArray conditions = json == null ? null
                    : GsonHelper.m_13832_(json, "conditions", null);
            JsonObject condition = conditions != null && !conditions.isEmpty()
                    ? conditions.get(0).getAsJsonObject() : null;
            if (json == null
                    || !"minecraft:smithing_transform".equals(GsonHelper.m_13851_(json, "type", ""))
                    || condition == null
                    || !"zenrovel:hunters".equals(GsonHelper.m_13851_(condition, "type", ""))
                    || !upgrade.feature().equals(GsonHelper.m_13851_(condition, "feature", ""))) {
                problems.add(upgrade.path() + ".json: type or condition " + json);
            }

            // The addition and the result are shown in the creative tab.
            for (Item item : new Item[] { upgrade.addition(), upgrade.result() }) {
                if (!ModCreativeTab.shown(item)) {
                    problems.add(item + " is hidden from the tab");
                }
            }
        }

        // The only smithing_fit recipes are the bracers and the rapid crossbow.
        Set<String> smithingFit = new TreeSet<>();
        for (Recipe<?> recipe : level.m_7465_().m_44051_()) {
            if (recipe instanceof FitRecipe) {
                smithingFit.add(recipe.m_6423_().toString());
            }
        }
        if (!smithingFit.equals(new TreeSet<>(List.of(
                "zenrovel:chestplate_bracers",
                "zenrovel:rapid_crossbow")))) {
            problems.add("smithing_fit recipes: " + smithingFit);
        }

        // The plain ballista is a complete shaped crafting recipe and is shown in the tab.
        Recipe<?> plain = level.m_7465_()
                .m_44043_(new ResourceLocation("zenrovel", "ballista")).orElse(null);
        // The ballista recipe must be a crafting recipe with the shaped serializer, produce the
        // ballista item and pass m_142505_ as false.
        if (!(plain instanceof ShapedRecipe shaped)
                || plain.m_6671_() != RecipeType.f_44107_
                || plain.m_7707_() != RecipeSerializer.f_44076_
                || !shaped.m_8043_(level.m_9598_()).m_150930_(ModItems.BALLISTA.get())
                || shaped.m_142505_()) {
            problems.add("the plain ballista's crafting recipe: " + plain);
        } else {
            // Every ingredient must have at least one item. A pattern with any blank cell is
            // therefore reported, once per blank cell.
            for (Ingredient c : shaped.m_7527_()) {
                if (c.m_43947_() || c.m_43908_().length == 0) {
                    problems.add("the plain ballista's recipe has an empty cell");
                }
            }
        }
        if (!ModCreativeTab.shown(ModItems.BALLISTA.get())) {
            problems.add("the ballista is hidden from the tab");
        }

        // All problems are joined with "; " into a single failure message. An empty list passes.
        helper.m_246336_(problems.isEmpty(), String.join("; ", problems));
        helper.m_177412_();
    }

    /** The book can draw every recipe its chapters name, and all three upgrades. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1996_view_book", m_177042_ = 100)
    public static void handbookDrawsTheSmithingUpgrades(GameTestHelper helper) {
        setup(helper);
        ServerLevel level = helper.m_177100_();
        List<String> problems = new ArrayList<>();

        // Every recipe the chapters name is one the book knows how to draw.
        for (String id : HandbookChapters.recipes()) {
            Recipe<?> recipe = level.m_7465_()
                    .m_44043_(new ResourceLocation(id)).orElse(null);
            if (!(recipe instanceof ShapedRecipe)
                    && !(recipe instanceof ShapelessRecipe)
                    && !(recipe instanceof FletchingRecipe)
                    && SmithingParts.of(recipe) == null) {
                problems.add("the book cannot draw " + id + ": " + recipe);
            }
        }

        // Every upgrade is some chapter's recipe, drawn with the parts it has.
        for (Upgrade upgrade : upgrades()) {
            String id = "zenrovel:" + upgrade.path();
            // Each upgrade id must appear among the chapter recipes, and its parts are checked as
            // well, even when no chapter names it.
            if (!HandbookChapters.recipes().contains(id)) {
                problems.add("no chapter names " + id);
            }
            SmithingParts parts = SmithingParts.of(
                    level.m_7465_().m_44043_(new ResourceLocation(id)).orElse(null));
            if (parts == null) {
                problems.add("no smithing parts for " + id);
                continue;
            }
            // Base and addition must each allow a single item, so taking element 0 below picks
            // exactly the upgrade's own item.
            if (!(parts.recipe() instanceof SmithingTransformRecipe)
                    || !parts.template().test(new ItemStack(Items.f_265918_))
                    || !parts.base().test(new ItemStack(upgrade.base()))
                    || parts.addition() == null
                    || !parts.addition().test(new ItemStack(upgrade.addition()))
                    || parts.addition().m_43908_().length != 1
                    || parts.base().m_43908_().length != 1) {
                problems.add(id + " drawn with the wrong parts");
                continue;
            }
            // The drawn parts make the upgrade's result.
            ItemStack drawn = parts.recipe().m_5874_(new SimpleContainer(
                    parts.template().m_43908_()[0], parts.base().m_43908_()[0],
                    parts.addition().m_43908_()[0]), level.m_9598_());
            if (!drawn.m_150930_(upgrade.result())) {
                problems.add(id + " drawn making " + drawn);
            }
        }

        // The rapid crossbow is drawn as a fit on a crossbow, with no addition.
        SmithingParts rapid = SmithingParts.of(level.m_7465_()
                .m_44043_(new ResourceLocation("zenrovel", "rapid_crossbow")).orElse(null));
        // The rapid crossbow must be drawn from a FitRecipe with no addition ingredient, and its
        // base must accept the vanilla Items.f_42717_ stack.
        if (rapid == null || !(rapid.recipe() instanceof FitRecipe)
                || rapid.addition() != null
                || !rapid.base().test(new ItemStack(Items.f_42717_))) {
            problems.add("the «Скорострел» drawn as " + rapid);
        }

        // All problems are joined into one message, as in the first test.
        helper.m_246336_(problems.isEmpty(), String.join("; ", problems));
        helper.m_177412_();
    }
}
