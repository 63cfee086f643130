// Stand-in for Minecraft's ResultSlot: taking the crafted result uses up the grid and leaves remainders.
package net.minecraft.world.inventory;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
public class ResultSlot extends Slot {
  private final CraftingContainer grid; private final Player player;
  public ResultSlot(Player p, CraftingContainer grid, Container result, int i, int x, int y) { super(result, i, x, y); player = p; this.grid = grid; }
  public boolean m_5857_(ItemStack s) { return false; }
  /**
   * Unlike Minecraft's ResultSlot, taking the result here awards no used recipe and fires no Forge
   * crafting event; only onCraftedBy is called directly.
   */
  public void m_142406_(Player p, ItemStack s) {
    s.m_41678_(p.m_9236_(), p, s.m_41613_());
    NonNullList<ItemStack> rest = p.m_9236_().m_7465_().m_44015_(RecipeType.f_44107_, grid, p.m_9236_()).map(r -> r.m_7457_(grid)).orElseGet(() -> { NonNullList<ItemStack> l = NonNullList.m_122780_(grid.m_6643_(), ItemStack.f_41583_); for (int i = 0; i < l.size(); i++) l.set(i, grid.m_8020_(i)); return l; });
    for (int i = 0; i < rest.size(); i++) {
      ItemStack in = grid.m_8020_(i), r = rest.get(i);
      if (!in.m_41619_()) { grid.m_7407_(i, 1); in = grid.m_8020_(i); }
      if (!r.m_41619_()) { if (in.m_41619_()) grid.m_6836_(i, r); else if (ItemStack.m_150942_(in, r)) { r.m_41769_(in.m_41613_()); grid.m_6836_(i, r); } else if (!player.m_150109_().m_36054_(r)) player.m_36176_(r, false); }
    }
  }
}
