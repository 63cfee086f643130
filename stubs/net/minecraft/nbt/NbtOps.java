// Stand-in for Minecraft's NbtOps: DynamicOps over NBT tags.
package net.minecraft.nbt;
import com.mojang.serialization.*;
import java.util.*;
import java.util.stream.Stream;
public class NbtOps implements DynamicOps<Tag> {
  public static final NbtOps f_128958_ = new NbtOps();
  public Tag empty() { return EndTag.f_128534_; }
  /**
   * Keeps the boxed type here, so an Integer becomes an IntTag; the game's NbtOps turns every
   * number into a DoubleTag.
   */
  public Tag createNumeric(Number n) { return n instanceof Double d ? DoubleTag.m_128500_(d) : n instanceof Float f ? FloatTag.m_128566_(f) : n instanceof Long l ? LongTag.m_128882_(l) : n instanceof Short s ? ShortTag.m_129258_(s) : n instanceof Byte b ? ByteTag.m_128266_(b) : IntTag.m_128679_(n.intValue()); }
  public Tag createBoolean(boolean b) { return ByteTag.m_128273_(b); }
  public Tag createString(String s) { return StringTag.m_129297_(s); }
  /**
   * Adds every element into one ListTag, so an EndTag or a mix of types throws here; the game
   * skips EndTags and builds a byte, int or long array when the first element is of that type.
   */
  public Tag createList(Stream<Tag> s) { ListTag l = new ListTag(); s.forEach(l::add); return l; }
  public Tag createMap(Map<String, Tag> m) { CompoundTag c = new CompoundTag(); m.forEach(c::m_128365_); return c; }
  public DataResult<Number> getNumberValue(Tag t) { return t instanceof NumericTag n ? DataResult.success(n.m_8103_()) : DataResult.error(() -> "Not a number"); }
  public DataResult<String> getStringValue(Tag t) { return t instanceof StringTag s ? DataResult.success(s.m_7916_()) : DataResult.error(() -> "Not a string"); }
  public DataResult<Stream<Tag>> getStream(Tag t) { return t instanceof ListTag l ? DataResult.success(l.stream()) : DataResult.error(() -> "Not a list: " + t); }
  public DataResult<Tag> get(Tag t, String k) { return t instanceof CompoundTag c && c.m_128441_(k) ? DataResult.success(c.m_128423_(k)) : DataResult.error(() -> "No key " + k + " in " + t); }
}
