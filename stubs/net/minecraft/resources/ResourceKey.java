// Stand-in for Minecraft's ResourceKey: a (registry, location) pair, interned.
package net.minecraft.resources;
import net.minecraft.core.Registry;
import java.util.*;
public class ResourceKey<T> {
  private static final Map<String, ResourceKey<?>> KEYS = new HashMap<>();
  private final ResourceLocation registry, location;
  private ResourceKey(ResourceLocation registry, ResourceLocation location) { this.registry = registry; this.location = location; }
  @SuppressWarnings("unchecked")
  private static synchronized <T> ResourceKey<T> make(ResourceLocation r, ResourceLocation l) { return (ResourceKey<T>)KEYS.computeIfAbsent(r + " / " + l, k -> new ResourceKey<>(r, l)); }
  public static <T> ResourceKey<T> m_135785_(ResourceKey<? extends Registry<T>> reg, ResourceLocation loc) { return make(reg.location, loc); }
  public static <T> ResourceKey<Registry<T>> m_135788_(ResourceLocation loc) { return make(new ResourceLocation("minecraft", "root"), loc); }
  public ResourceLocation m_135782_() { return location; }
  public ResourceLocation m_211136_() { return registry; }
  public boolean m_135783_(ResourceKey<? extends Registry<?>> reg) { return registry.equals(reg.location); }
  @SuppressWarnings("unchecked")
  public <E> Optional<ResourceKey<E>> m_195975_(ResourceKey<? extends Registry<E>> reg) { return m_135783_(reg) ? Optional.of((ResourceKey<E>)this) : Optional.empty(); }
  public String toString() { return "ResourceKey[" + registry + " / " + location + "]"; }
}
