// Stand-in for Minecraft's WeightedRandomList: entries picked at random by weight.
package net.minecraft.util.random;
import net.minecraft.util.RandomSource;
import java.util.*;
public class WeightedRandomList<E extends WeightedEntry> {
  private final List<E> items; private final int total;
  /**
   * The weights are summed as ints with no bound check, while the game's list rejects a sum above
   * Integer.MAX_VALUE with an IllegalArgumentException.
   */
  WeightedRandomList(List<? extends E> items) { this.items = new ArrayList<>(items); total = this.items.stream().mapToInt(e -> e.m_142631_().m_146281_()).sum(); }
  public static <E extends WeightedEntry> WeightedRandomList<E> m_146332_() { return new WeightedRandomList<>(List.of()); }
  @SafeVarargs public static <E extends WeightedEntry> WeightedRandomList<E> m_146330_(E... es) { return new WeightedRandomList<>(List.of(es)); }
  public static <E extends WeightedEntry> WeightedRandomList<E> m_146328_(List<E> es) { return new WeightedRandomList<>(es); }
  public boolean m_146337_() { return items.isEmpty(); }
  public Optional<E> m_216829_(RandomSource r) {
    if (total <= 0) return Optional.empty();
    int n = r.m_188503_(total);
    for (E e : items) { n -= e.m_142631_().m_146281_(); if (n < 0) return Optional.of(e); }
    return Optional.empty();
  }
  public List<E> m_146338_() { return items; }
}
