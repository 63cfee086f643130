// Stand-in for Minecraft's FloatTag: one float NBT value.
package net.minecraft.nbt;
import java.io.*;
public class FloatTag extends NumericTag {
  private final float v;
  FloatTag(float v) { this.v = v; }
  /**
   * The game returns the shared zero tag for 0. This stub always makes a new tag.
   */
  public static FloatTag m_128566_(float v) { return new FloatTag(v); }
  public static final FloatTag f_131379_ = new FloatTag(0f);
  public void m_6434_(DataOutput o) throws IOException { o.writeFloat(v); }
  public byte m_7060_() { return 5; }
  public Tag m_6426_() { return this; }
  public Number m_8103_() { return v; }
  public String m_7916_() { return v + "f"; }
}
