// Stand-in for Minecraft's LongArrayTag: an NBT array of long.
package net.minecraft.nbt;
import java.io.*;
import java.util.Arrays;
/**
 * Only a Tag here; Minecraft's is a CollectionTag of LongTag.
 */
public class LongArrayTag implements Tag {
  private long[] v;
  public LongArrayTag(long[] v) { this.v = v; }
  public LongArrayTag(java.util.List<? extends Number> l) { this(new long[l.size()]); for (int i = 0; i < v.length; i++) v[i] = l.get(i).longValue(); }
  public long[] m_128851_() { return v; }
  public int size() { return v.length; }
  public void m_6434_(DataOutput o) throws IOException { o.writeInt(v.length); for (long x : v) o.writeLong(x); }
  public byte m_7060_() { return 12; }
  public Tag m_6426_() { return new LongArrayTag(v.clone()); }
  public String m_7916_() { StringBuilder b = new StringBuilder("[L;"); for (int i = 0; i < v.length; i++) b.append(i > 0 ? "," : "").append(v[i]).append("L"); return b.append(']').toString(); }
  public String toString() { return m_7916_(); }
  public boolean equals(Object o) { return o instanceof LongArrayTag t && Arrays.equals(t.v, v); }
  public int hashCode() { return Arrays.hashCode(v); }
}
