// Stand-in for Minecraft's Attribute: a named numeric trait with a default value.
package net.minecraft.world.entity.ai.attributes;
public class Attribute {
  private final double defaultValue; private boolean syncable; private final String descriptionId;
  protected Attribute(String id, double def) { defaultValue = def; descriptionId = id; }
  public double m_22082_() { return defaultValue; }
  public boolean m_22086_() { return syncable; }
  public Attribute m_22084_(boolean s) { syncable = s; return this; }
  public double m_6740_(double v) { return v; }
  public String m_22087_() { return descriptionId; }
}
