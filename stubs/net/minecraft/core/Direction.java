// Stand-in for Minecraft's Direction: the six faces with axes, planes, rotation and lookups.
package net.minecraft.core;
import net.minecraft.util.*;
import net.minecraft.world.entity.Entity;
import java.util.*;
import java.util.function.Predicate;
public enum Direction implements StringRepresentable {
  DOWN(0, 1, -1, "down", AxisDirection.NEGATIVE, Axis.Y, 0, -1, 0), UP(1, 0, -1, "up", AxisDirection.POSITIVE, Axis.Y, 0, 1, 0),
  NORTH(2, 3, 2, "north", AxisDirection.NEGATIVE, Axis.Z, 0, 0, -1), SOUTH(3, 2, 0, "south", AxisDirection.POSITIVE, Axis.Z, 0, 0, 1),
  WEST(4, 5, 1, "west", AxisDirection.NEGATIVE, Axis.X, -1, 0, 0), EAST(5, 4, 3, "east", AxisDirection.POSITIVE, Axis.X, 1, 0, 0);
  private final int d3, opp, d2; private final String name; private final AxisDirection ad; private final Axis axis; private final Vec3i normal;
  Direction(int d3, int opp, int d2, String name, AxisDirection ad, Axis axis, int x, int y, int z) { this.d3 = d3; this.opp = opp; this.d2 = d2; this.name = name; this.ad = ad; this.axis = axis; this.normal = new Vec3i(x, y, z); }
  private static final Direction[] BY2D = {SOUTH, WEST, NORTH, EAST};
  public int m_122411_() { return d3; }
  public int m_122416_() { return d2; }
  public AxisDirection m_122421_() { return ad; }
  public Axis m_122434_() { return axis; }
  public Direction m_122424_() { return values()[opp]; }
  public Direction m_122427_() { return switch (this) { case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH; default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this); }; }
  /**
   * For UP and DOWN this throws with the clockwise message, while Minecraft's own
   * counter-clockwise method throws with a message of its own.
   */
  public Direction m_122428_() { return m_122427_().m_122424_(); }
  public int m_122429_() { return normal.m_123341_(); }
  public int m_122430_() { return normal.m_123342_(); }
  public int m_122431_() { return normal.m_123343_(); }
  public Vec3i m_122436_() { return normal; }
  public float m_122435_() { return (d2 & 3) * 90f; }
  public String m_122433_() { return name; }
  public String m_7912_() { return name; }
  public String toString() { return name; }
  public static Direction m_122376_(int i) { return values()[Math.abs(i % 6)]; }
  public static Direction m_122407_(int i) { return BY2D[Math.abs(i % 4)]; }
  public static Direction m_122364_(double yaw) { return m_122407_(Mth.m_14107_(yaw / 90.0 + 0.5) & 3); }
  public static Direction m_122402_(String n) { for (Direction d : values()) if (d.name.equals(n)) return d; return null; }
  public static Direction m_122378_(int x, int y, int z) { for (Direction d : values()) if (d.m_122429_() == x && d.m_122430_() == y && d.m_122431_() == z) return d; return null; }
  public static Direction m_122366_(double x, double y, double z) { return m_122372_((float)x, (float)y, (float)z); }
  public static Direction m_122372_(float x, float y, float z) {
    Direction best = NORTH; float max = Float.MIN_VALUE;
    for (Direction d : values()) { float f = x * d.m_122429_() + y * d.m_122430_() + z * d.m_122431_(); if (f > max) { max = f; best = d; } }
    return best;
  }
  /**
   * The arguments come in the order axis then axis direction, the reverse of Minecraft's method,
   * and the exception carries no message.
   */
  public static Direction m_122387_(Axis a, AxisDirection ad) { for (Direction d : values()) if (d.axis == a && d.ad == ad) return d; throw new IllegalArgumentException(); }
  public static Direction m_235672_(RandomSource r) { return values()[r.m_188503_(6)]; }
  public static Direction[] m_122382_(Entity e) {
    float xr = e.m_5686_(1f) * (float)(Math.PI / 180), yr = -e.m_5675_(1f) * (float)(Math.PI / 180);
    double x = Math.sin(yr) * Math.cos(xr), y = -Math.sin(xr), z = Math.cos(yr) * Math.cos(xr);
    Direction[] all = values().clone();
    Arrays.sort(all, Comparator.comparingDouble(d -> -(x * d.m_122429_() + y * d.m_122430_() + z * d.m_122431_())));
    return all;
  }
  public enum Axis implements StringRepresentable, Predicate<Direction> {
    X("x"), Y("y"), Z("z");
    private final String name;
    Axis(String n) { name = n; }
    public boolean m_122478_() { return this == Y; }
    public boolean m_122479_() { return this != Y; }
    public String m_122477_() { return name; }
    public String m_7912_() { return name; }
    public int m_7863_(int x, int y, int z) { return this == X ? x : this == Y ? y : z; }
    public double m_6150_(double x, double y, double z) { return this == X ? x : this == Y ? y : z; }
    public boolean test(Direction d) { return d != null && d.m_122434_() == this; }
    public Plane m_122480_() { return this == Y ? Plane.VERTICAL : Plane.HORIZONTAL; }
    public static Axis m_235688_(RandomSource r) { return values()[r.m_188503_(3)]; }
  }
  public enum AxisDirection {
    POSITIVE(1), NEGATIVE(-1);
    private final int step;
    AxisDirection(int s) { step = s; }
    public int m_122540_() { return step; }
    public AxisDirection m_122541_() { return this == POSITIVE ? NEGATIVE : POSITIVE; }
  }
  public enum Plane implements Iterable<Direction>, Predicate<Direction> {
    HORIZONTAL(NORTH, EAST, SOUTH, WEST), VERTICAL(UP, DOWN);
    private final Direction[] faces;
    Plane(Direction... f) { faces = f; }
    public Iterator<Direction> iterator() { return Arrays.asList(faces).iterator(); }
    public java.util.stream.Stream<Direction> m_122557_() { return Arrays.stream(faces); }
    public Direction m_235690_(RandomSource r) { return faces[r.m_188503_(faces.length)]; }
    public boolean test(Direction d) { return d != null && Arrays.asList(faces).contains(d); }
  }
}
