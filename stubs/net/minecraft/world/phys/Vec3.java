// Stand-in for Minecraft's Vec3: an immutable double vector.
package net.minecraft.world.phys;
import net.minecraft.core.*;
import net.minecraft.util.*;
public class Vec3 implements Position {
  public static final Vec3 f_82478_ = new Vec3(0, 0, 0);
  public final double f_82479_, f_82480_, f_82481_;
  public Vec3(double x, double y, double z) { f_82479_ = x; f_82480_ = y; f_82481_ = z; }
  public Vec3(org.joml.Vector3f v) { this(v.x(), v.y(), v.z()); }
  public static Vec3 m_82528_(Vec3i v) { return new Vec3(v.m_123341_(), v.m_123342_(), v.m_123343_()); }
  public static Vec3 m_82512_(Vec3i v) { return new Vec3(v.m_123341_() + 0.5, v.m_123342_() + 0.5, v.m_123343_() + 0.5); }
  public static Vec3 m_82539_(Vec3i v) { return new Vec3(v.m_123341_() + 0.5, v.m_123342_(), v.m_123343_() + 0.5); }
  public static Vec3 m_82514_(Vec3i v, double dy) { return new Vec3(v.m_123341_() + 0.5, v.m_123342_() + dy, v.m_123343_() + 0.5); }
  public static Vec3 m_82498_(float xRot, float yRot) {
    float c = Mth.m_14089_(-yRot * 0.017453292f - (float)Math.PI), s = Mth.m_14031_(-yRot * 0.017453292f - (float)Math.PI);
    float cx = -Mth.m_14089_(-xRot * 0.017453292f), sx = Mth.m_14031_(-xRot * 0.017453292f);
    return new Vec3(s * cx, sx, c * cx);
  }
  public static Vec3 m_82503_(Vec2 v) { return m_82498_(v.f_82470_, v.f_82471_); }
  public double m_7096_() { return f_82479_; }
  public double m_7098_() { return f_82480_; }
  public double m_7094_() { return f_82481_; }
  public Vec3 m_82520_(double x, double y, double z) { return new Vec3(f_82479_ + x, f_82480_ + y, f_82481_ + z); }
  public Vec3 m_82549_(Vec3 v) { return m_82520_(v.f_82479_, v.f_82480_, v.f_82481_); }
  public Vec3 m_82492_(double x, double y, double z) { return m_82520_(-x, -y, -z); }
  public Vec3 m_82546_(Vec3 v) { return m_82492_(v.f_82479_, v.f_82480_, v.f_82481_); }
  public Vec3 m_82505_(Vec3 v) { return new Vec3(v.f_82479_ - f_82479_, v.f_82480_ - f_82480_, v.f_82481_ - f_82481_); }
  public Vec3 m_82490_(double s) { return new Vec3(f_82479_ * s, f_82480_ * s, f_82481_ * s); }
  public Vec3 m_82542_(double x, double y, double z) { return new Vec3(f_82479_ * x, f_82480_ * y, f_82481_ * z); }
  public Vec3 m_82559_(Vec3 v) { return m_82542_(v.f_82479_, v.f_82480_, v.f_82481_); }
  public Vec3 m_82548_() { return m_82490_(-1); }
  public Vec3 m_82541_() { double l = m_82553_(); return l < 1e-4 ? f_82478_ : new Vec3(f_82479_ / l, f_82480_ / l, f_82481_ / l); }
  public Vec3 m_165921_(Vec3 to, double t) { return new Vec3(f_82479_ + (to.f_82479_ - f_82479_) * t, f_82480_ + (to.f_82480_ - f_82480_) * t, f_82481_ + (to.f_82481_ - f_82481_) * t); }
  public double m_82526_(Vec3 v) { return f_82479_ * v.f_82479_ + f_82480_ * v.f_82480_ + f_82481_ * v.f_82481_; }
  public Vec3 m_82537_(Vec3 v) { return new Vec3(f_82480_ * v.f_82481_ - f_82481_ * v.f_82480_, f_82481_ * v.f_82479_ - f_82479_ * v.f_82481_, f_82479_ * v.f_82480_ - f_82480_ * v.f_82479_); }
  public double m_82553_() { return Math.sqrt(m_82556_()); }
  public double m_82556_() { return f_82479_ * f_82479_ + f_82480_ * f_82480_ + f_82481_ * f_82481_; }
  public double m_165924_() { return Math.sqrt(m_165925_()); }
  public double m_165925_() { return f_82479_ * f_82479_ + f_82481_ * f_82481_; }
  public double m_82531_(double x, double y, double z) { double a = x - f_82479_, b = y - f_82480_, c = z - f_82481_; return a * a + b * b + c * c; }
  public double m_82557_(Vec3 v) { return m_82531_(v.f_82479_, v.f_82480_, v.f_82481_); }
  public double m_82554_(Vec3 v) { return Math.sqrt(m_82557_(v)); }
  public boolean m_82509_(Position p, double d) { return m_82531_(p.m_7096_(), p.m_7098_(), p.m_7094_()) < d * d; }
  public Vec3 m_82496_(float a) { float c = Mth.m_14089_(a), s = Mth.m_14031_(a); return new Vec3(f_82479_, f_82480_ * c + f_82481_ * s, f_82481_ * c - f_82480_ * s); }
  public Vec3 m_82524_(float a) { float c = Mth.m_14089_(a), s = Mth.m_14031_(a); return new Vec3(f_82479_ * c + f_82481_ * s, f_82480_, f_82481_ * c - f_82479_ * s); }
  public Vec3 m_82535_(float a) { float c = Mth.m_14089_(a), s = Mth.m_14031_(a); return new Vec3(f_82479_ * c + f_82480_ * s, f_82480_ * c - f_82479_ * s, f_82481_); }
  public double m_82507_(Direction.Axis a) { return a.m_6150_(f_82479_, f_82480_, f_82481_); }
  public Vec3 m_193103_(Direction.Axis a, double v) { return new Vec3(a == Direction.Axis.X ? v : f_82479_, a == Direction.Axis.Y ? v : f_82480_, a == Direction.Axis.Z ? v : f_82481_); }
  public Vec3 m_231075_(Direction d, double n) { Vec3i v = d.m_122436_(); return m_82520_(n * v.m_123341_(), n * v.m_123342_(), n * v.m_123343_()); }
  public org.joml.Vector3f m_252839_() { return new org.joml.Vector3f((float)f_82479_, (float)f_82480_, (float)f_82481_); }
  public boolean equals(Object o) { return o instanceof Vec3 v && Double.compare(v.f_82479_, f_82479_) == 0 && Double.compare(v.f_82480_, f_82480_) == 0 && Double.compare(v.f_82481_, f_82481_) == 0; }
  public int hashCode() { return java.util.Objects.hash(f_82479_, f_82480_, f_82481_); }
  public String toString() { return "(" + f_82479_ + ", " + f_82480_ + ", " + f_82481_ + ")"; }
}
