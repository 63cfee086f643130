// Stand-in for Minecraft's LongTag: one long NBT value.
package net.minecraft.nbt;
import java.io.*;
public class LongTag extends NumericTag {
  private final long v;
  LongTag(long v) { this.v = v; }
  /**
   * Always allocates a new tag, whereas the game hands out cached instances for values from -128
   * to 1024.
   */
  public static LongTag m_128882_(long v) { return new LongTag(v); }
  public void m_6434_(DataOutput o) throws IOException { o.writeLong(v); }
  public byte m_7060_() { return 4; }
  public Tag m_6426_() { return this; }
  public Number m_8103_() { return v; }
  public String m_7916_() { return v + "L"; }
}
