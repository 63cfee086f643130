// Stand-in for Minecraft's SmithingMenu: template, base and addition give the matching smithing recipe's result.
package net.minecraft.world.inventory;
import java.util.List;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SmithingRecipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
public class SmithingMenu extends ItemCombinerMenu {
  private final Level f_40241_; private SmithingRecipe f_40242_;
  public SmithingMenu(int id, Inventory inv) { this(id, inv, ContainerLevelAccess.f_39287_); }
  public SmithingMenu(int id, Inventory inv, ContainerLevelAccess access) { super(MenuType.f_39977_, id, inv, access, 3); f_40241_ = inv.f_35978_.m_9236_(); }
  protected boolean m_8039_(BlockState s) { return s.m_60713_(Blocks.f_50625_); }
  protected boolean m_6560_(Player p, boolean has) { return f_40242_ != null && f_40242_.m_5818_(f_39769_, f_40241_); }
  /**
   * Unlike Minecraft, taking the result here neither awards the used recipe to the player nor
   * plays the smithing level event at the block.
   */
  protected void m_142365_(Player p, ItemStack s) {
    s.m_41678_(p.m_9236_(), p, s.m_41613_());
    for (int i = 0; i < 3; i++) { ItemStack in = f_39769_.m_8020_(i); if (!in.m_41619_()) { in.m_41774_(1); f_39769_.m_6836_(i, in); } }
  }
  public void m_6640_() {
    List<SmithingRecipe> l = f_40241_.m_7465_().m_44056_(RecipeType.f_44113_, f_39769_, f_40241_);
    if (l.isEmpty()) { f_40242_ = null; f_39768_.m_6836_(0, ItemStack.f_41583_); return; }
    // Minecraft only shows the result if its item is enabled by the level's feature flags; this
    // stub sets it without that check.
    f_40242_ = l.get(0); f_39768_.m_6029_(f_40242_); f_39768_.m_6836_(0, f_40242_.m_5874_(f_39769_, f_40241_.m_9598_()));
  }
  protected boolean mayPlaceInput(int slot, ItemStack s) { return f_40241_.m_7465_().m_44013_(RecipeType.f_44113_).stream().anyMatch(r -> slot == 0 ? r.m_266166_(s) : slot == 1 ? r.m_266343_(s) : r.m_266253_(s)); }
  public boolean m_5861_(ItemStack s) { for (int i = 0; i < 3; i++) if (mayPlaceInput(i, s)) return true; return false; }
}
