// Stand-in for Minecraft's Shapes: making, joining and colliding box-list shapes.
package net.minecraft.world.phys.shapes;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import java.util.*;
public final class Shapes {
  private static final VoxelShape EMPTY = new VoxelShape(List.of()), BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));
  public static VoxelShape m_83040_() { return EMPTY; }
  public static VoxelShape m_83144_() { return BLOCK; }
  /**
   * Inverted bounds give the empty shape here, unlike Minecraft, which throws
   * IllegalArgumentException when a minimum exceeds its maximum.
   */
  public static VoxelShape m_83048_(double x0, double y0, double z0, double x1, double y1, double z1) { return x0 < x1 && y0 < y1 && z0 < z1 ? new VoxelShape(List.of(new AABB(x0, y0, z0, x1, y1, z1))) : EMPTY; }
  public static VoxelShape m_83064_(AABB b) { return m_83048_(b.f_82288_, b.f_82289_, b.f_82290_, b.f_82291_, b.f_82292_, b.f_82293_); }
  public static VoxelShape m_83110_(VoxelShape a, VoxelShape b) { List<AABB> l = new ArrayList<>(a.boxes); l.addAll(b.boxes); return new VoxelShape(l); }
  public static VoxelShape m_83124_(VoxelShape a, VoxelShape... more) { VoxelShape r = a; for (VoxelShape s : more) r = m_83110_(r, s); return r; }
  public static VoxelShape m_83113_(VoxelShape a, VoxelShape b, BooleanOp op) {
    if (op.m_82701_(true, true) && !op.m_82701_(true, false) && !op.m_82701_(false, true)) { List<AABB> l = new ArrayList<>(); for (AABB x : a.boxes) for (AABB y : b.boxes) if (x.m_82381_(y)) l.add(x.m_82323_(y)); return new VoxelShape(l); }
    if (op.m_82701_(true, false) && op.m_82701_(false, true)) return m_83110_(a, b);
    // An op keeping only the first shape returns a unchanged here, without subtracting b as
    // Minecraft does.
    return op.m_82701_(true, false) ? a : op.m_82701_(false, true) ? b : EMPTY;
  }
  public static boolean m_83157_(VoxelShape a, VoxelShape b, BooleanOp op) {
    boolean inter = false; for (AABB x : a.boxes) for (AABB y : b.boxes) if (x.m_82381_(y)) inter = true;
    // For that op this reports true for any non-empty a, even one that b covers fully.
    return op.m_82701_(true, true) && inter || op.m_82701_(true, false) && !a.m_83281_() || op.m_82701_(false, true) && !b.m_83281_();
  }
  public static double m_193135_(Direction.Axis axis, AABB box, Iterable<VoxelShape> shapes, double move) {
    for (VoxelShape s : shapes) for (AABB b : s.boxes) {
      if (Math.abs(move) < 1e-7) return 0;
      boolean overlap = true;
      for (Direction.Axis o : Direction.Axis.values()) if (o != axis && !(b.m_82340_(o) < box.m_82374_(o) - 1e-7 && b.m_82374_(o) > box.m_82340_(o) + 1e-7)) overlap = false;
      if (!overlap) continue;
      if (move > 0 && b.m_82340_(axis) >= box.m_82374_(axis) - 1e-7) move = Math.min(move, b.m_82340_(axis) - box.m_82374_(axis));
      else if (move < 0 && b.m_82374_(axis) <= box.m_82340_(axis) + 1e-7) move = Math.max(move, b.m_82374_(axis) - box.m_82340_(axis));
    }
    return move;
  }
  public interface DoubleLineConsumer { void m_83161_(double x0, double y0, double z0, double x1, double y1, double z1); }
}
