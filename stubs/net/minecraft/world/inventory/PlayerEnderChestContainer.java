// Stand-in for Minecraft's PlayerEnderChestContainer: a player's 27 ender chest slots, saved as a list with slot numbers.
package net.minecraft.world.inventory;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
public class PlayerEnderChestContainer extends SimpleContainer {
  public PlayerEnderChestContainer() { super(27); }
  public void m_7797_(ListTag l) { for (int i = 0; i < m_6643_(); i++) m_6836_(i, ItemStack.f_41583_); for (int i = 0; i < l.size(); i++) { CompoundTag c = l.m_128728_(i); int k = c.m_128445_("Slot") & 255; if (k < m_6643_()) m_6836_(k, ItemStack.m_41712_(c)); } }
  public ListTag m_7927_() { ListTag l = new ListTag(); for (int i = 0; i < m_6643_(); i++) { ItemStack s = m_8020_(i); if (!s.m_41619_()) { CompoundTag c = new CompoundTag(); c.m_128344_("Slot", (byte) i); s.m_41739_(c); l.add(c); } } return l; }
}
