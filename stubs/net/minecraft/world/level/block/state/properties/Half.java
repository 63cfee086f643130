// Stand-in for Minecraft's Half: upper or lower half of stairs and trapdoors.
package net.minecraft.world.level.block.state.properties;
public enum Half implements net.minecraft.util.StringRepresentable {
  TOP("top"), BOTTOM("bottom");
  private final String n; Half(String n) { this.n = n; }
  public String m_7912_() { return n; }
  public String toString() { return n; }
}
