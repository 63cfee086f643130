// Stand-in for Minecraft's TransientCraftingContainer: a crafting grid that tells its menu when it changes.
package net.minecraft.world.inventory;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
public class TransientCraftingContainer implements CraftingContainer {
  private final NonNullList<ItemStack> items; private final int width, height; private final AbstractContainerMenu menu;
  public TransientCraftingContainer(AbstractContainerMenu menu, int w, int h) { this(menu, w, h, NonNullList.m_122780_(w * h, ItemStack.f_41583_)); }
  public TransientCraftingContainer(AbstractContainerMenu menu, int w, int h, NonNullList<ItemStack> items) { this.menu = menu; width = w; height = h; this.items = items; }
  public int m_6643_() { return items.size(); }
  public boolean m_7983_() { for (ItemStack s : items) if (!s.m_41619_()) return false; return true; }
  public ItemStack m_8020_(int i) { return i >= m_6643_() ? ItemStack.f_41583_ : items.get(i); }
  public ItemStack m_8016_(int i) { ItemStack s = items.get(i); items.set(i, ItemStack.f_41583_); return s; }
  /**
   * An index outside the grid throws here; Minecraft returns an empty stack.
   */
  public ItemStack m_7407_(int i, int n) { ItemStack s = items.get(i).m_41619_() || n <= 0 ? ItemStack.f_41583_ : items.get(i).m_41620_(n); if (!s.m_41619_() && menu != null) menu.m_6199_(this); return s; }
  public void m_6836_(int i, ItemStack s) { items.set(i, s); if (menu != null) menu.m_6199_(this); }
  public void m_6596_() {}
  public boolean m_6542_(Player p) { return true; }
  public void m_6211_() { items.replaceAll(s -> ItemStack.f_41583_); }
  public int m_39346_() { return height; }
  public int m_39347_() { return width; }
  public List<ItemStack> m_280657_() { return List.copyOf(items); }
}
