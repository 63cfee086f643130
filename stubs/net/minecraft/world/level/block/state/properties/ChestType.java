// Stand-in for Minecraft's ChestType: single chest or a half of a double chest.
package net.minecraft.world.level.block.state.properties;
public enum ChestType implements net.minecraft.util.StringRepresentable {
  SINGLE("single"), LEFT("left"), RIGHT("right");
  private final String n; ChestType(String n) { this.n = n; }
  public String m_7912_() { return n; }
  public String toString() { return n; }
}
