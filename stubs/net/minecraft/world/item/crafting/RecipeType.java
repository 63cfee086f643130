// Stand-in for Minecraft's RecipeType: a named kind of recipe, registered in the recipe type registry.
package net.minecraft.world.item.crafting;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
public interface RecipeType<T extends Recipe<?>> {
  /**
   * Only crafting and smithing exist, unlike Minecraft.
   */
  RecipeType<CraftingRecipe> f_44107_ = m_44119_("crafting");
  RecipeType<SmithingRecipe> f_44113_ = m_44119_("smithing");
  static <T extends Recipe<?>> RecipeType<T> m_44119_(String id) { return Registry.m_122965_(BuiltInRegistries.f_256990_, new ResourceLocation(id), simple(new ResourceLocation(id))); }
  static <T extends Recipe<?>> RecipeType<T> simple(ResourceLocation id) { String s = id.toString(); return new RecipeType<T>() { public String toString() { return s; } }; }
}
