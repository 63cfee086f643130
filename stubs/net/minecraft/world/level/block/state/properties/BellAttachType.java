// Stand-in for Minecraft's BellAttachType: how a bell hangs.
package net.minecraft.world.level.block.state.properties;
public enum BellAttachType implements net.minecraft.util.StringRepresentable {
  FLOOR("floor"), CEILING("ceiling"), SINGLE_WALL("single_wall"), DOUBLE_WALL("double_wall");
  private final String n; BellAttachType(String n) { this.n = n; }
  public String m_7912_() { return n; }
  public String toString() { return n; }
}
