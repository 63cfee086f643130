// Stand-in for Minecraft's AttributeInstance: base value plus modifiers of one attribute on one entity.
package net.minecraft.world.entity.ai.attributes;
import java.util.*; import java.util.function.Consumer; import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag; import net.minecraft.nbt.ListTag; import net.minecraft.nbt.Tag;
public class AttributeInstance {
  private final Attribute attribute; private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>(); private final Set<UUID> permanent = new HashSet<>();
  private double base, cached; private boolean dirty = true; private final Consumer<AttributeInstance> onDirty;
  public AttributeInstance(Attribute a, Consumer<AttributeInstance> onDirty) { attribute = a; this.onDirty = onDirty; base = a.m_22082_(); }
  public Attribute m_22099_() { return attribute; }
  public double m_22115_() { return base; }
  public void m_22100_(double v) { if (v != base) { base = v; setDirty(); } }
  public Set<AttributeModifier> m_22116_(AttributeModifier.Operation op) { Set<AttributeModifier> s = new LinkedHashSet<>(); for (AttributeModifier m : modifiers.values()) if (m.m_22217_() == op) s.add(m); return s; }
  public AttributeModifier m_22111_(UUID id) { return modifiers.get(id); }
  public boolean m_22109_(AttributeModifier m) { return modifiers.containsKey(m.m_22209_()); }
  private void add(AttributeModifier m) { if (modifiers.putIfAbsent(m.m_22209_(), m) != null) throw new IllegalArgumentException("Modifier is already applied on this attribute!"); setDirty(); }
  public void m_22118_(AttributeModifier m) { add(m); }
  public void m_22125_(AttributeModifier m) { add(m); permanent.add(m.m_22209_()); }
  /**
   * A null onDirty is skipped here; Minecraft calls it without a check.
   */
  protected void setDirty() { dirty = true; if (onDirty != null) onDirty.accept(this); }
  public void m_22130_(AttributeModifier m) { m_22120_(m.m_22209_()); }
  public void m_22120_(UUID id) { if (modifiers.remove(id) != null) { permanent.remove(id); setDirty(); } }
  public double m_22135_() { if (dirty) { cached = calculate(); dirty = false; } return cached; }
  private double calculate() {
    double d = base; for (AttributeModifier m : m_22116_(AttributeModifier.Operation.ADDITION)) d += m.m_22218_();
    double r = d; for (AttributeModifier m : m_22116_(AttributeModifier.Operation.MULTIPLY_BASE)) r += d * m.m_22218_();
    for (AttributeModifier m : m_22116_(AttributeModifier.Operation.MULTIPLY_TOTAL)) r *= 1 + m.m_22218_();
    return attribute.m_6740_(r);
  }
  public void m_22102_(AttributeInstance o) { base = o.base; modifiers.clear(); permanent.clear(); modifiers.putAll(o.modifiers); permanent.addAll(o.permanent); setDirty(); }
  public CompoundTag m_22136_() {
    CompoundTag t = new CompoundTag(); t.m_128359_("Name", String.valueOf(BuiltInRegistries.f_256951_.m_7981_(attribute))); t.m_128347_("Base", base);
    if (!permanent.isEmpty()) { ListTag l = new ListTag(); for (UUID id : permanent) l.add(modifiers.get(id).m_22219_()); t.m_128365_("Modifiers", l); }
    return t;
  }
  public void m_22113_(CompoundTag t) {
    base = t.m_128459_("Base");
    if (t.m_128425_("Modifiers", 9)) { ListTag l = t.m_128437_("Modifiers", 10);
      for (int i = 0; i < l.size(); i++) { AttributeModifier m = AttributeModifier.m_22212_(l.m_128728_(i)); if (m != null) { modifiers.put(m.m_22209_(), m); permanent.add(m.m_22209_()); } } }
    setDirty();
  }
}
