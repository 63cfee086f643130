// Stand-in for Minecraft's AbstractFurnaceBlockEntity: input, fuel and result slots; no smelting.
package net.minecraft.world.level.block.entity;
import net.minecraft.core.*;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
public abstract class AbstractFurnaceBlockEntity extends BaseContainerBlockEntity {
  protected NonNullList<ItemStack> f_58310_ = NonNullList.m_122780_(3, ItemStack.f_41583_);
  protected AbstractFurnaceBlockEntity(BlockEntityType<?> t, BlockPos p, BlockState s) { super(t, p, s); }
  protected AbstractContainerMenu m_6555_(int id, Inventory inv) { return null; }
  /**
   * Only the three slots are read, while the real furnace also loads burn time, cook time and used
   * recipes.
   */
  public void m_142466_(CompoundTag t) { super.m_142466_(t); f_58310_ = NonNullList.m_122780_(3, ItemStack.f_41583_); ContainerHelper.m_18980_(t, f_58310_); }
  protected void m_183515_(CompoundTag t) { super.m_183515_(t); ContainerHelper.m_18973_(t, f_58310_); }
  public int m_6643_() { return 3; }
  public boolean m_7983_() { return f_58310_.stream().allMatch(ItemStack::m_41619_); }
  public ItemStack m_8020_(int i) { return i >= 0 && i < 3 ? f_58310_.get(i) : ItemStack.f_41583_; }
  public ItemStack m_7407_(int i, int n) { return ContainerHelper.m_18969_(f_58310_, i, n); }
  public ItemStack m_8016_(int i) { return ContainerHelper.m_18966_(f_58310_, i); }
  /**
   * The stack is stored as given, while the real furnace caps its count and resets cooking when
   * the input changes.
   */
  public void m_6836_(int i, ItemStack s) { if (i >= 0 && i < 3) f_58310_.set(i, s); m_6596_(); }
  public void m_6211_() { f_58310_.clear(); }
}
