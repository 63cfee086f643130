// Stand-in for Minecraft's block state Property: a named, finite, ordered set of values.
package net.minecraft.world.level.block.state.properties;
import java.util.*;
/**
 * Equality here is identity, whereas Minecraft's Property compares name and value class.
 */
public abstract class Property<T extends Comparable<T>> {
  private final String name; private final Class<T> clazz;
  protected Property(String name, Class<T> clazz) { this.name = name; this.clazz = clazz; }
  public String m_61708_() { return name; }
  public abstract Collection<T> m_6908_();
  public abstract String m_6940_(T v);
  public Optional<T> m_6215_(String s) { for (T v : m_6908_()) if (m_6940_(v).equals(s)) return Optional.of(v); return Optional.empty(); }
  public String toString() { return getClass().getSimpleName() + "{name=" + name + "}"; }
}
