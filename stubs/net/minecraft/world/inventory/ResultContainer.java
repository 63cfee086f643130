// Stand-in for Minecraft's ResultContainer: the single output slot of a crafting menu.
package net.minecraft.world.inventory;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
public class ResultContainer implements Container {
  private final NonNullList<ItemStack> items = NonNullList.m_122780_(1, ItemStack.f_41583_); private Recipe<?> recipe;
  public int m_6643_() { return 1; }
  public boolean m_7983_() { return items.get(0).m_41619_(); }
  public ItemStack m_8020_(int i) { return items.get(0); }
  public ItemStack m_7407_(int i, int n) { ItemStack s = items.get(0); items.set(0, ItemStack.f_41583_); return s; }
  public ItemStack m_8016_(int i) { return m_7407_(i, 0); }
  public void m_6836_(int i, ItemStack s) { items.set(0, s); }
  public void m_6596_() {}
  public boolean m_6542_(Player p) { return true; }
  public void m_6211_() { items.set(0, ItemStack.f_41583_); }
  public void m_6029_(Recipe<?> r) { recipe = r; }
  public Recipe<?> m_7928_() { return recipe; }
}
