// Stand-in for Minecraft's BrewingStandMenu: three bottle slots, the ingredient and the blaze-powder fuel over the player's inventory, with the stand's brew time and fuel.
package net.minecraft.world.inventory;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity;
import net.minecraftforge.common.brewing.BrewingRecipeRegistry;
public class BrewingStandMenu extends AbstractContainerMenu {
  private final Container stand;
  public BrewingStandMenu(int id, Inventory inv, Container c, ContainerData d) {
    // Passes a null menu type, whereas Minecraft passes the brewing stand type.
    super(null, id); m_38869_(c, 5); m_38886_(d, 2); stand = c;
    for (int i = 0; i < 3; i++) m_38897_(new Slot(c, i, 56 + 23 * i, i == 1 ? 58 : 51) { public boolean m_5857_(ItemStack s) { return BrewingRecipeRegistry.isValidInput(s); } public int m_6641_() { return 1; } });
    m_38897_(new Slot(c, 3, 79, 17) { public boolean m_5857_(ItemStack s) { return BrewingRecipeRegistry.isValidIngredient(s); } });
    m_38897_(new Slot(c, 4, 17, 17) { public boolean m_5857_(ItemStack s) { return BrewingStandBlockEntity.fuel(s); } });
    m_38884_(d);
    for (int r = 0; r < 3; r++) for (int k = 0; k < 9; k++) m_38897_(new Slot(inv, k + r * 9 + 9, 8 + k * 18, 84 + r * 18));
    for (int k = 0; k < 9; k++) m_38897_(new Slot(inv, k, 8 + k * 18, 142));
  }
  public boolean m_6875_(Player p) { return stand.m_6542_(p); }
  public ItemStack m_7648_(Player p, int i) {
    Slot slot = f_38839_.get(i); if (!slot.m_6657_()) return ItemStack.f_41583_;
    ItemStack s = slot.m_7993_(), copy = s.m_41777_();
    // Inventory stacks that fit no stand slot stay put, whereas Minecraft moves them between main
    // inventory and hotbar.
    if (i < 5 ? !m_38903_(s, 5, 41, true) : !(m_38903_(s, 4, 5, false) || m_38903_(s, 3, 4, false) || m_38903_(s, 0, 3, false))) return ItemStack.f_41583_;
    if (s.m_41619_()) slot.m_5852_(ItemStack.f_41583_); else slot.m_6654_();
    return copy;
  }
}
