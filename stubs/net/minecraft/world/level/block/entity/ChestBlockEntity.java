// Stand-in for Minecraft's ChestBlockEntity: 27 slots and a count of players looking in (sent as block event 1).
package net.minecraft.world.level.block.entity;
import net.minecraft.core.*;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.*;
import net.minecraft.world.inventory.*;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
public class ChestBlockEntity extends RandomizableContainerBlockEntity {
  private NonNullList<ItemStack> f_59073_ = NonNullList.m_122780_(27, ItemStack.f_41583_); private int openCount;
  protected ChestBlockEntity(BlockEntityType<?> t, BlockPos p, BlockState s) { super(t, p, s); }
  public ChestBlockEntity(BlockPos p, BlockState s) { this(BlockEntityType.f_58918_, p, s); }
  public int m_6643_() { return 27; }
  protected Component m_6820_() { return Component.m_237115_("container.chest"); }
  protected NonNullList<ItemStack> m_7086_() { return f_59073_; }
  protected void m_6520_(NonNullList<ItemStack> l) { f_59073_ = l; }
  protected AbstractContainerMenu m_6555_(int id, Inventory inv) { return ChestMenu.m_39237_(id, inv, this); }
  public boolean m_7531_(int id, int n) { if (id == 1) { openCount = n; return true; } return super.m_7531_(id, n); }
  public void m_5856_(Player p) { if (!f_58859_ && !p.m_5833_()) change(1); }
  public void m_5785_(Player p) { if (!f_58859_ && !p.m_5833_()) change(-1); }
  /**
   * Only adjusts the count and sends block event 1, unlike vanilla, whose openers counter also
   * plays open and close sounds.
   */
  private void change(int d) { openCount = Math.max(0, openCount + d); if (f_58857_ != null) f_58857_.m_7696_(f_58858_, m_58900_().m_60734_(), 1, openCount); }
  public static int m_59086_(BlockGetter l, BlockPos p) { return l.m_8055_(p).m_155947_() && l.m_7702_(p) instanceof ChestBlockEntity c ? c.openCount : 0; }
}
