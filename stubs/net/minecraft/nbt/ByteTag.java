// Stand-in for Minecraft's ByteTag: one byte NBT value.
package net.minecraft.nbt;
import java.io.*;
public class ByteTag extends NumericTag {
  private final byte v;
  ByteTag(byte v) { this.v = v; }
  /**
   * The game hands out a cached tag for each byte value. This stub makes a new tag on every call.
   */
  public static ByteTag m_128266_(byte v) { return new ByteTag(v); }
  public static final ByteTag f_128259_ = new ByteTag((byte)0), f_128260_ = new ByteTag((byte)1);
  public static ByteTag m_128273_(boolean b) { return b ? f_128260_ : f_128259_; }
  public void m_6434_(DataOutput o) throws IOException { o.writeByte(v); }
  public byte m_7060_() { return 1; }
  public Tag m_6426_() { return this; }
  public Number m_8103_() { return v; }
  public String m_7916_() { return v + "b"; }
}
