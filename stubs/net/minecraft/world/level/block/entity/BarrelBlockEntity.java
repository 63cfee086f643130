// Stand-in for Minecraft's BarrelBlockEntity: 27 slots; the barrel shows OPEN while someone looks in.
package net.minecraft.world.level.block.entity;
import net.minecraft.core.*;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.*;
import net.minecraft.world.inventory.*;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.state.BlockState;
public class BarrelBlockEntity extends RandomizableContainerBlockEntity {
  private NonNullList<ItemStack> items = NonNullList.m_122780_(27, ItemStack.f_41583_); private int openCount;
  public BarrelBlockEntity(BlockPos p, BlockState s) { super(BlockEntityType.f_58905_, p, s); }
  public int m_6643_() { return 27; }
  protected Component m_6820_() { return Component.m_237115_("container.barrel"); }
  protected NonNullList<ItemStack> m_7086_() { return items; }
  protected void m_6520_(NonNullList<ItemStack> l) { items = l; }
  protected AbstractContainerMenu m_6555_(int id, Inventory inv) { return ChestMenu.m_39237_(id, inv, this); }
  public void m_5856_(Player p) { if (!f_58859_ && !p.m_5833_()) open(++openCount); }
  public void m_5785_(Player p) { if (!f_58859_ && !p.m_5833_()) open(openCount = Math.max(0, openCount - 1)); }
  /**
   * Only OPEN flips here, while the real barrel also plays open and close sounds and rechecks
   * viewers on a schedule.
   */
  private void open(int n) { BlockState s = m_58900_(); if (f_58857_ != null && s.m_61138_(BarrelBlock.f_49043_)) f_58857_.m_7731_(f_58858_, s.m_61124_(BarrelBlock.f_49043_, n > 0), 3); }
}
