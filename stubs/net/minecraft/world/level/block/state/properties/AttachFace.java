// Stand-in for Minecraft's AttachFace: which face a lever or button hangs on.
package net.minecraft.world.level.block.state.properties;
public enum AttachFace implements net.minecraft.util.StringRepresentable {
  FLOOR("floor"), WALL("wall"), CEILING("ceiling");
  private final String n; AttachFace(String n) { this.n = n; }
  public String m_7912_() { return n; }
  public String toString() { return n; }
}
