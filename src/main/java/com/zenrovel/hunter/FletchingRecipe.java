/*
 * Describes a fletching recipe with three fixed input positions: tip, shaft and fletching. The tip
 * stack must hold at least tipCount items, while the other two only need to match. FletchingMenu
 * looks it up through ModRecipes.FLETCHING, takes a copy of the stored result as the output, and
 * removes the consumed inputs itself. The nested serializer reads JSON, where the tip may carry a
 * count, and uses one fixed field order for network writes and reads.
 */
package com.zenrovel.hunter;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrovel.registry.ModRecipes;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.Level;

/**
 * Fletching recipe: three fixed inputs -- a tip (with a required count), a shaft and a fletching -- and one result.
 */
public final class FletchingRecipe implements Recipe<Container> {
    /** Input slot indices. */
    public static final int TIP = 0;
    public static final int SHAFT = 1;
    public static final int FLETCHING = 2;

    private final ResourceLocation id;
    public final Ingredient tip;
    public final Ingredient shaft;
    public final Ingredient fletching;
    public final int tipCount;
    private final ItemStack result;

    public FletchingRecipe(ResourceLocation id, Ingredient tip, int tipCount, Ingredient shaft, Ingredient fletching,
                           ItemStack result) {
        this.id = id;
        this.tip = tip;
        // Counts below 1 become 1, so a count of 0 or -3 from JSON or the network still requires
        // one tip.
        this.tipCount = Math.max(1, tipCount);
        this.shaft = shaft;
        this.fletching = fletching;
        this.result = result;
    }

    @Override
    public boolean m_5818_(Container container, Level level) {
        // A container with fewer than three slots can't hold every input and never matches.
        if (container.m_6643_() < 3) return false;
        ItemStack t = container.m_8020_(TIP);
        // The tip stack may hold more than tipCount. For example, tipCount 2 matches a stack of 5
        // tips, and the menu then removes only 2.
        return this.tip.test(t) && t.m_41613_() >= this.tipCount
                && this.shaft.test(container.m_8020_(SHAFT))
                && this.fletching.test(container.m_8020_(FLETCHING));
    }

    @Override
    public ItemStack m_5874_(Container container, RegistryAccess registry) {
        // Each assembly hands out a fresh copy, so edits to the output don't reach the stored
        // result.
        return this.result.m_41777_();
    }

    @Override
    public boolean m_8004_(int width, int height) {
        // The three inputs are fixed positions, so any grid size is accepted.
        return true;
    }

    @Override
    public ItemStack m_8043_(RegistryAccess registry) {
        return this.result;
    }

    @Override
    public ResourceLocation m_6423_() {
        return this.id;
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return ModRecipes.FLETCHING_SERIALIZER.get();
    }

    @Override
    public RecipeType<?> m_6671_() {
        return ModRecipes.FLETCHING.get();
    }

    @Override
    public boolean m_5598_() {
        return true;
    }

    public static final class Serializer implements RecipeSerializer<FletchingRecipe> {
        @Override
        public FletchingRecipe m_6729_(ResourceLocation id, JsonObject json) {
            // "tip" is either a bare ingredient JSON or an object wrapping one plus a "count".
            JsonElement tipJson = json.get("tip");
            Ingredient tip;
            int count = 1;
            // The wrapped form is recognised only by an object with an "ingredient" key:
            // {"ingredient": {...}, "count": 2} gives count 2, and a missing count gives 1. Any
            // other tip JSON is parsed as the ingredient itself.
            if (tipJson != null && tipJson.isJsonObject() && tipJson.getAsJsonObject().has("ingredient")) {
                JsonObject t = tipJson.getAsJsonObject();
                tip = Ingredient.m_288218_(t.get("ingredient"), false);
                count = GsonHelper.m_13824_(t, "count", 1);
            } else {
                tip = Ingredient.m_288218_(tipJson, false);
            }
            return new FletchingRecipe(
                    id,
                    tip,
                    count,
                    Ingredient.m_288218_(json.get("shaft"), false),
                    Ingredient.m_288218_(json.get("fletching"), false),
                    ShapedRecipe.m_151274_(GsonHelper.m_13930_(json, "result")));
        }

        @Override
        public FletchingRecipe m_8005_(ResourceLocation id, FriendlyByteBuf buf) {
            Ingredient tip = Ingredient.m_43940_(buf);
            // Must follow the order m_6178_ writes: tip, count, shaft, fletching, result.
            int count = buf.m_130242_();
            return new FletchingRecipe(
                    id,
                    tip,
                    count,
                    Ingredient.m_43940_(buf),
                    Ingredient.m_43940_(buf),
                    buf.m_130267_());
        }

        @Override
        public void m_6178_(FriendlyByteBuf buf, FletchingRecipe recipe) {
            recipe.tip.m_43923_(buf);
            buf.m_130130_(recipe.tipCount);
            recipe.shaft.m_43923_(buf);
            recipe.fletching.m_43923_(buf);
            buf.m_130055_(recipe.result);
        }
    }
}
