// Stand-in for Minecraft's Containers: dropping a container's contents as item entities.
package net.minecraft.world;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
public class Containers {
  public static void m_19002_(Level level, BlockPos pos, Container c) { drop(level, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), c); }
  public static void m_18998_(Level level, Entity e, Container c) { drop(level, e.m_20185_(), e.m_20186_(), e.m_20189_(), c); }
  private static void drop(Level level, double x, double y, double z, Container c) { for (int i = 0; i < c.m_6643_(); i++) m_18992_(level, x, y, z, c.m_8020_(i)); }
  public static void m_19010_(Level level, BlockPos pos, NonNullList<ItemStack> l) { l.forEach(s -> m_18992_(level, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), s)); }
  public static void m_18992_(Level level, double x, double y, double z, ItemStack s) {
    double w = 0.25, off = 0.5 - w / 2;
    while (!s.m_41619_()) {
      // Coordinates are re-rolled for every entity with a spread of 0.25; Minecraft rolls them
      // once per call with a spread of 0.75.
      ItemEntity e = new ItemEntity(level, Math.floor(x) + level.f_46441_.m_188500_() * w + off, Math.floor(y) + level.f_46441_.m_188500_() * w, Math.floor(z) + level.f_46441_.m_188500_() * w + off, s.m_41620_(level.f_46441_.m_188503_(21) + 10));
      e.m_20334_(level.f_46441_.m_216328_(0.0, 0.11485), level.f_46441_.m_216328_(0.2, 0.11485), level.f_46441_.m_216328_(0.0, 0.11485));
      level.m_7967_(e);
    }
  }
}
