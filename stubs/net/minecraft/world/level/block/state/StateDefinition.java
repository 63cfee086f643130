// Stand-in for Minecraft's StateDefinition: every combination of the owner's property values as a state.
package net.minecraft.world.level.block.state;
import com.google.common.collect.*;
import java.util.*;
import java.util.function.Function;
import net.minecraft.world.level.block.state.properties.Property;
public class StateDefinition<O, S extends StateHolder<O, S>> {
  private final O owner; private final ImmutableSortedMap<String, Property<?>> properties; private final ImmutableList<S> states;
  protected StateDefinition(Function<O, S> unused, O owner, Factory<O, S> factory, Map<String, Property<?>> props) {
    this.owner = owner; properties = ImmutableSortedMap.copyOf(props);
    List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>(); combos.add(new LinkedHashMap<>());
    for (Property<?> p : properties.values()) {
      List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
      for (Map<Property<?>, Comparable<?>> c : combos) for (Comparable<?> v : p.m_6908_()) { Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(c); m.put(p, v); next.add(m); }
      combos = next;
    }
    Map<Map<Property<?>, Comparable<?>>, S> all = new HashMap<>(); ImmutableList.Builder<S> b = ImmutableList.builder();
    for (Map<Property<?>, Comparable<?>> c : combos) { S s = factory.create(owner, ImmutableMap.copyOf(c)); s.siblings = all; all.put(c, s); b.add(s); }
    states = b.build();
  }
  public ImmutableList<S> m_61056_() { return states; }
  public S m_61090_() { return states.get(0); }
  public Property<?> m_61081_(String n) { return properties.get(n); }
  public String toString() { return "StateDefinition{block=" + owner + ", properties=" + properties.keySet() + "}"; }
  public interface Factory<O, S> { S create(O owner, ImmutableMap<Property<?>, Comparable<?>> values); }
  public static class Builder<O, S extends StateHolder<O, S>> {
    private final O owner; private final Map<String, Property<?>> properties = new HashMap<>();
    public Builder(O owner) { this.owner = owner; }
    public Builder<O, S> m_61104_(Property<?>... ps) {
      // Only duplicate names are rejected here; Minecraft's builder also rejects badly formed
      // property names and properties with fewer than two values.
      for (Property<?> p : ps) { if (properties.containsKey(p.m_61708_())) throw new IllegalArgumentException(owner + " has duplicate property " + p.m_61708_()); properties.put(p.m_61708_(), p); }
      return this;
    }
    public StateDefinition<O, S> m_61101_(Function<O, S> def, Factory<O, S> f) { return new StateDefinition<>(def, owner, f, properties); }
  }
}
