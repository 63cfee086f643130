// Stand-in for Minecraft's StateHolder: an owner plus a property->value map; setValue returns the sibling state.
package net.minecraft.world.level.block.state;
import com.google.common.collect.ImmutableMap;
import java.util.*;
import net.minecraft.world.level.block.state.properties.Property;
public abstract class StateHolder<O, S> {
  protected final O f_61112_;
  private final ImmutableMap<Property<?>, Comparable<?>> values;
  Map<Map<Property<?>, Comparable<?>>, S> siblings;
  protected StateHolder(O owner, ImmutableMap<Property<?>, Comparable<?>> values) { f_61112_ = owner; this.values = values; }
  public boolean m_61138_(Property<?> p) { return values.containsKey(p); }
  @SuppressWarnings("unchecked")
  public <T extends Comparable<T>> T m_61143_(Property<T> p) {
    Comparable<?> v = values.get(p);
    if (v == null) throw new IllegalArgumentException("Cannot get property " + p + " as it does not exist in " + f_61112_);
    return (T) v;
  }
  @SuppressWarnings("unchecked")
  public <T extends Comparable<T>, V extends T> S m_61124_(Property<T> p, V v) {
    Comparable<?> old = values.get(p);
    if (old == null) throw new IllegalArgumentException("Cannot set property " + p + " as it does not exist in " + f_61112_);
    if (old.equals(v)) return (S) this;
    Map<Property<?>, Comparable<?>> m = new HashMap<>(values); m.put(p, v);
    S s = siblings.get(m);
    if (s == null) throw new IllegalArgumentException("Cannot set property " + p + " to " + v + " on " + f_61112_ + ", it is not an allowed value");
    return s;
  }
  public <T extends Comparable<T>> S m_61122_(Property<T> p) {
    List<T> all = new ArrayList<>(p.m_6908_()); T cur = m_61143_(p);
    return m_61124_(p, all.get((all.indexOf(cur) + 1) % all.size()));
  }
  public ImmutableMap<Property<?>, Comparable<?>> m_61148_() { return values; }
  @SuppressWarnings({"unchecked", "rawtypes"})
  public String toString() {
    StringBuilder b = new StringBuilder(String.valueOf(f_61112_));
    if (!values.isEmpty()) { StringJoiner j = new StringJoiner(",", "[", "]"); values.forEach((p, v) -> j.add(p.m_61708_() + "=" + ((Property) p).m_6940_((Comparable) v))); b.append(j); }
    return b.toString();
  }
}
