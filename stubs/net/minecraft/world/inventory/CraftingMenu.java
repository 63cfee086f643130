// Stand-in for Minecraft's CraftingMenu: a 3x3 grid whose result is looked up in the recipe manager.
package net.minecraft.world.inventory;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
public class CraftingMenu extends AbstractContainerMenu {
  private final CraftingContainer f_39348_ = new TransientCraftingContainer(this, 3, 3); private final ResultContainer f_39349_ = new ResultContainer(); private final ContainerLevelAccess f_39350_; private final Player f_39351_;
  public CraftingMenu(int id, Inventory inv) { this(id, inv, ContainerLevelAccess.f_39287_); }
  public CraftingMenu(int id, Inventory inv, ContainerLevelAccess access) {
    super(MenuType.f_39968_, id); f_39350_ = access; f_39351_ = inv.f_35978_;
    m_38897_(new ResultSlot(inv.f_35978_, f_39348_, f_39349_, 0, 124, 35));
    for (int r = 0; r < 3; r++) for (int c = 0; c < 3; c++) m_38897_(new Slot(f_39348_, c + r * 3, 30 + c * 18, 17 + r * 18));
    for (int r = 0; r < 3; r++) for (int c = 0; c < 9; c++) m_38897_(new Slot(inv, c + r * 9 + 9, 8 + c * 18, 84 + r * 18));
    for (int c = 0; c < 9; c++) m_38897_(new Slot(inv, c, 8 + c * 18, 142));
  }
  /**
   * Recomputes the result on either side straight from the grid, ignoring the level access, with
   * no recipe-unlock check and no slot packet; Minecraft does this only on the server.
   */
  public void m_6199_(Container c) {
    Level level = f_39351_.m_9236_();
    f_39349_.m_6836_(0, level.m_7465_().m_44015_(RecipeType.f_44107_, f_39348_, level).map(r -> { f_39349_.m_6029_(r); return r.m_5874_(f_39348_, level.m_9598_()); }).orElse(ItemStack.f_41583_));
  }
  public void m_6877_(Player p) { super.m_6877_(p); m_150411_(p, f_39348_); }
  public boolean m_6875_(Player p) { return m_38889_(f_39350_, p, Blocks.f_50091_); }
  public ItemStack m_7648_(Player p, int i) {
    Slot slot = f_38839_.get(i); if (!slot.m_6657_()) return ItemStack.f_41583_;
    ItemStack s = slot.m_7993_(), copy = s.m_41777_();
    if (i == 0) { if (!m_38903_(s, 10, 46, true)) return ItemStack.f_41583_; slot.m_40234_(s, copy); }
    else if (i >= 10 && i < 46) { if (!m_38903_(s, 1, 10, false) && (i < 37 ? !m_38903_(s, 37, 46, false) : !m_38903_(s, 10, 37, false))) return ItemStack.f_41583_; }
    else if (!m_38903_(s, 10, 46, false)) return ItemStack.f_41583_;
    if (s.m_41619_()) slot.m_5852_(ItemStack.f_41583_); else slot.m_6654_();
    if (s.m_41613_() == copy.m_41613_()) return ItemStack.f_41583_;
    slot.m_142406_(p, s);
    return copy;
  }
  public boolean m_5882_(ItemStack s, Slot slot) { return slot.f_40218_ != f_39349_ && super.m_5882_(s, slot); }
}
