// Stand-in for Minecraft's RangedAttribute: an attribute clamped between a minimum and a maximum.
package net.minecraft.world.entity.ai.attributes;
public class RangedAttribute extends Attribute {
  private final double min, max;
  public RangedAttribute(String id, double def, double min, double max) {
    super(id, def); this.min = min; this.max = max;
    if (min > max) throw new IllegalArgumentException("Minimum value cannot be bigger than maximum value!");
    if (def < min || def > max) throw new IllegalArgumentException("Default value cannot be outside the range!");
  }
  public double m_6740_(double v) { return Double.isNaN(v) ? min : Math.max(min, Math.min(max, v)); }
}
