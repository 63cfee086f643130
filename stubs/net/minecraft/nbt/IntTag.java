// Stand-in for Minecraft's IntTag: one int NBT value.
package net.minecraft.nbt;
import java.io.*;
public class IntTag extends NumericTag {
  private final int v;
  IntTag(int v) { this.v = v; }
  /**
   * The game returns cached tags for small values. This stub makes a new tag on every call.
   */
  public static IntTag m_128679_(int v) { return new IntTag(v); }
  public void m_6434_(DataOutput o) throws IOException { o.writeInt(v); }
  public byte m_7060_() { return 3; }
  public Tag m_6426_() { return this; }
  public Number m_8103_() { return v; }
  public String m_7916_() { return v + ""; }
}
