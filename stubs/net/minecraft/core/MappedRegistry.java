// Stand-in for Minecraft's MappedRegistry: entries kept in insertion order, looked up by id, key or value; tags by TagLoader.
package net.minecraft.core;
import com.mojang.serialization.Lifecycle;
import net.minecraft.resources.*;
import net.minecraft.tags.*;
import java.util.*;
import java.util.stream.*;
public class MappedRegistry<T> implements WritableRegistry<T> {
  private final ResourceKey<? extends Registry<T>> key;
  private final List<Holder.Reference<T>> byId = new ArrayList<>();
  private final Map<ResourceLocation, Holder.Reference<T>> byLoc = new LinkedHashMap<>();
  private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
  private final Map<T, Integer> ids = new IdentityHashMap<>();
  /**
   * Lifecycle is ignored and nothing is frozen here, unlike Minecraft, which rejects writes to a
   * frozen registry.
   */
  public MappedRegistry(ResourceKey<? extends Registry<T>> key, Lifecycle l) { this.key = key; }
  public synchronized Holder.Reference<T> m_255290_(ResourceKey<T> k, T v, Lifecycle l) {
    Objects.requireNonNull(v);
    Holder.Reference<T> h = byLoc.get(k.m_135782_());
    if (h != null && h.value != null && h.value != v) throw new IllegalStateException("Adding duplicate key '" + k + "' to registry");
    if (h == null) { h = new Holder.Reference<>(k, v); byLoc.put(k.m_135782_(), h); } else h.value = v;
    if (!byValue.containsKey(v)) { byValue.put(v, h); ids.put(v, byId.size()); byId.add(h); }
    return h;
  }
  public ResourceKey<? extends Registry<T>> m_123023_() { return key; }
  public ResourceLocation m_7981_(T v) { Holder.Reference<T> h = byValue.get(v); return h == null ? null : h.m_205785_().m_135782_(); }
  public Optional<ResourceKey<T>> m_7854_(T v) { return Optional.ofNullable(byValue.get(v)).map(Holder.Reference::m_205785_); }
  public int m_7447_(T v) { Integer i = ids.get(v); return i == null ? -1 : i; }
  public T m_7942_(int id) { return id >= 0 && id < byId.size() ? byId.get(id).value : null; }
  public int m_13562_() { return byId.size(); }
  public T m_6246_(ResourceKey<T> k) { return k == null ? null : m_7745_(k.m_135782_()); }
  public T m_7745_(ResourceLocation l) { Holder.Reference<T> h = l == null ? null : byLoc.get(l); return h == null ? null : h.value; }
  public boolean m_7804_(ResourceLocation l) { Holder.Reference<T> h = byLoc.get(l); return h != null && h.value != null; }
  public boolean m_142003_(ResourceKey<T> k) { return m_7804_(k.m_135782_()); }
  public Set<ResourceLocation> m_6566_() { return Collections.unmodifiableSet(byLoc.keySet()); }
  /**
   * Gives a modifiable copy in id order, not Minecraft's unmodifiable live view.
   */
  public Set<Map.Entry<ResourceKey<T>, T>> m_6579_() { Map<ResourceKey<T>, T> m = new LinkedHashMap<>(); for (Holder.Reference<T> h : byId) m.put(h.m_205785_(), h.value); return m.entrySet(); }
  public Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> k) { Holder.Reference<T> h = byLoc.get(k.m_135782_()); return h != null && h.value != null ? Optional.of(h) : Optional.empty(); }
  public Holder<T> m_263177_(T v) { Holder.Reference<T> h = byValue.get(v); return h != null ? h : Holder.m_205709_(v); }
  public Stream<Holder.Reference<T>> m_203611_() { return new ArrayList<>(byId).stream(); }
  @SuppressWarnings("unchecked")
  public Optional<HolderSet.Named<T>> m_203431_(TagKey<T> t) {
    // A tag of this registry always yields a set here, read from TagLoader on each access, where
    // Minecraft gives empty for a tag it never loaded.
    if (!t.f_203867_().equals(key)) return Optional.empty();
    return Optional.of(new HolderSet.Named<>(t, () -> TagLoader.ids(t).stream().map(byLoc::get).filter(h -> h != null && h.value != null).map(h -> (Holder<T>)h).toList()));
  }
  public Iterator<T> iterator() { return m_123024_().iterator(); }
  public HolderLookup.RegistryLookup<T> m_255303_() {
    MappedRegistry<T> self = this;
    return new HolderLookup.RegistryLookup<>() {
      public ResourceKey<? extends Registry<? extends T>> m_254879_() { return key; }
      public Stream<Holder.Reference<T>> m_214062_() { return self.m_203611_(); }
      public Optional<Holder.Reference<T>> m_254902_(ResourceKey<T> k) { return self.m_203636_(k); }
      public Optional<HolderSet.Named<T>> m_254901_(TagKey<T> t) { return self.m_203431_(t); }
    };
  }
  public String toString() { return "Registry[" + key.m_135782_() + " (" + byId.size() + ")]"; }
}
