// Stand-in for Minecraft's PositionImpl: a plain double position.
package net.minecraft.core;
public class PositionImpl implements Position {
  protected final double f_122798_, f_122799_, f_122800_;
  public PositionImpl(double x, double y, double z) { f_122798_ = x; f_122799_ = y; f_122800_ = z; }
  public double m_7096_() { return f_122798_; }
  public double m_7098_() { return f_122799_; }
  public double m_7094_() { return f_122800_; }
}
