// Stand-in for Minecraft's ContainerHelper: splitting stacks out of lists and saving/loading them under "Items".
package net.minecraft.world;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;
public class ContainerHelper {
  public static ItemStack m_18969_(List<ItemStack> l, int i, int n) { return i >= 0 && i < l.size() && !l.get(i).m_41619_() && n > 0 ? l.get(i).m_41620_(n) : ItemStack.f_41583_; }
  public static ItemStack m_18966_(List<ItemStack> l, int i) { return i >= 0 && i < l.size() ? l.set(i, ItemStack.f_41583_) : ItemStack.f_41583_; }
  public static CompoundTag m_18973_(CompoundTag t, NonNullList<ItemStack> l) { return m_18976_(t, l, true); }
  public static CompoundTag m_18976_(CompoundTag t, NonNullList<ItemStack> l, boolean always) {
    ListTag out = new ListTag();
    for (int i = 0; i < l.size(); i++) { ItemStack s = l.get(i); if (!s.m_41619_()) { CompoundTag c = new CompoundTag(); c.m_128344_("Slot", (byte) i); s.m_41739_(c); out.add(c); } }
    if (!out.isEmpty() || always) t.m_128365_("Items", out);
    return t;
  }
  public static void m_18980_(CompoundTag t, NonNullList<ItemStack> l) {
    ListTag in = t.m_128437_("Items", 10);
    for (int i = 0; i < in.size(); i++) { CompoundTag c = in.m_128728_(i); int k = c.m_128445_("Slot") & 255; if (k < l.size()) l.set(k, ItemStack.m_41712_(c)); }
  }
}
