// Stand-in for Minecraft's SculkSensorPhase: sculk sensor phase.
package net.minecraft.world.level.block.state.properties;
public enum SculkSensorPhase implements net.minecraft.util.StringRepresentable {
  INACTIVE("inactive"), ACTIVE("active"), COOLDOWN("cooldown");
  private final String n; SculkSensorPhase(String n) { this.n = n; }
  public String m_7912_() { return n; }
  public String toString() { return n; }
}
