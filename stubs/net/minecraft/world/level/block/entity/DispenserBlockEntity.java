// Stand-in for Minecraft's DispenserBlockEntity: nine slots.
package net.minecraft.world.level.block.entity;
import net.minecraft.core.*;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
public class DispenserBlockEntity extends RandomizableContainerBlockEntity {
  private NonNullList<ItemStack> items = NonNullList.m_122780_(9, ItemStack.f_41583_);
  public DispenserBlockEntity(BlockPos p, BlockState s) { super(BlockEntityType.f_58922_, p, s); }
  public int m_6643_() { return 9; }
  public int m_222761_(RandomSource r) { m_59640_(null); int pick = -1, n = 1; for (int i = 0; i < items.size(); i++) if (!items.get(i).m_41619_() && r.m_188503_(n++) == 0) pick = i; return pick; }
  protected Component m_6820_() { return Component.m_237115_("container.dispenser"); }
  protected NonNullList<ItemStack> m_7086_() { return items; }
  protected void m_6520_(NonNullList<ItemStack> l) { items = l; }
  /**
   * Returns no menu, unlike vanilla, which opens a dispenser menu.
   */
  protected AbstractContainerMenu m_6555_(int id, Inventory inv) { return null; }
}
