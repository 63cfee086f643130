// Stand-in for Minecraft's Potion: a named list of effect instances.
package net.minecraft.world.item.alchemy;
import com.google.common.collect.ImmutableList;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
public class Potion {
  private final String name; private final ImmutableList<MobEffectInstance> effects;
  public Potion(MobEffectInstance... e) { this(null, e); }
  public Potion(String name, MobEffectInstance... e) { this.name = name; effects = ImmutableList.copyOf(e); }
  public static Potion m_43489_(String id) { ResourceLocation r = ResourceLocation.m_135820_(id); Potion p = r == null ? null : BuiltInRegistries.f_256980_.m_7745_(r); return p == null ? Potions.f_43598_ : p; }
  public String m_43492_(String prefix) { return prefix + (name == null ? BuiltInRegistries.f_256980_.m_7981_(this).m_135815_() : name); }
  public List<MobEffectInstance> m_43488_() { return effects; }
  public boolean m_43491_() { for (MobEffectInstance e : effects) if (e.m_19544_().m_8093_()) return true; return false; }
  public String toString() { return String.valueOf(BuiltInRegistries.f_256980_.m_7981_(this)); }
}
