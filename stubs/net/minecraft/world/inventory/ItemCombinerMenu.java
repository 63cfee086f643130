// Stand-in for Minecraft's ItemCombinerMenu: input slots, a result slot and the player's inventory; the result is recomputed when inputs change.
package net.minecraft.world.inventory;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
public abstract class ItemCombinerMenu extends AbstractContainerMenu {
  protected final ContainerLevelAccess f_39770_; protected final Player f_39771_; protected final Container f_39769_; protected final ResultContainer f_39768_ = new ResultContainer(); protected final int inputs;
  public ItemCombinerMenu(MenuType<?> type, int id, Inventory inv, ContainerLevelAccess access, int inputs) {
    super(type, id); f_39770_ = access; f_39771_ = inv.f_35978_; this.inputs = inputs;
    f_39769_ = new SimpleContainer(inputs) { public void m_6596_() { super.m_6596_(); ItemCombinerMenu.this.m_6199_(this); } };
    for (int i = 0; i < inputs; i++) m_38897_(new Slot(f_39769_, i, 27 + i * 49, 47) { public boolean m_5857_(ItemStack s) { return ItemCombinerMenu.this.mayPlaceInput(m_150661_(), s); } });
    m_38897_(new Slot(f_39768_, 0, 134, 47) {
      public boolean m_5857_(ItemStack s) { return false; }
      public boolean m_8010_(Player p) { return ItemCombinerMenu.this.m_6560_(p, m_6657_()); }
      public void m_142406_(Player p, ItemStack s) { ItemCombinerMenu.this.m_142365_(p, s); }
    });
    for (int r = 0; r < 3; r++) for (int c = 0; c < 9; c++) m_38897_(new Slot(inv, c + r * 9 + 9, 8 + c * 18, 84 + r * 18));
    for (int c = 0; c < 9; c++) m_38897_(new Slot(inv, c, 8 + c * 18, 142));
  }
  protected boolean mayPlaceInput(int slot, ItemStack s) { return true; }
  protected abstract boolean m_6560_(Player p, boolean hasItem);
  protected abstract void m_142365_(Player p, ItemStack s);
  protected abstract boolean m_8039_(BlockState s);
  public abstract void m_6640_();
  public void m_6199_(Container c) { super.m_6199_(c); if (c == f_39769_) m_6640_(); }
  public void m_6877_(Player p) { super.m_6877_(p); f_39770_.m_39292_((l, pos) -> m_150411_(p, f_39769_)); }
  public boolean m_6875_(Player p) { return f_39770_.m_39299_((l, pos) -> m_8039_(l.m_8055_(pos)) && p.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= 64.0, true); }
  public ItemStack m_7648_(Player p, int i) {
    Slot slot = f_38839_.get(i); if (!slot.m_6657_()) return ItemStack.f_41583_;
    ItemStack s = slot.m_7993_(), copy = s.m_41777_(); int res = inputs, invStart = inputs + 1, invEnd = invStart + 36;
    if (i == res) { if (!m_38903_(s, invStart, invEnd, true)) return ItemStack.f_41583_; slot.m_40234_(s, copy); }
    else if (i < res) { if (!m_38903_(s, invStart, invEnd, false)) return ItemStack.f_41583_; }
    else if (!m_38903_(s, 0, res, false)) return ItemStack.f_41583_;
    if (s.m_41619_()) slot.m_5852_(ItemStack.f_41583_); else slot.m_6654_();
    if (s.m_41613_() == copy.m_41613_()) return ItemStack.f_41583_;
    slot.m_142406_(p, s); return copy;
  }
  public boolean m_5882_(ItemStack s, Slot slot) { return slot.f_40218_ != f_39768_ && super.m_5882_(s, slot); }
}
