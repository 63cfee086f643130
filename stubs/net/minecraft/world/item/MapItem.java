// Stand-in for Minecraft's MapItem: a filled map keeps its id in the tag; its data lives in the level's map storage.
package net.minecraft.world.item;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
public class MapItem extends ComplexItem {
  public MapItem(Properties p) { super(p); }
  public static ItemStack m_42886_(Level level, int x, int z, byte scale, boolean tracking, boolean unlimited) {
    ItemStack s = new ItemStack(Items.f_42573_);
    int id = level.m_7354_();
    level.m_142325_(m_42848_(id), MapItemSavedData.m_164780_(x, z, scale, tracking, unlimited, level.m_46472_()));
    s.m_41784_().m_128405_("map", id);
    return s;
  }
  public static Integer m_151131_(ItemStack s) { CompoundTag t = s.m_41783_(); return t != null && t.m_128425_("map", 99) ? t.m_128451_("map") : null; }
  public static MapItemSavedData m_151128_(Integer id, Level level) { return id == null ? null : level.m_7489_(m_42848_(id)); }
  public static MapItemSavedData m_42853_(ItemStack s, Level level) { return m_151128_(m_151131_(s), level); }
  public static String m_42848_(int id) { return "map_" + id; }
}
