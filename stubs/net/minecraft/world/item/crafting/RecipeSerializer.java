// Stand-in for Minecraft's RecipeSerializer: reads a recipe from JSON or a buffer; the vanilla serializers are registered here.
package net.minecraft.world.item.crafting;
import com.google.gson.JsonObject;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
public interface RecipeSerializer<T extends Recipe<?>> {
  /**
   * Only three serializers are registered here, while Minecraft also registers serializers for
   * cooking, stonecutting and the special crafting recipes.
   */
  RecipeSerializer<ShapedRecipe> f_44076_ = m_44098_("crafting_shaped", new ShapedRecipe.Serializer());
  RecipeSerializer<ShapelessRecipe> f_44077_ = m_44098_("crafting_shapeless", new ShapelessRecipe.Serializer());
  RecipeSerializer<SmithingTransformRecipe> f_266093_ = m_44098_("smithing_transform", new SmithingTransformRecipe.Serializer());
  T m_6729_(ResourceLocation id, JsonObject json);
  default T fromJson(ResourceLocation id, JsonObject json, net.minecraftforge.common.crafting.conditions.ICondition.IContext ctx) { return m_6729_(id, json); }
  T m_8005_(ResourceLocation id, FriendlyByteBuf buf);
  void m_6178_(FriendlyByteBuf buf, T recipe);
  static <S extends RecipeSerializer<T>, T extends Recipe<?>> S m_44098_(String id, S s) { return Registry.m_122965_(BuiltInRegistries.f_256769_, new ResourceLocation(id), s); }
}
