// Stand-in for Minecraft's IntegerProperty: values min..max.
package net.minecraft.world.level.block.state.properties;
import java.util.*;
public class IntegerProperty extends Property<Integer> {
  private final List<Integer> values = new ArrayList<>(); public final int f_223000_, f_223001_;
  protected IntegerProperty(String n, int min, int max) {
    super(n, Integer.class); if (min < 0 || max <= min) throw new IllegalArgumentException("Bad range for " + n);
    f_223000_ = min; f_223001_ = max; for (int i = min; i <= max; i++) values.add(i);
  }
  public static IntegerProperty m_61631_(String n, int min, int max) { return new IntegerProperty(n, min, max); }
  public Collection<Integer> m_6908_() { return values; }
  public String m_6940_(Integer v) { return v.toString(); }
}
