// Stand-in for Minecraft's DripstoneThickness: dripstone segment.
package net.minecraft.world.level.block.state.properties;
public enum DripstoneThickness implements net.minecraft.util.StringRepresentable {
  TIP_MERGE("tip_merge"), TIP("tip"), FRUSTUM("frustum"), MIDDLE("middle"), BASE("base");
  private final String n; DripstoneThickness(String n) { this.n = n; }
  public String m_7912_() { return n; }
  public String toString() { return n; }
}
