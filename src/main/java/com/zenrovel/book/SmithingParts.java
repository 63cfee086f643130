package com.zenrovel.book;

import com.zenrovel.hunter.FitRecipe;

import io.netty.buffer.Unpooled;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SmithingRecipe;
import net.minecraft.world.item.crafting.SmithingTransformRecipe;

/** A smithing recipe split into its template, base and addition. */
public record SmithingParts(SmithingRecipe recipe, Ingredient template,
                            Ingredient base, @Nullable Ingredient addition) {

    /**
     * Splits the mod's fit recipes and vanilla smithing transforms; the latter are
     * read back through a throwaway buffer. Null for anything else.
     */
    @Nullable
    public static SmithingParts of(@Nullable Recipe<?> recipe) {
        // Fit recipes expose their parts directly, with no buffer round trip.
        if (recipe instanceof FitRecipe fit) {
            return new SmithingParts(fit, fit.template(), fit.base(), fit.addition());
        }
        // Only the vanilla transform serializer is decoded, since the read order below matches how
        // it writes template, base and addition.
        if (recipe instanceof SmithingTransformRecipe transform
                && transform.m_7707_() == RecipeSerializer.f_266093_) {
            // The buffer is heap-backed and released in finally on both paths.
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            try {
                RecipeSerializer.f_266093_.m_6178_(buf, transform);
                return new SmithingParts(transform, Ingredient.m_43940_(buf),
                        Ingredient.m_43940_(buf), Ingredient.m_43940_(buf));
            } catch (RuntimeException ignored) {
                // Unreadable recipe: not shown.
                return null;
            } finally {
                // Released even after a successful return, as finally runs after the return value
                // is built.
                buf.release();
            }
        }
        return null;
    }
}
