/*
 * Defines a smithing recipe that turns the item in slot 1 into either one copy of itself or a
 * fresh prototype item carrying its tag. It can then strip enchantments that are not on a keep
 * list and merge a fixed NBT compound into the output. The matching check tests the three slots
 * against the template, base and optional addition ingredients. It rejects bases whose tag already
 * contains the merge compound and consults RapidCrossbow when the prototype is one. The nested
 * serializer builds instances from JSON and writes and reads them over the network in a field
 * order both sides must share.
 */
package com.zenrovel.hunter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.zenrovel.registry.ModRecipes;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.SmithingRecipe;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Smithing fit: turns the base into the result item (or a copy of the base), optionally filtering its
 * enchantments and merging extra NBT into it.
 */
public class FitRecipe implements SmithingRecipe {
    private final ResourceLocation id;
    final Ingredient template;
    final Ingredient base;
    /**
     * Null means slot 2 must be empty for a match, and no stack is then accepted in the addition
     * role.
     */
    @Nullable
    final Ingredient addition;
    /**
     * An empty stack here means there is no prototype, and the output is built from the base
     * itself.
     */
    final ItemStack result;
    /** Enchantment registry ids kept on the result; all others are stripped. Null = keep every enchantment. */
    @Nullable
    final Set<ResourceLocation> keep;
    /** NBT to merge into the result. A base that already carries it doesn't match. */
    @Nullable
    final CompoundTag tag;

    public FitRecipe(ResourceLocation id, Ingredient template, Ingredient base, @Nullable Ingredient addition,
                     ItemStack result, @Nullable Set<ResourceLocation> keep, @Nullable CompoundTag tag) {
        this.id = id;
        this.template = template;
        this.base = base;
        this.addition = addition;
        this.result = result;
        this.keep = keep;
        this.tag = tag;
    }

    @Override
    public boolean m_5818_(Container slots, Level level) {
        ItemStack in = slots.m_8020_(1);
        // Slot 0 holds the template, slot 1 the base and slot 2 the addition. With no addition
        // ingredient, any item in the third slot rules the recipe out.
        if (!(this.template.test(slots.m_8020_(0))
                && this.base.test(in)
                && (this.addition == null ? slots.m_8020_(2).m_41619_() : this.addition.test(slots.m_8020_(2))))) {
            return false;
        }
        // The base has already been fitted -- its tag already contains the recipe's tag.
        if (this.tag != null && NbtUtils.m_129235_(this.tag, in.m_41783_(), true)) {
            // The true flag makes the comparison partial: the recipe tag counts as present when
            // all its keys appear in the base's tag with equal values, whatever extra keys the
            // base has.
            return false;
        }
        // A Rapid Crossbow result needs a base it may adopt.
        return !(this.result.m_41720_() instanceof RapidCrossbow) || RapidCrossbow.mayAdopt(in);
    }

    @Override
    public ItemStack m_5874_(Container slots, RegistryAccess access) {
        ItemStack in = slots.m_8020_(1);
        // No prototype: a single copy of the base; otherwise a fresh result item.
        ItemStack out = this.result.m_41619_() ? in.m_255036_(1) : new ItemStack(this.result.m_41720_());
        // Carry the base's tag over onto the fresh result item.
        if (!this.result.m_41619_() && in.m_41783_() != null) {
            // The base's tag is copied, so the later filtering and merging on the output leave the
            // base in the slot untouched.
            out.m_41751_(in.m_41783_().m_6426_());
        }
        // Keep only the listed enchantments.
        if (this.keep != null) {
            // Reads the output's enchantments into a map, drops each one whose registry id isn't
            // listed, and writes the rest back. For example, keep = {minecraft:mending} on a base
            // with Mending and Unbreaking leaves only Mending, and an empty keep list strips them
            // all.
            Map<Enchantment, Integer> all = EnchantmentHelper.m_44831_(out);
            all.keySet().removeIf(e -> !this.keep.contains(ForgeRegistries.ENCHANTMENTS.getKey(e)));
            EnchantmentHelper.m_44865_(all, out);
        }
        // Merge the recipe's tag over what was kept.
        if (this.tag != null) {
            // The merge runs after filtering, so enchantment data written in the recipe tag is
            // laid on top rather than filtered. Recipe values win over same-named keys in the
            // output.
            out.m_41784_().m_128391_(this.tag.m_6426_());
        }
        // This tests the output, not the prototype, so a copied base that is itself a
        // RapidCrossbow also goes through adopt.
        if (out.m_41720_() instanceof RapidCrossbow) {
            RapidCrossbow.adopt(out);
        }
        return out;
    }

    /**
     * The prototype item, or the base's first entry when there is none.
     */
    @Override
    public ItemStack m_8043_(RegistryAccess access) {
        if (!this.result.m_41619_()) {
            return this.result;
        }
        ItemStack[] bases = this.base.m_43908_();
        // An ingredient listing no items yields the empty stack instead of indexing an empty
        // array.
        return bases.length > 0 ? bases[0] : ItemStack.f_41583_;
    }

    public Ingredient template() {
        return this.template;
    }

    public Ingredient base() {
        return this.base;
    }

    @Nullable
    public Ingredient addition() {
        return this.addition;
    }

    @Override
    public boolean m_266166_(ItemStack stack) {
        return this.template.test(stack);
    }

    @Override
    public boolean m_266343_(ItemStack stack) {
        return this.base.test(stack);
    }

    @Override
    public boolean m_266253_(ItemStack stack) {
        return this.addition != null && this.addition.test(stack);
    }

    @Override
    public ResourceLocation m_6423_() {
        return this.id;
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return ModRecipes.SMITHING_FIT_SERIALIZER.get();
    }

    @Override
    public boolean m_142505_() {
        // True when any ingredient present lists no items. An absent addition is null rather than
        // empty, so it doesn't count.
        return ForgeHooks.hasNoElements(this.template)
                || ForgeHooks.hasNoElements(this.base)
                || (this.addition != null && ForgeHooks.hasNoElements(this.addition));
    }

    public static class Serializer implements RecipeSerializer<FitRecipe> {
        @Override
        public FitRecipe m_6729_(ResourceLocation id, JsonObject json) {
            // The template and base are required. The addition and result are optional, and a
            // missing result becomes the empty stack that makes the output a copy of the base.
            Ingredient template = Ingredient.m_43917_(GsonHelper.m_289747_(json, "template"));
            Ingredient base = Ingredient.m_43917_(GsonHelper.m_289747_(json, "base"));
            Ingredient addition = json.has("addition")
                    ? Ingredient.m_43917_(GsonHelper.m_289747_(json, "addition")) : null;
            ItemStack result = json.has("result")
                    ? ShapedRecipe.m_151274_(GsonHelper.m_13930_(json, "result")) : ItemStack.f_41583_;
            Set<ResourceLocation> keep = null;
            if (json.has("keep_enchantments")) {
                keep = new HashSet<>();
                JsonArray list = GsonHelper.m_13933_(json, "keep_enchantments");
                for (JsonElement e : list) {
                    // Each array entry must be a string holding an enchantment registry id;
                    // repeated ids collapse in the set.
                    keep.add(new ResourceLocation(GsonHelper.m_13805_(e, "keep_enchantments")));
                }
            }
            CompoundTag tag = null;
            if (json.has("tag")) {
                JsonElement t = json.get("tag");
                try {
                    // The tag may be an SNBT string or a JSON object. An object's JSON text is
                    // handed to the same SNBT parser.
                    tag = TagParser.m_129359_(t.isJsonPrimitive() ? t.getAsString() : t.toString());
                } catch (CommandSyntaxException e) {
                    // Parse failures are rethrown as JSON syntax errors, so they surface like any
                    // other malformed recipe field.
                    throw new JsonSyntaxException("Bad smithing_fit tag: " + e.getMessage());
                }
            }
            return new FitRecipe(id, template, base, addition, result, keep, tag);
        }

        @Override
        public FitRecipe m_8005_(ResourceLocation id, FriendlyByteBuf buf) {
            // Reads fields in exactly the order m_6178_ writes them: template, base, flagged
            // addition, result, flagged keep list, flagged tag. A change on either side must be
            // mirrored on the other.
            Ingredient template = Ingredient.m_43940_(buf);
            Ingredient base = Ingredient.m_43940_(buf);
            Ingredient addition = buf.readBoolean() ? Ingredient.m_43940_(buf) : null;
            ItemStack result = buf.m_130267_();
            Set<ResourceLocation> keep = null;
            if (buf.readBoolean()) {
                // A false flag leaves keep null, which keeps every enchantment. An empty list
                // instead strips all of them.
                keep = new HashSet<>(buf.m_236845_(b -> b.m_130281_()));
            }
            CompoundTag tag = buf.readBoolean() ? buf.m_130260_() : null;
            return new FitRecipe(id, template, base, addition, result, keep, tag);
        }

        @Override
        public void m_6178_(FriendlyByteBuf buf, FitRecipe recipe) {
            recipe.template.m_43923_(buf);
            recipe.base.m_43923_(buf);
            buf.writeBoolean(recipe.addition != null);
            if (recipe.addition != null) recipe.addition.m_43923_(buf);
            buf.m_130055_(recipe.result);
            buf.writeBoolean(recipe.keep != null);
            if (recipe.keep != null) {
                buf.m_236828_(recipe.keep, (b, id) -> b.m_130085_(id));
            }
            buf.writeBoolean(recipe.tag != null);
            if (recipe.tag != null) buf.m_130079_(recipe.tag);
        }
    }
}
