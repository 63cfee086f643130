/*
 * Registers the fletching recipe type and the serializers that decode recipe JSON into
 * FletchingRecipe and FitRecipe. Types and serializers sit in two separate deferred registers
 * under "zenrovel", and each register must be attached to the mod event bus before its entries
 * exist.
 */
package com.zenrovel.registry;

import com.zenrovel.hunter.FitRecipe;
import com.zenrovel.hunter.FletchingRecipe;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModRecipes {
    private ModRecipes() {}

    public static final DeferredRegister<RecipeType<?>> TYPES =
            DeferredRegister.create(ForgeRegistries.RECIPE_TYPES, "zenrovel");
    public static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS =
            DeferredRegister.create(ForgeRegistries.RECIPE_SERIALIZERS, "zenrovel");

    /**
     * RecipeType.simple takes the full id, so the type's string form matches its registry name,
     * zenrovel:fletching; the register name and the ResourceLocation path must be changed
     * together.
     */
    public static final RegistryObject<RecipeType<FletchingRecipe>> FLETCHING =
            TYPES.register("fletching", // serializer id shares the name
                    () -> RecipeType.simple(new ResourceLocation("zenrovel", "fletching")));

    /**
     * Recipe JSON with type "zenrovel:fletching" is decoded by this serializer.
     */
    public static final RegistryObject<RecipeSerializer<FletchingRecipe>> FLETCHING_SERIALIZER =
            SERIALIZERS.register("fletching", FletchingRecipe.Serializer::new);

    /**
     * Recipe JSON whose type is zenrovel:smithing_fit is decoded by FitRecipe.Serializer; this
     * class registers a serializer for it but no recipe type of its own.
     */
    public static final RegistryObject<RecipeSerializer<FitRecipe>> SMITHING_FIT_SERIALIZER =
            SERIALIZERS.register("smithing_fit", FitRecipe.Serializer::new);
}
