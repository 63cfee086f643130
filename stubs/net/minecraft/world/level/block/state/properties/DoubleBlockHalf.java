// Stand-in for Minecraft's DoubleBlockHalf: the halves of two-block-tall blocks.
package net.minecraft.world.level.block.state.properties;
public enum DoubleBlockHalf implements net.minecraft.util.StringRepresentable {
  UPPER("upper"), LOWER("lower");
  private final String n; DoubleBlockHalf(String n) { this.n = n; }
  public String m_7912_() { return n; }
  public String toString() { return n; }
}
