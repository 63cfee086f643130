// Stand-in for Minecraft's IntArrayTag: an NBT array of int.
package net.minecraft.nbt;
import java.io.*;
import java.util.Arrays;
/**
 * Only a Tag here; Minecraft's is a CollectionTag of IntTag.
 */
public class IntArrayTag implements Tag {
  private int[] v;
  public IntArrayTag(int[] v) { this.v = v; }
  public IntArrayTag(java.util.List<? extends Number> l) { this(new int[l.size()]); for (int i = 0; i < v.length; i++) v[i] = l.get(i).intValue(); }
  public int[] m_128648_() { return v; }
  public int size() { return v.length; }
  public void m_6434_(DataOutput o) throws IOException { o.writeInt(v.length); for (int x : v) o.writeInt(x); }
  public byte m_7060_() { return 11; }
  public Tag m_6426_() { return new IntArrayTag(v.clone()); }
  public String m_7916_() { StringBuilder b = new StringBuilder("[I;"); for (int i = 0; i < v.length; i++) b.append(i > 0 ? "," : "").append(v[i]).append(""); return b.append(']').toString(); }
  public String toString() { return m_7916_(); }
  public boolean equals(Object o) { return o instanceof IntArrayTag t && Arrays.equals(t.v, v); }
  public int hashCode() { return Arrays.hashCode(v); }
}
