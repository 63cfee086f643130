// Stand-in for Minecraft's CompoundTag: named NBT values with typed getters answering defaults when absent.
package net.minecraft.nbt;
import java.io.*;
import java.util.*;
public class CompoundTag implements Tag {
  private final Map<String, Tag> tags;
  /**
   * Entries keep insertion order here, so written and printed forms follow the order of the puts.
   * The game backs a compound with a plain hash map.
   */
  public CompoundTag() { this(new LinkedHashMap<>()); }
  protected CompoundTag(Map<String, Tag> m) { tags = m; }
  public Set<String> m_128431_() { return tags.keySet(); }
  public int m_128440_() { return tags.size(); }
  public boolean m_128456_() { return tags.isEmpty(); }
  public Tag m_128365_(String k, Tag t) { if (t == null) throw new IllegalArgumentException("Invalid null NBT value with key " + k); return tags.put(k, t); }
  public void m_128344_(String k, byte v) { tags.put(k, ByteTag.m_128266_(v)); }
  public void m_128376_(String k, short v) { tags.put(k, ShortTag.m_129258_(v)); }
  public void m_128405_(String k, int v) { tags.put(k, IntTag.m_128679_(v)); }
  public void m_128356_(String k, long v) { tags.put(k, LongTag.m_128882_(v)); }
  public void m_128350_(String k, float v) { tags.put(k, FloatTag.m_128566_(v)); }
  public void m_128347_(String k, double v) { tags.put(k, DoubleTag.m_128500_(v)); }
  public void m_128359_(String k, String v) { tags.put(k, StringTag.m_129297_(v)); }
  public void m_128379_(String k, boolean v) { tags.put(k, ByteTag.m_128273_(v)); }
  public void m_128382_(String k, byte[] v) { tags.put(k, new ByteArrayTag(v)); }
  public void m_128385_(String k, int[] v) { tags.put(k, new IntArrayTag(v)); }
  public void m_128408_(String k, List<Integer> v) { tags.put(k, new IntArrayTag(v)); }
  public void m_128388_(String k, long[] v) { tags.put(k, new LongArrayTag(v)); }
  public void m_128362_(String k, UUID v) { tags.put(k, NbtUtils.m_129226_(v)); }
  public Tag m_128423_(String k) { return tags.get(k); }
  public byte m_128435_(String k) { Tag t = tags.get(k); return t == null ? 0 : t.m_7060_(); }
  public boolean m_128441_(String k) { return tags.containsKey(k); }
  public boolean m_128425_(String k, int type) { int t = m_128435_(k); return t == type || type == 99 && t >= 1 && t <= 6; }
  public boolean m_128403_(String k) { return tags.get(k) instanceof IntArrayTag a && a.size() == 4; }
  private NumericTag num(String k) { return tags.get(k) instanceof NumericTag n ? n : null; }
  public byte m_128445_(String k) { NumericTag n = num(k); return n == null ? 0 : n.m_7063_(); }
  public short m_128448_(String k) { NumericTag n = num(k); return n == null ? 0 : n.m_7053_(); }
  public int m_128451_(String k) { NumericTag n = num(k); return n == null ? 0 : n.m_7046_(); }
  public long m_128454_(String k) { NumericTag n = num(k); return n == null ? 0 : n.m_7047_(); }
  public float m_128457_(String k) { NumericTag n = num(k); return n == null ? 0 : n.m_7057_(); }
  public double m_128459_(String k) { NumericTag n = num(k); return n == null ? 0 : n.m_7061_(); }
  public boolean m_128471_(String k) { return m_128445_(k) != 0; }
  public String m_128461_(String k) { return tags.get(k) instanceof StringTag s ? s.m_7916_() : ""; }
  public byte[] m_128463_(String k) { return tags.get(k) instanceof ByteArrayTag a ? a.m_128227_() : new byte[0]; }
  public int[] m_128465_(String k) { return tags.get(k) instanceof IntArrayTag a ? a.m_128648_() : new int[0]; }
  public long[] m_128467_(String k) { return tags.get(k) instanceof LongArrayTag a ? a.m_128851_() : new long[0]; }
  public UUID m_128342_(String k) { return NbtUtils.m_129233_(tags.get(k)); }
  public CompoundTag m_128469_(String k) { return tags.get(k) instanceof CompoundTag c ? c : new CompoundTag(); }
  public ListTag m_128437_(String k, int type) { return tags.get(k) instanceof ListTag l && (l.isEmpty() || l.m_7264_() == type) ? l : new ListTag(); }
  public void m_128473_(String k) { tags.remove(k); }
  public CompoundTag m_128391_(CompoundTag o) {
    for (Map.Entry<String, Tag> e : o.tags.entrySet()) {
      if (e.getValue() instanceof CompoundTag c && tags.get(e.getKey()) instanceof CompoundTag mine) mine.m_128391_(c);
      else tags.put(e.getKey(), e.getValue().m_6426_());
    }
    return this;
  }
  public void m_6434_(DataOutput o) throws IOException {
    for (Map.Entry<String, Tag> e : tags.entrySet()) { o.writeByte(e.getValue().m_7060_()); o.writeUTF(e.getKey()); e.getValue().m_6434_(o); }
    o.writeByte(0);
  }
  public byte m_7060_() { return 10; }
  public CompoundTag m_6426_() { Map<String, Tag> m = new LinkedHashMap<>(); tags.forEach((k, v) -> m.put(k, v.m_6426_())); return new CompoundTag(m); }
  public String m_7916_() {
    StringJoiner j = new StringJoiner(",", "{", "}");
    // The game's printed form sorts keys alphabetically. This stub prints them in insertion order,
    // so a compound with b put before a prints as {b:1,a:2}.
    for (Map.Entry<String, Tag> e : tags.entrySet()) { String k = e.getKey(); j.add((k.matches("[A-Za-z0-9._+-]+") ? k : Tag.quote(k)) + ":" + e.getValue()); }
    return j.toString();
  }
  public String toString() { return m_7916_(); }
  public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }
  public int hashCode() { return tags.hashCode(); }
}
