/*
 * Registers three brewing steps, each a Step record that checks the config flag before matching
 * its input or ingredient. step() looks up a result item among all registered recipes and returns
 * the first Step whose output supplier yields it. register() has to run first, or step() finds
 * nothing and returns null.
 */
package com.zenrovel.hunter;

import com.zenrovel.SZConfig;
import com.zenrovel.registry.ModItems;

import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraftforge.common.brewing.BrewingRecipeRegistry;
import net.minecraftforge.common.brewing.IBrewingRecipe;

/**
 * The brewing ladder: water bottle, holy water, splash holy water, lingering
 * holy water. Each step only works while holy water is enabled in the config.
 */
public final class HolyWaterBrewing {

    private HolyWaterBrewing() {}

    public static void register() {
        // Both the item and its stored potion must match, so the same item carrying another potion
        // is refused; the example is built with that same potion.
        BrewingRecipeRegistry.addRecipe(new Step(
                stack -> stack.m_150930_(Items.f_42589_) && PotionUtils.m_43579_(stack) == Potions.f_43601_,
                Items.f_42586_, ModItems.HOLY_WATER,
                () -> PotionUtils.m_43549_(new ItemStack(Items.f_42589_), Potions.f_43601_)));
        BrewingRecipeRegistry.addRecipe(new Step(
                stack -> stack.m_150930_(ModItems.HOLY_WATER.get()),
                Items.f_42403_, ModItems.SPLASH_HOLY_WATER,
                () -> new ItemStack(ModItems.HOLY_WATER.get())));
        BrewingRecipeRegistry.addRecipe(new Step(
                stack -> stack.m_150930_(ModItems.SPLASH_HOLY_WATER.get()),
                Items.f_42735_, ModItems.LINGERING_HOLY_WATER,
                () -> new ItemStack(ModItems.SPLASH_HOLY_WATER.get())));
    }

    /** The registered step that brews the given item, or null if there is none. */
    @Nullable
    public static Step step(Item output) {
        // Scans every registered recipe in order, so if two Steps gave the same output, the first
        // registered would win.
        for (IBrewingRecipe recipe
                : BrewingRecipeRegistry.getRecipes()) {
            if (recipe instanceof Step step && step.output().get() == output) return step;
        }
        return null;
    }

    /** A gated brew: nothing reacts while holy water is disabled. */
    public record Step(Predicate<ItemStack> input, Item ingredient,
                       Supplier<? extends Item> output, Supplier<ItemStack> example)
            implements IBrewingRecipe {

        @Override
        public boolean isInput(ItemStack stack) {
            return SZConfig.huntersHolyWater() && input.test(stack);
        }

        @Override
        public boolean isIngredient(ItemStack stack) {
            return SZConfig.huntersHolyWater() && stack.m_150930_(ingredient);
        }

        @Override
        public ItemStack getOutput(ItemStack in, ItemStack with) {
            // Rechecks both sides, so a disabled config or a wrong pair yields the empty stack
            // instead of the result. A match always gives one new item of the output.
            return isInput(in) && isIngredient(with)
                    ? new ItemStack(output.get()) : ItemStack.f_41583_;
        }
    }
}
