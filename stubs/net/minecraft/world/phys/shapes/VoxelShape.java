// Stand-in for Minecraft's VoxelShape: a union of boxes (no voxel grid).
package net.minecraft.world.phys.shapes;
import net.minecraft.core.*;
import net.minecraft.world.phys.*;
import java.util.*;
public class VoxelShape {
  final List<AABB> boxes;
  public VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }
  public boolean m_83281_() { return boxes.isEmpty(); }
  /**
   * Gives the shape's own unmodifiable list, unlike Minecraft, which builds a new mutable list.
   */
  public List<AABB> m_83299_() { return boxes; }
  public AABB m_83215_() { if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape."); AABB b = boxes.get(0); for (AABB o : boxes) b = b.m_82367_(o); return b; }
  public double m_83288_(Direction.Axis a) { return boxes.stream().mapToDouble(b -> b.m_82340_(a)).min().orElse(Double.POSITIVE_INFINITY); }
  public double m_83297_(Direction.Axis a) { return boxes.stream().mapToDouble(b -> b.m_82374_(a)).max().orElse(Double.NEGATIVE_INFINITY); }
  public VoxelShape m_83216_(double x, double y, double z) { return new VoxelShape(boxes.stream().map(b -> b.m_82386_(x, y, z)).toList()); }
  /**
   * Returns the shape unchanged, unlike Minecraft, which merges its boxes into fewer.
   */
  public VoxelShape m_83296_() { return this; }
  public void m_83286_(Shapes.DoubleLineConsumer c) { for (AABB b : boxes) c.m_83161_(b.f_82288_, b.f_82289_, b.f_82290_, b.f_82291_, b.f_82292_, b.f_82293_); }
  public BlockHitResult m_83220_(Vec3 from, Vec3 to, BlockPos pos) {
    if (boxes.isEmpty()) return null;
    Vec3 d = to.m_82546_(from); if (d.m_82556_() < 1e-7) return null;
    BlockHitResult best = null; double bestD = Double.MAX_VALUE;
    for (AABB b : boxes) {
      AABB w = b.m_82338_(pos);
      if (w.m_82390_(from)) return new BlockHitResult(from, Direction.m_122366_(-d.f_82479_, -d.f_82480_, -d.f_82481_), pos, true);
      Optional<Vec3> hit = w.m_82371_(from, to);
      if (hit.isPresent() && hit.get().m_82557_(from) < bestD) { bestD = hit.get().m_82557_(from); best = new BlockHitResult(hit.get(), face(w, hit.get()), pos, false); }
    }
    return best;
  }
  private static Direction face(AABB b, Vec3 p) {
    double[] dist = {Math.abs(p.f_82480_ - b.f_82289_), Math.abs(p.f_82480_ - b.f_82292_), Math.abs(p.f_82481_ - b.f_82290_), Math.abs(p.f_82481_ - b.f_82293_), Math.abs(p.f_82479_ - b.f_82288_), Math.abs(p.f_82479_ - b.f_82291_)};
    int k = 0; for (int i = 1; i < 6; i++) if (dist[i] < dist[k]) k = i;
    return Direction.m_122376_(k);
  }
  public String toString() { return "VoxelShape" + boxes; }
}
