// Stand-in for Minecraft's Weight: a non-negative spawn/loot weight.
package net.minecraft.util.random;
public class Weight {
  public static final Weight f_146274_ = new Weight(0);
  private final int value;
  private Weight(int v) { value = v; }
  public static Weight m_146282_(int v) { if (v < 0) throw new IllegalArgumentException("Weight should be >= 0"); return v == 0 ? f_146274_ : new Weight(v); }
  public int m_146281_() { return value; }
  public String toString() { return Integer.toString(value); }
}
