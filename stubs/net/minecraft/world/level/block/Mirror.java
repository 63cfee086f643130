// Stand-in for Minecraft's Mirror.
package net.minecraft.world.level.block;
import net.minecraft.core.Direction;
public enum Mirror implements net.minecraft.util.StringRepresentable {
  NONE, LEFT_RIGHT, FRONT_BACK;
  public String m_7912_() { return name().toLowerCase(java.util.Locale.ROOT); }
  public Direction m_54848_(Direction d) { return this == FRONT_BACK && d.m_122434_() == Direction.Axis.X || this == LEFT_RIGHT && d.m_122434_() == Direction.Axis.Z ? d.m_122424_() : d; }
  public Rotation m_54846_(Direction d) { return this != NONE && m_54848_(d) != d ? Rotation.CLOCKWISE_180 : Rotation.NONE; }
}
