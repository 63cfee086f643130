// Stand-in for Minecraft's HolderSet: a list of holders, directly given or named by a tag.
package net.minecraft.core;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import java.util.*;
import java.util.stream.Stream;
public interface HolderSet<T> extends Iterable<Holder<T>> {
  List<Holder<T>> contents();
  default Stream<Holder<T>> m_203614_() { return contents().stream(); }
  default int m_203632_() { return contents().size(); }
  default Holder<T> m_203662_(int i) { return contents().get(i); }
  /**
   * Membership matches by equality or by the holder's key, where Minecraft's named set asks the
   * holder whether it carries the tag.
   */
  default boolean m_203333_(Holder<T> h) { return contents().contains(h) || h.m_203543_().map(k -> contents().stream().anyMatch(c -> c.m_203565_(k))).orElse(false); }
  default Optional<Holder<T>> m_213653_(RandomSource r) { return contents().isEmpty() ? Optional.empty() : Optional.of(contents().get(r.m_188503_(contents().size()))); }
  default Iterator<Holder<T>> iterator() { return contents().iterator(); }
  @SafeVarargs static <T> Direct<T> m_205809_(Holder<T>... hs) { return new Direct<>(List.of(hs)); }
  static <T> Direct<T> m_205800_(List<? extends Holder<T>> hs) { return new Direct<>(List.copyOf(hs)); }
  record Direct<T>(List<Holder<T>> contents) implements HolderSet<T> {}
  class Named<T> implements HolderSet<T> {
    private final TagKey<T> key; private final java.util.function.Supplier<List<Holder<T>>> items;
    public Named(TagKey<T> key, java.util.function.Supplier<List<Holder<T>>> items) { this.key = key; this.items = items; }
    public TagKey<T> m_203655_() { return key; }
    public List<Holder<T>> contents() { return items.get(); }
    public String toString() { return "NamedSet(" + key + ")" + contents(); }
  }
}
