// Stand-in for Minecraft's StatType: a family of statistics, one per counted thing.
package net.minecraft.stats;
import java.util.*;
public class StatType<T> implements Iterable<Stat<T>> {
  private final Map<T, Stat<T>> map = new IdentityHashMap<>(); private final String name;
  public StatType(String name) { this.name = name; }
  public boolean m_12897_(T v) { return map.containsKey(v); }
  public Stat<T> m_12902_(T v) { return map.computeIfAbsent(v, x -> new Stat<>(this, x)); }
  public Iterator<Stat<T>> iterator() { return map.values().iterator(); }
  public String toString() { return name; }
}
