// Stand-in for Minecraft's DoorHingeSide: door hinge side.
package net.minecraft.world.level.block.state.properties;
public enum DoorHingeSide implements net.minecraft.util.StringRepresentable {
  LEFT("left"), RIGHT("right");
  private final String n; DoorHingeSide(String n) { this.n = n; }
  public String m_7912_() { return n; }
  public String toString() { return n; }
}
