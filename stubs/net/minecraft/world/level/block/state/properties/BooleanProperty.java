// Stand-in for Minecraft's BooleanProperty.
package net.minecraft.world.level.block.state.properties;
import java.util.*;
public class BooleanProperty extends Property<Boolean> {
  private static final List<Boolean> V = List.of(true, false);
  protected BooleanProperty(String n) { super(n, Boolean.class); }
  public static BooleanProperty m_61465_(String n) { return new BooleanProperty(n); }
  public Collection<Boolean> m_6908_() { return V; }
  public String m_6940_(Boolean v) { return v.toString(); }
}
