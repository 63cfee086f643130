// Stand-in for Minecraft's NbtUtils: NBT forms of positions, UUIDs and block states; partial tag comparison.
package net.minecraft.nbt;
import net.minecraft.core.*;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.*;
import net.minecraft.world.level.block.*;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import java.util.*;
public final class NbtUtils {
  public static IntArrayTag m_129226_(UUID u) { return new IntArrayTag(UUIDUtil.m_235881_(u)); }
  public static UUID m_129233_(Tag t) {
    if (!(t instanceof IntArrayTag a) || a.size() != 4) throw new IllegalArgumentException("Expected UUID-Tag to be of type IntArrayTag with length 4, but found " + t);
    return UUIDUtil.m_235885_(a.m_128648_());
  }
  public static CompoundTag m_129224_(BlockPos p) { CompoundTag t = new CompoundTag(); t.m_128405_("X", p.m_123341_()); t.m_128405_("Y", p.m_123342_()); t.m_128405_("Z", p.m_123343_()); return t; }
  public static BlockPos m_129239_(CompoundTag t) { return new BlockPos(t.m_128451_("X"), t.m_128451_("Y"), t.m_128451_("Z")); }
  public static int m_264487_(CompoundTag t, int def) { return t.m_128425_("DataVersion", 99) ? t.m_128451_("DataVersion") : def; }
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static CompoundTag m_129202_(BlockState s) {
    CompoundTag t = new CompoundTag();
    t.m_128359_("Name", net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7981_(s.m_60734_()).toString());
    Map<Property<?>, Comparable<?>> vals = s.m_61148_();
    if (!vals.isEmpty()) { CompoundTag p = new CompoundTag(); vals.forEach((k, v) -> p.m_128359_(k.m_61708_(), ((Property)k).m_6940_(v))); t.m_128365_("Properties", p); }
    return t;
  }
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static BlockState m_247651_(HolderGetter<Block> blocks, CompoundTag t) {
    if (!t.m_128425_("Name", 8)) return Blocks.f_50016_.m_49966_();
    // A malformed name is parsed leniently to null and gives air here, where the game builds the
    // ResourceLocation directly and throws.
    ResourceLocation id = ResourceLocation.m_135820_(t.m_128461_("Name"));
    Optional<? extends Holder<Block>> h = id == null ? Optional.empty() : blocks.m_254902_(ResourceKey.m_135785_(Registries.f_256747_, id));
    if (h.isEmpty()) return Blocks.f_50016_.m_49966_();
    Block b = h.get().m_203334_(); BlockState s = b.m_49966_();
    if (t.m_128425_("Properties", 10)) {
      CompoundTag p = t.m_128469_("Properties");
      for (String k : p.m_128431_()) {
        Property prop = b.m_49965_().m_61081_(k);
        if (prop != null) { Optional v = prop.m_6215_(p.m_128461_(k)); if (v.isPresent()) s = (BlockState)s.m_61124_(prop, (Comparable)v.get()); }
      }
    }
    return s;
  }
  public static boolean m_129235_(Tag want, Tag have, boolean partialLists) {
    if (want == have || want == null) return true;
    if (have == null) return false;
    if (want instanceof CompoundTag w) {
      if (!(have instanceof CompoundTag h)) return false;
      for (String k : w.m_128431_()) if (!m_129235_(w.m_128423_(k), h.m_128423_(k), partialLists)) return false;
      return true;
    }
    if (want instanceof ListTag w && partialLists) {
      if (!(have instanceof ListTag h)) return false;
      if (w.isEmpty()) return h.isEmpty();
      for (Tag a : w) { boolean found = false; for (Tag b : h) if (m_129235_(a, b, true)) { found = true; break; } if (!found) return false; }
      return true;
    }
    return want.equals(have);
  }
}
