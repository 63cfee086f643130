// Stand-in for Minecraft's DirectionProperty.
package net.minecraft.world.level.block.state.properties;
import java.util.*;
import java.util.function.Predicate;
import net.minecraft.core.Direction;
public class DirectionProperty extends EnumProperty<Direction> {
  protected DirectionProperty(String n, Collection<Direction> v) { super(n, Direction.class, v); }
  public static DirectionProperty m_61546_(String n, Predicate<Direction> p) { return new DirectionProperty(n, Arrays.stream(Direction.values()).filter(p).toList()); }
  public static DirectionProperty m_61549_(String n, Direction... v) { return new DirectionProperty(n, List.of(v)); }
}
