// Stand-in for Minecraft's SlotAccess: a readable, writable item slot.
package net.minecraft.world.entity;
import java.util.function.Predicate; import net.minecraft.world.Container; import net.minecraft.world.item.ItemStack;
public interface SlotAccess {
  SlotAccess f_147290_ = new SlotAccess() { public ItemStack m_142196_() { return ItemStack.f_41583_; } public boolean m_142104_(ItemStack s) { return false; } };
  ItemStack m_142196_(); boolean m_142104_(ItemStack s);
  static SlotAccess m_147292_(Container c, int slot, Predicate<ItemStack> ok) { return new SlotAccess() { public ItemStack m_142196_() { return c.m_8020_(slot); } public boolean m_142104_(ItemStack s) { if (!ok.test(s)) return false; c.m_6836_(slot, s); return true; } }; }
  static SlotAccess m_147295_(Container c, int slot) { return m_147292_(c, slot, s -> true); }
  static SlotAccess m_147299_(LivingEntity e, EquipmentSlot slot, Predicate<ItemStack> ok) { return new SlotAccess() { public ItemStack m_142196_() { return e.m_6844_(slot); } public boolean m_142104_(ItemStack s) { if (!ok.test(s)) return false; e.m_8061_(slot, s); return true; } }; }
}
