// Stand-in for Minecraft's AttributeModifier: an identified amount added or multiplied onto an attribute.
package net.minecraft.world.entity.ai.attributes;
import java.util.UUID; import java.util.function.Supplier; import net.minecraft.nbt.CompoundTag;
public class AttributeModifier {
  private final UUID id; private final Supplier<String> name; private final double amount; private final Operation operation;
  public AttributeModifier(String name, double amount, Operation op) { this(UUID.randomUUID(), () -> name, amount, op); }
  public AttributeModifier(UUID id, String name, double amount, Operation op) { this(id, () -> name, amount, op); }
  public AttributeModifier(UUID id, Supplier<String> name, double amount, Operation op) { this.id = id; this.name = name; this.amount = amount; operation = op; }
  public UUID m_22209_() { return id; }
  public String m_22214_() { return name.get(); }
  public Operation m_22217_() { return operation; }
  public double m_22218_() { return amount; }
  public boolean equals(Object o) { return o instanceof AttributeModifier m && m.id.equals(id); }
  public int hashCode() { return id.hashCode(); }
  public String toString() { return "AttributeModifier{amount=" + amount + ", operation=" + operation + ", name='" + name.get() + "', id=" + id + "}"; }
  public CompoundTag m_22219_() { CompoundTag t = new CompoundTag(); t.m_128359_("Name", m_22214_()); t.m_128347_("Amount", amount); t.m_128405_("Operation", operation.ordinal()); t.m_128362_("UUID", id); return t; }
  public static AttributeModifier m_22212_(CompoundTag t) {
    // Any failure gives null silently; Minecraft also logs a warning with the exception message.
    try { return new AttributeModifier(t.m_128342_("UUID"), t.m_128461_("Name"), t.m_128459_("Amount"), Operation.m_22236_(t.m_128451_("Operation"))); } catch (Exception e) { return null; }
  }
  public enum Operation { ADDITION, MULTIPLY_BASE, MULTIPLY_TOTAL;
    public static Operation m_22236_(int v) { if (v < 0 || v > 2) throw new IllegalArgumentException("No operation with value " + v); return values()[v]; }
  }
}
