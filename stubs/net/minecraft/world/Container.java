// Stand-in for Minecraft's Container: a fixed number of item slots.
package net.minecraft.world;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
public interface Container {
  int m_6643_();
  boolean m_7983_();
  ItemStack m_8020_(int i);
  ItemStack m_7407_(int i, int n);
  ItemStack m_8016_(int i);
  void m_6836_(int i, ItemStack s);
  default int m_6893_() { return 64; }
  void m_6596_();
  boolean m_6542_(Player p);
  default void m_5856_(Player p) {}
  default void m_5785_(Player p) {}
  default boolean m_7013_(int i, ItemStack s) { return true; }
  default boolean m_271862_(Container target, int i, ItemStack s) { return true; }
  void m_6211_();
  default int m_18947_(Item item) { int n = 0; for (int i = 0; i < m_6643_(); i++) { ItemStack s = m_8020_(i); if (s.m_41720_().equals(item)) n += s.m_41613_(); } return n; }
  default boolean m_18949_(Set<Item> items) { return m_216874_(s -> !s.m_41619_() && items.contains(s.m_41720_())); }
  default boolean m_216874_(Predicate<ItemStack> p) { for (int i = 0; i < m_6643_(); i++) if (p.test(m_8020_(i))) return true; return false; }
  static boolean m_271806_(BlockEntity be, Player p) { return m_272074_(be, p, 8); }
  static boolean m_272074_(BlockEntity be, Player p, int range) {
    net.minecraft.world.level.Level l = be.m_58904_(); net.minecraft.core.BlockPos pos = be.m_58899_();
    return l != null && l.m_7702_(pos) == be && p.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= range * range;
  }
}
