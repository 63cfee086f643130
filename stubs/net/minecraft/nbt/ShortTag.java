// Stand-in for Minecraft's ShortTag: one short NBT value.
package net.minecraft.nbt;
import java.io.*;
public class ShortTag extends NumericTag {
  private final short v;
  ShortTag(short v) { this.v = v; }
  /**
   * Always allocates a new tag, whereas the game hands out cached instances for values from -128
   * to 1024.
   */
  public static ShortTag m_129258_(short v) { return new ShortTag(v); }
  public void m_6434_(DataOutput o) throws IOException { o.writeShort(v); }
  public byte m_7060_() { return 2; }
  public Tag m_6426_() { return this; }
  public Number m_8103_() { return v; }
  public String m_7916_() { return v + "s"; }
}
