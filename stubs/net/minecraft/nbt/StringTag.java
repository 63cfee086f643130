// Stand-in for Minecraft's StringTag: one string NBT value.
package net.minecraft.nbt;
import java.io.*;
public class StringTag implements Tag {
  private final String v;
  StringTag(String v) { this.v = java.util.Objects.requireNonNull(v); }
  public static StringTag m_129297_(String v) { return new StringTag(v); }
  public void m_6434_(DataOutput o) throws IOException { o.writeUTF(v); }
  public byte m_7060_() { return 8; }
  public Tag m_6426_() { return this; }
  public String m_7916_() { return v; }
  /**
   * Always quotes with double quotes here; the game switches to single quotes when the first quote
   * mark in the text is a double one.
   */
  public static String m_129303_(String s) { return Tag.quote(s); }
  public String toString() { return Tag.quote(v); }
  public boolean equals(Object o) { return o instanceof StringTag s && s.v.equals(v); }
  public int hashCode() { return v.hashCode(); }
}
