// Stand-in for Minecraft's Recipe: matches a container and assembles a result.
package net.minecraft.world.item.crafting;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
public interface Recipe<C extends Container> {
  boolean m_5818_(C c, Level level);
  ItemStack m_5874_(C c, RegistryAccess access);
  boolean m_8004_(int w, int h);
  ItemStack m_8043_(RegistryAccess access);
  default NonNullList<ItemStack> m_7457_(C c) {
    NonNullList<ItemStack> l = NonNullList.m_122780_(c.m_6643_(), ItemStack.f_41583_);
    for (int i = 0; i < l.size(); i++) { ItemStack s = c.m_8020_(i); if (s.m_41720_().hasCraftingRemainingItem(s)) l.set(i, s.m_41720_().getCraftingRemainingItem(s)); }
    return l;
  }
  default NonNullList<Ingredient> m_7527_() { return NonNullList.m_122779_(); }
  default boolean m_5598_() { return false; }
  default String m_6076_() { return ""; }
  ResourceLocation m_6423_();
  RecipeSerializer<?> m_7707_();
  RecipeType<?> m_6671_();
  default boolean m_142505_() { NonNullList<Ingredient> l = m_7527_(); return l.isEmpty() || l.stream().anyMatch(i -> i.m_43908_().length == 0); }
}
