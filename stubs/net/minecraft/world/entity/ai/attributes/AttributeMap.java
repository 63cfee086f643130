// Stand-in for Minecraft's AttributeMap: the live attribute instances of one entity.
package net.minecraft.world.entity.ai.attributes;
import com.google.common.collect.Multimap; import java.util.*; import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag; import net.minecraft.nbt.ListTag; import net.minecraft.resources.ResourceLocation;
public class AttributeMap {
  private final Map<Attribute, AttributeInstance> attributes = new HashMap<>(); private final AttributeSupplier supplier;
  public AttributeMap(AttributeSupplier s) { supplier = s; }
  /**
   * Unlike Minecraft, changes are not reported back, so changed syncable attributes are not
   * tracked.
   */
  public AttributeInstance m_22146_(Attribute a) { return attributes.computeIfAbsent(a, k -> supplier.m_22250_(i -> {}, k)); }
  public double m_22181_(Attribute a) { AttributeInstance i = attributes.get(a); return i != null ? i.m_22135_() : supplier.m_22245_(a); }
  public double m_22185_(Attribute a) { AttributeInstance i = attributes.get(a); return i != null ? i.m_22115_() : supplier.m_22253_(a); }
  public void m_22161_(Multimap<Attribute, AttributeModifier> m) { m.forEach((a, mod) -> { AttributeInstance i = m_22146_(a); if (i != null) { i.m_22130_(mod); i.m_22118_(mod); } }); }
  public void m_22178_(Multimap<Attribute, AttributeModifier> m) { m.asMap().forEach((a, mods) -> { AttributeInstance i = attributes.get(a); if (i != null) mods.forEach(i::m_22130_); }); }
  public ListTag m_22180_() { ListTag l = new ListTag(); for (AttributeInstance i : attributes.values()) l.add(i.m_22136_()); return l; }
  public void m_22168_(ListTag l) {
    for (int k = 0; k < l.size(); k++) { CompoundTag t = l.m_128728_(k); ResourceLocation id = ResourceLocation.m_135820_(t.m_128461_("Name"));
      // Unknown names are skipped silently; Minecraft logs a warning.
      Attribute a = id == null ? null : BuiltInRegistries.f_256951_.m_7745_(id); if (a == null) continue; AttributeInstance i = m_22146_(a); if (i != null) i.m_22113_(t); }
  }
}
