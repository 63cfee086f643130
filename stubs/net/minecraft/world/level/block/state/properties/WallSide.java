// Stand-in for Minecraft's WallSide: wall side height.
package net.minecraft.world.level.block.state.properties;
public enum WallSide implements net.minecraft.util.StringRepresentable {
  NONE("none"), LOW("low"), TALL("tall");
  private final String n; WallSide(String n) { this.n = n; }
  public String m_7912_() { return n; }
  public String toString() { return n; }
}
