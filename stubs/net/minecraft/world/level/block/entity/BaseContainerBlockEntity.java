// Stand-in for Minecraft's BaseContainerBlockEntity: a block entity holding item slots, with an optional custom name.
package net.minecraft.world.level.block.entity;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.*;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.state.BlockState;
public abstract class BaseContainerBlockEntity extends BlockEntity implements Container, MenuProvider {
  @Nullable private Component name;
  protected BaseContainerBlockEntity(BlockEntityType<?> t, BlockPos p, BlockState s) { super(t, p, s); }
  public void m_142466_(CompoundTag t) { super.m_142466_(t); if (t.m_128425_("CustomName", 8)) name = Component.Serializer.m_130701_(t.m_128461_("CustomName")); }
  protected void m_183515_(CompoundTag t) { super.m_183515_(t); if (name != null) t.m_128359_("CustomName", Component.Serializer.m_130703_(name)); }
  public void m_58638_(@Nullable Component c) { name = c; }
  public Component m_7755_() { return name != null ? name : m_6820_(); }
  public Component m_5446_() { return m_7755_(); }
  @Nullable public Component m_7770_() { return name; }
  public boolean m_8077_() { return name != null; }
  protected abstract Component m_6820_();
  /**
   * Opens the menu without checking a lock, unlike vanilla, which returns null when the
   * container's lock key doesn't match what the player holds.
   */
  @Nullable public AbstractContainerMenu m_7208_(int id, Inventory inv, Player p) { return m_6555_(id, inv); }
  @Nullable protected abstract AbstractContainerMenu m_6555_(int id, Inventory inv);
  public boolean m_6542_(Player p) { return f_58857_ != null && f_58857_.m_7702_(f_58858_) == this && p.m_20275_(f_58858_.m_123341_() + 0.5, f_58858_.m_123342_() + 0.5, f_58858_.m_123343_() + 0.5) <= 64; }
}
