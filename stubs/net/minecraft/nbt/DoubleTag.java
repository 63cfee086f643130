// Stand-in for Minecraft's DoubleTag: one double NBT value.
package net.minecraft.nbt;
import java.io.*;
public class DoubleTag extends NumericTag {
  private final double v;
  DoubleTag(double v) { this.v = v; }
  /**
   * The game returns the shared zero tag for 0.0. This stub always makes a new tag.
   */
  public static DoubleTag m_128500_(double v) { return new DoubleTag(v); }
  public static final DoubleTag f_128493_ = new DoubleTag(0.0);
  public void m_6434_(DataOutput o) throws IOException { o.writeDouble(v); }
  public byte m_7060_() { return 6; }
  public Tag m_6426_() { return this; }
  public Number m_8103_() { return v; }
  public String m_7916_() { return v + "d"; }
}
