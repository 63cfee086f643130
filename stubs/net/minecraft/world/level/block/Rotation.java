// Stand-in for Minecraft's Rotation: quarter turns about the vertical axis.
package net.minecraft.world.level.block;
import net.minecraft.core.Direction;
public enum Rotation implements net.minecraft.util.StringRepresentable {
  NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90;
  public String m_7912_() { return name().toLowerCase(java.util.Locale.ROOT); }
  public Rotation m_55952_(Rotation r) { return values()[(ordinal() + r.ordinal()) % 4]; }
  public Direction m_55954_(Direction d) { if (d.m_122434_() == Direction.Axis.Y) return d; for (int i = 0; i < ordinal(); i++) d = d.m_122427_(); return d; }
}
