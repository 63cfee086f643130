// Stand-in for Minecraft's BlockPos: immutable block coordinates, long packing, box iteration; MutableBlockPos inside.
package net.minecraft.core;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import java.util.*;
import java.util.stream.*;
public class BlockPos extends Vec3i {
  public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);
  public BlockPos(int x, int y, int z) { super(x, y, z); }
  public BlockPos(Vec3i v) { this(v.m_123341_(), v.m_123342_(), v.m_123343_()); }
  public static BlockPos m_274561_(double x, double y, double z) { return new BlockPos(Mth.m_14107_(x), Mth.m_14107_(y), Mth.m_14107_(z)); }
  public static BlockPos m_274446_(Position p) { return m_274561_(p.m_7096_(), p.m_7098_(), p.m_7094_()); }
  public static long m_121882_(int x, int y, int z) { return ((long)x & 0x3FFFFFFL) << 38 | ((long)y & 0xFFFL) | ((long)z & 0x3FFFFFFL) << 12; }
  public static int m_121983_(long l) { return (int)(l << 0 >> 38); }
  public static int m_122008_(long l) { return (int)(l << 52 >> 52); }
  public static int m_122015_(long l) { return (int)(l << 26 >> 38); }
  public static BlockPos m_122022_(long l) { return new BlockPos(m_121983_(l), m_122008_(l), m_122015_(l)); }
  public static long m_121910_(long l, Direction d) { return m_121915_(l, d.m_122429_(), d.m_122430_(), d.m_122431_()); }
  public static long m_121915_(long l, int dx, int dy, int dz) { return m_121882_(m_121983_(l) + dx, m_122008_(l) + dy, m_122015_(l) + dz); }
  public long m_121878_() { return m_121882_(m_123341_(), m_123342_(), m_123343_()); }
  public BlockPos m_7918_(int dx, int dy, int dz) { return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(m_123341_() + dx, m_123342_() + dy, m_123343_() + dz); }
  public BlockPos m_121955_(Vec3i v) { return m_7918_(v.m_123341_(), v.m_123342_(), v.m_123343_()); }
  public BlockPos m_121996_(Vec3i v) { return m_7918_(-v.m_123341_(), -v.m_123342_(), -v.m_123343_()); }
  public BlockPos m_7494_() { return m_121945_(Direction.UP); }
  public BlockPos m_6630_(int n) { return m_5484_(Direction.UP, n); }
  public BlockPos m_7495_() { return m_121945_(Direction.DOWN); }
  public BlockPos m_6625_(int n) { return m_5484_(Direction.DOWN, n); }
  public BlockPos m_122012_() { return m_121945_(Direction.NORTH); }
  public BlockPos m_122013_(int n) { return m_5484_(Direction.NORTH, n); }
  public BlockPos m_122019_() { return m_121945_(Direction.SOUTH); }
  public BlockPos m_122020_(int n) { return m_5484_(Direction.SOUTH, n); }
  public BlockPos m_122024_() { return m_121945_(Direction.WEST); }
  public BlockPos m_122025_(int n) { return m_5484_(Direction.WEST, n); }
  public BlockPos m_122029_() { return m_121945_(Direction.EAST); }
  public BlockPos m_122030_(int n) { return m_5484_(Direction.EAST, n); }
  public BlockPos m_121945_(Direction d) { return m_5484_(d, 1); }
  public BlockPos m_5484_(Direction d, int n) { return m_7918_(d.m_122429_() * n, d.m_122430_() * n, d.m_122431_() * n); }
  public BlockPos m_5487_(Direction.Axis a, int n) { return m_7918_(a == Direction.Axis.X ? n : 0, a == Direction.Axis.Y ? n : 0, a == Direction.Axis.Z ? n : 0); }
  public BlockPos m_175288_(int y) { return new BlockPos(m_123341_(), y, m_123343_()); }
  public BlockPos m_7954_(Rotation r) {
    int x = m_123341_(), y = m_123342_(), z = m_123343_();
    return switch (r) { case CLOCKWISE_90 -> new BlockPos(-z, y, x); case CLOCKWISE_180 -> new BlockPos(-x, y, -z); case COUNTERCLOCKWISE_90 -> new BlockPos(z, y, -x); default -> this; };
  }
  public BlockPos m_7724_(Vec3i o) { Vec3i c = super.m_7724_(o); return new BlockPos(c); }
  public Vec3 m_252807_() { return Vec3.m_82512_(this); }
  public BlockPos m_7949_() { return this; }
  public MutableBlockPos m_122032_() { return new MutableBlockPos(m_123341_(), m_123342_(), m_123343_()); }
  public static Iterable<BlockPos> m_121940_(BlockPos a, BlockPos b) {
    return m_121976_(Math.min(a.m_123341_(), b.m_123341_()), Math.min(a.m_123342_(), b.m_123342_()), Math.min(a.m_123343_(), b.m_123343_()),
      Math.max(a.m_123341_(), b.m_123341_()), Math.max(a.m_123342_(), b.m_123342_()), Math.max(a.m_123343_(), b.m_123343_()));
  }
  public static Iterable<BlockPos> m_121976_(int x0, int y0, int z0, int x1, int y1, int z1) {
    int w = x1 - x0 + 1, h = y1 - y0 + 1, d = z1 - z0 + 1; long n = (long)w * h * d;
    return () -> new Iterator<>() {
      final MutableBlockPos p = new MutableBlockPos(); long i;
      public boolean hasNext() { return w > 0 && h > 0 && d > 0 && i < n; }
      public BlockPos next() { if (!hasNext()) throw new NoSuchElementException(); long k = i++; int x = (int)(k % w); k /= w; int y = (int)(k % h); int z = (int)(k / h); return p.m_122178_(x0 + x, y0 + y, z0 + z); }
    };
  }
  public static Stream<BlockPos> m_121990_(BlockPos a, BlockPos b) { return StreamSupport.stream(m_121940_(a, b).spliterator(), false); }
  public static Stream<BlockPos> m_121919_(BoundingBox b) { return StreamSupport.stream(m_121976_(b.m_162395_(), b.m_162396_(), b.m_162398_(), b.m_162399_(), b.m_162400_(), b.m_162401_()).spliterator(), false); }
  public static Stream<BlockPos> m_121921_(AABB b) { return StreamSupport.stream(m_121976_(Mth.m_14107_(b.f_82288_), Mth.m_14107_(b.f_82289_), Mth.m_14107_(b.f_82290_), Mth.m_14107_(b.f_82291_), Mth.m_14107_(b.f_82292_), Mth.m_14107_(b.f_82293_)).spliterator(), false); }
  public static Stream<BlockPos> m_121985_(BlockPos c, int rx, int ry, int rz) { return StreamSupport.stream(m_121925_(c, rx, ry, rz).spliterator(), false); }
  /**
   * Positions are gathered eagerly into a list of immutable copies and sorted by Manhattan
   * distance, whereas Minecraft's version yields them lazily through one reused mutable cursor, so
   * the order among positions at equal distance may differ.
   */
  public static Iterable<BlockPos> m_121925_(BlockPos c, int rx, int ry, int rz) {
    List<BlockPos> out = new ArrayList<>();
    for (BlockPos p : m_121976_(c.m_123341_() - rx, c.m_123342_() - ry, c.m_123343_() - rz, c.m_123341_() + rx, c.m_123342_() + ry, c.m_123343_() + rz)) out.add(p.m_7949_());
    out.sort(Comparator.comparingInt(p -> p.m_123333_(c)));
    return out;
  }
  public static Optional<BlockPos> m_121930_(BlockPos c, int r, int h, java.util.function.Predicate<BlockPos> ok) {
    for (BlockPos p : m_121925_(c, r, h, r)) if (ok.test(p)) return Optional.of(p);
    return Optional.empty();
  }
  public static class MutableBlockPos extends BlockPos {
    public MutableBlockPos() { this(0, 0, 0); }
    public MutableBlockPos(int x, int y, int z) { super(x, y, z); }
    public MutableBlockPos(double x, double y, double z) { this(Mth.m_14107_(x), Mth.m_14107_(y), Mth.m_14107_(z)); }
    public BlockPos m_7918_(int dx, int dy, int dz) { return super.m_7918_(dx, dy, dz).m_7949_(); }
    public BlockPos m_5484_(Direction d, int n) { return super.m_5484_(d, n).m_7949_(); }
    public BlockPos m_7949_() { return new BlockPos(this); }
    public MutableBlockPos m_122178_(int x, int y, int z) { m_142451_(x); m_142448_(y); m_142443_(z); return this; }
    public MutableBlockPos m_122169_(double x, double y, double z) { return m_122178_(Mth.m_14107_(x), Mth.m_14107_(y), Mth.m_14107_(z)); }
    public MutableBlockPos m_122190_(Vec3i v) { return m_122178_(v.m_123341_(), v.m_123342_(), v.m_123343_()); }
    public MutableBlockPos m_122188_(long l) { return m_122178_(m_121983_(l), m_122008_(l), m_122015_(l)); }
    public MutableBlockPos m_122154_(Vec3i v, int dx, int dy, int dz) { return m_122178_(v.m_123341_() + dx, v.m_123342_() + dy, v.m_123343_() + dz); }
    public MutableBlockPos m_122159_(Vec3i v, Direction d) { return m_122154_(v, d.m_122429_(), d.m_122430_(), d.m_122431_()); }
    public MutableBlockPos m_122173_(Direction d) { return m_122175_(d, 1); }
    public MutableBlockPos m_122175_(Direction d, int n) { return m_122184_(d.m_122429_() * n, d.m_122430_() * n, d.m_122431_() * n); }
    public MutableBlockPos m_122184_(int dx, int dy, int dz) { return m_122178_(m_123341_() + dx, m_123342_() + dy, m_123343_() + dz); }
    public MutableBlockPos m_142451_(int v) { super.m_142451_(v); return this; }
    public MutableBlockPos m_142448_(int v) { super.m_142448_(v); return this; }
    public MutableBlockPos m_142443_(int v) { super.m_142443_(v); return this; }
  }
}
