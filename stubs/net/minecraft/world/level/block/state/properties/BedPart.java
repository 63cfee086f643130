// Stand-in for Minecraft's BedPart: the two halves of a bed.
package net.minecraft.world.level.block.state.properties;
public enum BedPart implements net.minecraft.util.StringRepresentable {
  HEAD("head"), FOOT("foot");
  private final String n; BedPart(String n) { this.n = n; }
  public String m_7912_() { return n; }
  public String toString() { return n; }
}
