// Stand-in for Minecraft's RegistryAccess: every registry (built-in and world ones) by key.
package net.minecraft.core;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import java.util.Optional;
public interface RegistryAccess extends HolderLookup.Provider {
  /**
   * Even this empty access resolves registries from the built-in root registry, unlike
   * Minecraft's, which holds none.
   */
  RegistryAccess f_243945_ = new RegistryAccess() {};
  @SuppressWarnings("unchecked")
  default <E> Optional<Registry<E>> m_6632_(ResourceKey<? extends Registry<? extends E>> k) { return Optional.ofNullable((Registry<E>)BuiltInRegistries.f_257047_.m_7745_(k.m_135782_())); }
  default <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> k) { return this.<E>m_6632_(k).orElseThrow(() -> new IllegalStateException("Missing registry: " + k)); }
  default <T> Optional<HolderLookup.RegistryLookup<T>> m_254861_(ResourceKey<? extends Registry<? extends T>> k) { return this.<T>m_6632_(k).map(Registry::m_255303_); }
}
