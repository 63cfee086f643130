// Stand-in for Minecraft's DefaultedMappedRegistry: unknown ids answer the default entry (air, pig…).
package net.minecraft.core;
import com.mojang.serialization.Lifecycle;
import net.minecraft.resources.*;
public class DefaultedMappedRegistry<T> extends MappedRegistry<T> implements DefaultedRegistry<T> {
  private final ResourceLocation def;
  /**
   * The intrusive flag is ignored here, whereas Minecraft passes it on to MappedRegistry.
   */
  public DefaultedMappedRegistry(String def, ResourceKey<? extends Registry<T>> key, Lifecycle l, boolean intrusive) { super(key, l); this.def = new ResourceLocation(def); }
  public ResourceLocation m_122315_() { return def; }
  public T m_7745_(ResourceLocation l) { T v = super.m_7745_(l); return v != null ? v : super.m_7745_(def); }
  public ResourceLocation m_7981_(T v) { ResourceLocation l = super.m_7981_(v); return l != null ? l : def; }
  public T m_7942_(int id) { T v = super.m_7942_(id); return v != null ? v : super.m_7745_(def); }
}
