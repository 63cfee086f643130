// Stand-in for Minecraft's RandomSource: a java.util.Random behind the game's interface.
package net.minecraft.util;
import java.util.Random;
public interface RandomSource {
  static RandomSource m_216327_() { return new Impl(new Random()); }
  static RandomSource m_216335_(long seed) { return new Impl(new Random(seed)); }
  /**
   * Same unsynchronized source as m_216327_; the game's version is thread-safe.
   */
  static RandomSource m_216343_() { return m_216327_(); }
  void m_188584_(long seed);
  int m_188502_();
  int m_188503_(int bound);
  long m_188505_();
  boolean m_188499_();
  float m_188501_();
  double m_188500_();
  double m_188583_();
  default RandomSource m_188582_() { return m_216335_(m_188505_()); }
  default int m_216339_(int lo, int hi) { return lo + m_188503_(hi - lo); }
  default int m_216332_(int lo, int hi) { return lo + m_188503_(hi - lo + 1); }
  default double m_216328_(double mid, double spread) { return mid + spread * (m_188500_() - m_188500_()); }
  record Impl(Random r) implements RandomSource {
    public void m_188584_(long s) { r.setSeed(s); }
    public int m_188502_() { return r.nextInt(); }
    public int m_188503_(int b) { return r.nextInt(b); }
    public long m_188505_() { return r.nextLong(); }
    public boolean m_188499_() { return r.nextBoolean(); }
    public float m_188501_() { return r.nextFloat(); }
    public double m_188500_() { return r.nextDouble(); }
    public double m_188583_() { return r.nextGaussian(); }
  }
}
