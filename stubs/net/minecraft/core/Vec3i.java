// Stand-in for Minecraft's Vec3i: an integer triple with distances.
package net.minecraft.core;
public class Vec3i implements Comparable<Vec3i> {
  public static final Vec3i f_123288_ = new Vec3i(0, 0, 0);
  private int x, y, z;
  public Vec3i(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }
  public int m_123341_() { return x; }
  public int m_123342_() { return y; }
  public int m_123343_() { return z; }
  protected Vec3i m_142451_(int v) { x = v; return this; }
  protected Vec3i m_142448_(int v) { y = v; return this; }
  protected Vec3i m_142443_(int v) { z = v; return this; }
  public int m_123304_(Direction.Axis a) { return a.m_7863_(x, y, z); }
  public double m_123331_(Vec3i o) { double a = x - o.x, b = y - o.y, c = z - o.z; return a * a + b * b + c * c; }
  public double m_203198_(double px, double py, double pz) { double a = x + 0.5 - px, b = y + 0.5 - py, c = z + 0.5 - pz; return a * a + b * b + c * c; }
  public double m_203193_(Position p) { return m_203198_(p.m_7096_(), p.m_7098_(), p.m_7094_()); }
  public boolean m_123314_(Vec3i o, double d) { double a = x - o.x, b = y - o.y, c = z - o.z; return a * a + b * b + c * c < d * d; }
  public boolean m_203195_(Position p, double d) { return m_203193_(p) < d * d; }
  public int m_123333_(Vec3i o) { return Math.abs(o.x - x) + Math.abs(o.y - y) + Math.abs(o.z - z); }
  public Vec3i m_7724_(Vec3i o) { return new Vec3i(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x); }
  public boolean equals(Object o) { return o instanceof Vec3i v && v.x == x && v.y == y && v.z == z; }
  public int hashCode() { return (y + z * 31) * 31 + x; }
  public int compareTo(Vec3i o) { return y != o.y ? Integer.compare(y, o.y) : z != o.z ? Integer.compare(z, o.z) : Integer.compare(x, o.x); }
  public String toString() { return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}"; }
  public String m_123344_() { return x + ", " + y + ", " + z; }
}
