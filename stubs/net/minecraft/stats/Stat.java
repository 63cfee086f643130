// Stand-in for Minecraft's Stat: one statistic (a type and the thing it counts).
package net.minecraft.stats;
public class Stat<T> {
  private final StatType<T> type; private final T value;
  Stat(StatType<T> type, T value) { this.type = type; this.value = value; }
  public StatType<T> m_12859_() { return type; }
  public T m_12867_() { return value; }
  public String toString() { return type + ":" + value; }
}
