// Stand-in for Minecraft's SlabType: slab position.
package net.minecraft.world.level.block.state.properties;
public enum SlabType implements net.minecraft.util.StringRepresentable {
  TOP("top"), BOTTOM("bottom"), DOUBLE("double");
  private final String n; SlabType(String n) { this.n = n; }
  public String m_7912_() { return n; }
  public String toString() { return n; }
}
