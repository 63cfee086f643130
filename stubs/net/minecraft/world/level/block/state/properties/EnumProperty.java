// Stand-in for Minecraft's EnumProperty: a property over (some) constants of an enum.
package net.minecraft.world.level.block.state.properties;
import java.util.*;
import java.util.function.Predicate;
import net.minecraft.util.StringRepresentable;
public class EnumProperty<T extends Enum<T> & StringRepresentable> extends Property<T> {
  private final List<T> values;
  /**
   * Values sharing a serialized name are accepted here, whereas Minecraft's EnumProperty
   * constructor throws IllegalArgumentException for them.
   */
  protected EnumProperty(String n, Class<T> c, Collection<T> v) { super(n, c); values = List.copyOf(v); }
  public static <T extends Enum<T> & StringRepresentable> EnumProperty<T> m_61587_(String n, Class<T> c) { return m_61594_(n, c, t -> true); }
  public static <T extends Enum<T> & StringRepresentable> EnumProperty<T> m_61594_(String n, Class<T> c, Predicate<T> p) { return new EnumProperty<>(n, c, Arrays.stream(c.getEnumConstants()).filter(p).toList()); }
  @SafeVarargs public static <T extends Enum<T> & StringRepresentable> EnumProperty<T> m_61598_(String n, Class<T> c, T... v) { return new EnumProperty<>(n, c, List.of(v)); }
  public Collection<T> m_6908_() { return values; }
  public String m_6940_(T v) { return v.m_7912_(); }
}
