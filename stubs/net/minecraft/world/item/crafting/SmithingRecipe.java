// Stand-in for Minecraft's SmithingRecipe: template, base and addition in slots 0-2.
package net.minecraft.world.item.crafting;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
public interface SmithingRecipe extends Recipe<Container> {
  default RecipeType<?> m_6671_() { return RecipeType.f_44113_; }
  default boolean m_8004_(int w, int h) { return w >= 3 && h >= 1; }
  boolean m_266166_(ItemStack s);
  boolean m_266253_(ItemStack s);
  boolean m_266343_(ItemStack s);
}
