// Stand-in for Minecraft's Registry: an ordered id <-> value map with holders and tags.
package net.minecraft.core;
import com.mojang.serialization.Lifecycle;
import net.minecraft.resources.*;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import java.util.*;
import java.util.stream.Stream;
public interface Registry<T> extends IdMap<T> {
  ResourceKey<? extends Registry<T>> m_123023_();
  ResourceLocation m_7981_(T v);
  Optional<ResourceKey<T>> m_7854_(T v);
  T m_6246_(ResourceKey<T> k);
  T m_7745_(ResourceLocation l);
  boolean m_7804_(ResourceLocation l);
  boolean m_142003_(ResourceKey<T> k);
  Set<ResourceLocation> m_6566_();
  Set<Map.Entry<ResourceKey<T>, T>> m_6579_();
  Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> k);
  Holder<T> m_263177_(T v);
  Stream<Holder.Reference<T>> m_203611_();
  Optional<HolderSet.Named<T>> m_203431_(TagKey<T> t);
  HolderLookup.RegistryLookup<T> m_255303_();
  default Optional<T> m_6612_(ResourceLocation l) { return Optional.ofNullable(m_7745_(l)); }
  default Optional<T> m_123009_(ResourceKey<T> k) { return Optional.ofNullable(m_6246_(k)); }
  default T m_123013_(ResourceKey<T> k) { T v = m_6246_(k); if (v == null) throw new IllegalStateException("Missing key in " + m_123023_() + ": " + k); return v; }
  default Holder.Reference<T> m_246971_(ResourceKey<T> k) { return m_203636_(k).orElseThrow(() -> new IllegalStateException("Missing key in " + m_123023_() + ": " + k)); }
  default Stream<T> m_123024_() { return m_203611_().map(Holder::m_203334_); }
  default Iterable<Holder<T>> m_206058_(TagKey<T> t) { return m_203431_(t).<Iterable<Holder<T>>>map(s -> s).orElse(List.of()); }
  default HolderSet.Named<T> m_203561_(TagKey<T> t) { return m_203431_(t).orElseThrow(); }
  default Optional<Holder.Reference<T>> m_213642_(RandomSource r) { List<Holder.Reference<T>> l = m_203611_().toList(); return l.isEmpty() ? Optional.empty() : Optional.of(l.get(r.m_188503_(l.size()))); }
  static <T> T m_122961_(Registry<? super T> r, String id, T v) { return m_122965_(r, new ResourceLocation(id), v); }
  @SuppressWarnings({"unchecked", "rawtypes"}) static <T> T m_122965_(Registry<? super T> r, ResourceLocation l, T v) { m_194579_((Registry)r, ResourceKey.m_135785_((ResourceKey)r.m_123023_(), l), v); return v; }
  @SuppressWarnings("unchecked") static <V, T extends V> T m_194579_(Registry<V> r, ResourceKey<V> k, T v) { ((WritableRegistry<V>)r).m_255290_(k, v, Lifecycle.stable()); return v; }
  @SuppressWarnings("unchecked") static <T> Holder.Reference<T> m_263174_(Registry<T> r, ResourceKey<T> k, T v) { return ((WritableRegistry<T>)r).m_255290_(k, v, Lifecycle.stable()); }
}
