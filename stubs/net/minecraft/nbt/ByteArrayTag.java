// Stand-in for Minecraft's ByteArrayTag: an NBT array of byte.
package net.minecraft.nbt;
import java.io.*;
import java.util.Arrays;
/**
 * Only a Tag here; Minecraft's is a CollectionTag of ByteTag.
 */
public class ByteArrayTag implements Tag {
  private byte[] v;
  public ByteArrayTag(byte[] v) { this.v = v; }
  public ByteArrayTag(java.util.List<? extends Number> l) { this(new byte[l.size()]); for (int i = 0; i < v.length; i++) v[i] = l.get(i).byteValue(); }
  public byte[] m_128227_() { return v; }
  public int size() { return v.length; }
  public void m_6434_(DataOutput o) throws IOException { o.writeInt(v.length); for (byte x : v) o.writeByte(x); }
  public byte m_7060_() { return 7; }
  public Tag m_6426_() { return new ByteArrayTag(v.clone()); }
  public String m_7916_() { StringBuilder b = new StringBuilder("[B;"); for (int i = 0; i < v.length; i++) b.append(i > 0 ? "," : "").append(v[i]).append("B"); return b.append(']').toString(); }
  public String toString() { return m_7916_(); }
  public boolean equals(Object o) { return o instanceof ByteArrayTag t && Arrays.equals(t.v, v); }
  public int hashCode() { return Arrays.hashCode(v); }
}
