// Stand-in for Minecraft's Holder: a registry entry (key + value) or a direct value; tag checks by id.
package net.minecraft.core;
import com.mojang.datafixers.util.Either;
import net.minecraft.resources.*;
import net.minecraft.tags.*;
import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Stream;
public interface Holder<T> {
  T m_203334_();
  boolean m_203633_();
  Optional<ResourceKey<T>> m_203543_();
  default boolean m_203373_(ResourceLocation l) { return m_203543_().map(k -> k.m_135782_().equals(l)).orElse(false); }
  default boolean m_203565_(ResourceKey<T> k) { return m_203543_().map(k::equals).orElse(false); }
  default boolean m_203425_(Predicate<ResourceKey<T>> p) { return m_203543_().map(p::test).orElse(false); }
  default boolean m_203656_(TagKey<T> t) { return m_203543_().map(k -> k.m_211136_().equals(t.f_203867_().m_135782_()) && TagLoader.ids(t).contains(k.m_135782_())).orElse(false); }
  /**
   * Always empty in this stub, even for a Reference, whose Minecraft counterpart lists the tags
   * bound to it.
   */
  default Stream<TagKey<T>> m_203616_() { return Stream.empty(); }
  default Either<ResourceKey<T>, T> m_203439_() { return m_203543_().<Either<ResourceKey<T>, T>>map(Either::left).orElseGet(() -> Either.right(m_203334_())); }
  static <T> Holder<T> m_205709_(T v) { return new Direct<>(v); }
  record Direct<T>(T value) implements Holder<T> {
    public T m_203334_() { return value; }
    public boolean m_203633_() { return true; }
    public Optional<ResourceKey<T>> m_203543_() { return Optional.empty(); }
  }
  class Reference<T> implements Holder<T> {
    private final ResourceKey<T> key; T value;
    public Reference(ResourceKey<T> key, T value) { this.key = key; this.value = value; }
    public ResourceKey<T> m_205785_() { return key; }
    public T m_203334_() { if (value == null) throw new IllegalStateException("Trying to access unbound value '" + key + "' from registry"); return value; }
    public boolean m_203633_() { return value != null; }
    public Optional<ResourceKey<T>> m_203543_() { return Optional.of(key); }
    public String toString() { return "Reference{" + key + "=" + value + "}"; }
  }
}
