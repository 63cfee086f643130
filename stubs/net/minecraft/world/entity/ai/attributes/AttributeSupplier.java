// Stand-in for Minecraft's AttributeSupplier: the attributes and base values a type of entity has.
package net.minecraft.world.entity.ai.attributes;
import java.util.*; import java.util.function.Consumer; import net.minecraft.core.registries.BuiltInRegistries;
public class AttributeSupplier {
  private final Map<Attribute, AttributeInstance> instances;
  public AttributeSupplier(Map<Attribute, AttributeInstance> m) { instances = Map.copyOf(m); }
  private AttributeInstance get(Attribute a) { AttributeInstance i = instances.get(a); if (i == null) throw new IllegalArgumentException("Can't find attribute " + BuiltInRegistries.f_256951_.m_7981_(a)); return i; }
  public double m_22245_(Attribute a) { return get(a).m_22135_(); }
  public double m_22253_(Attribute a) { return get(a).m_22115_(); }
  /**
   * This message, like the builder's frozen-instance error, names the attribute by its description
   * id, where Minecraft uses its registry key.
   */
  public double m_22248_(Attribute a, UUID id) { AttributeModifier m = get(a).m_22111_(id); if (m == null) throw new IllegalArgumentException("Can't find modifier " + id + " on attribute " + a.m_22087_()); return m.m_22218_(); }
  public AttributeInstance m_22250_(Consumer<AttributeInstance> onDirty, Attribute a) { AttributeInstance i = instances.get(a); if (i == null) return null; AttributeInstance n = new AttributeInstance(a, onDirty); n.m_22102_(i); return n; }
  public boolean m_22258_(Attribute a) { return instances.containsKey(a); }
  public boolean m_22255_(Attribute a, UUID id) { AttributeInstance i = instances.get(a); return i != null && i.m_22111_(id) != null; }
  public static Builder m_22244_() { return new Builder(); }
  public static class Builder {
    private final Map<Attribute, AttributeInstance> builder = new HashMap<>(); private boolean built;
    public Builder() {}
    public Builder(AttributeSupplier s) { builder.putAll(s.instances); }
    public void combine(Builder o) { builder.putAll(o.builder); }
    public boolean hasAttribute(Attribute a) { return builder.containsKey(a); }
    private AttributeInstance create(Attribute a) { AttributeInstance i = new AttributeInstance(a, x -> { if (built) throw new UnsupportedOperationException("Tried to change value for default attribute instance: " + a.m_22087_()); }); builder.put(a, i); return i; }
    public Builder m_22266_(Attribute a) { create(a); return this; }
    public Builder m_22268_(Attribute a, double v) { create(a).m_22100_(v); return this; }
    public AttributeSupplier m_22265_() { built = true; return new AttributeSupplier(builder); }
  }
}
