// Stand-in for Minecraft's NumericTag: a numeric NBT value readable as any number type.
package net.minecraft.nbt;
public abstract class NumericTag implements Tag {
  public abstract Number m_8103_();
  public long m_7047_() { return m_8103_().longValue(); }
  public int m_7046_() { return m_8103_().intValue(); }
  public short m_7053_() { return m_8103_().shortValue(); }
  public byte m_7063_() { return m_8103_().byteValue(); }
  public double m_7061_() { return m_8103_().doubleValue(); }
  public float m_7057_() { return m_8103_().floatValue(); }
  /**
   * Compares the boxed values, so NaN tags are equal and 0.0 differs from -0.0 here, unlike the
   * game's primitive == checks.
   */
  public boolean equals(Object o) { return o != null && o.getClass() == getClass() && ((NumericTag)o).m_8103_().equals(m_8103_()); }
  public int hashCode() { return m_8103_().hashCode(); }
  public String toString() { return m_7916_(); }
}
