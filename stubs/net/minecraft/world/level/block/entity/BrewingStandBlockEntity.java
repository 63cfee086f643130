// Stand-in for Minecraft's BrewingStandBlockEntity: five slots (three bottles, ingredient, fuel); no brewing.
package net.minecraft.world.level.block.entity;
import net.minecraft.core.*;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
public class BrewingStandBlockEntity extends BaseContainerBlockEntity {
  private NonNullList<ItemStack> items = NonNullList.m_122780_(5, ItemStack.f_41583_);
  public BrewingStandBlockEntity(BlockPos p, BlockState s) { super(BlockEntityType.f_58927_, p, s); }
  protected Component m_6820_() { return Component.m_237115_("container.brewing"); }
  protected AbstractContainerMenu m_6555_(int id, Inventory inv) { return null; }
  public void m_142466_(CompoundTag t) { super.m_142466_(t); items = NonNullList.m_122780_(5, ItemStack.f_41583_); ContainerHelper.m_18980_(t, items); }
  protected void m_183515_(CompoundTag t) { super.m_183515_(t); ContainerHelper.m_18973_(t, items); }
  public int m_6643_() { return 5; }
  public boolean m_7983_() { return items.stream().allMatch(ItemStack::m_41619_); }
  public ItemStack m_8020_(int i) { return i >= 0 && i < 5 ? items.get(i) : ItemStack.f_41583_; }
  public ItemStack m_7407_(int i, int n) { return ContainerHelper.m_18969_(items, i, n); }
  public ItemStack m_8016_(int i) { return ContainerHelper.m_18966_(items, i); }
  public void m_6836_(int i, ItemStack s) { if (i >= 0 && i < 5) items.set(i, s); m_6596_(); }
  public void m_6211_() { items.clear(); }
}
