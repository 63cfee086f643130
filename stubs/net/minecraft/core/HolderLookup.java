// Stand-in for Minecraft's HolderLookup: a listable HolderGetter; Provider hands out lookups per registry.
package net.minecraft.core;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import java.util.Optional;
import java.util.stream.Stream;
public interface HolderLookup<T> extends HolderGetter<T> {
  Stream<Holder.Reference<T>> m_214062_();
  default Stream<ResourceKey<T>> m_214063_() { return m_214062_().map(Holder.Reference::m_205785_); }
  interface RegistryLookup<T> extends HolderLookup<T> { ResourceKey<? extends Registry<? extends T>> m_254879_(); }
  interface Provider {
    <T> Optional<RegistryLookup<T>> m_254861_(ResourceKey<? extends Registry<? extends T>> k);
    default <T> RegistryLookup<T> m_255025_(ResourceKey<? extends Registry<? extends T>> k) { return this.<T>m_254861_(k).orElseThrow(() -> new IllegalStateException("Registry " + k.m_135782_() + " not found")); }
  }
}
