// Stand-in for Minecraft's ChestMenu: rows of nine container slots over the player's inventory.
package net.minecraft.world.inventory;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
public class ChestMenu extends AbstractContainerMenu {
  private final Container f_39221_; private final int f_39222_;
  public static ChestMenu m_39237_(int id, Inventory inv) { return new ChestMenu(MenuType.f_39959_, id, inv, 3); }
  public static ChestMenu m_39246_(int id, Inventory inv) { return new ChestMenu(MenuType.f_39962_, id, inv, 6); }
  public static ChestMenu m_39237_(int id, Inventory inv, Container c) { return new ChestMenu(MenuType.f_39959_, id, inv, c, 3); }
  public static ChestMenu m_39246_(int id, Inventory inv, Container c) { return new ChestMenu(MenuType.f_39962_, id, inv, c, 6); }
  private ChestMenu(MenuType<?> t, int id, Inventory inv, int rows) { this(t, id, inv, new SimpleContainer(9 * rows), rows); }
  public ChestMenu(MenuType<?> t, int id, Inventory inv, Container c, int rows) {
    super(t, id); m_38869_(c, rows * 9); f_39221_ = c; f_39222_ = rows; c.m_5856_(inv.f_35978_);
    for (int r = 0; r < rows; r++) for (int k = 0; k < 9; k++) m_38897_(new Slot(c, k + r * 9, 8 + k * 18, 18 + r * 18));
    int y = (rows - 4) * 18;
    for (int r = 0; r < 3; r++) for (int k = 0; k < 9; k++) m_38897_(new Slot(inv, k + r * 9 + 9, 8 + k * 18, 103 + r * 18 + y));
    for (int k = 0; k < 9; k++) m_38897_(new Slot(inv, k, 8 + k * 18, 161 + y));
  }
  public boolean m_6875_(Player p) { return f_39221_.m_6542_(p); }
  public ItemStack m_7648_(Player p, int i) {
    Slot slot = f_38839_.get(i); if (!slot.m_6657_()) return ItemStack.f_41583_;
    ItemStack s = slot.m_7993_(), copy = s.m_41777_(); int n = f_39222_ * 9;
    if (i < n ? !m_38903_(s, n, f_38839_.size(), true) : !m_38903_(s, 0, n, false)) return ItemStack.f_41583_;
    if (s.m_41619_()) slot.m_5852_(ItemStack.f_41583_); else slot.m_6654_();
    return copy;
  }
  public void m_6877_(Player p) { super.m_6877_(p); f_39221_.m_5785_(p); }
  public Container m_39261_() { return f_39221_; }
  public int m_39265_() { return f_39222_; }
}
