// Stand-in for Minecraft's BlockHitResult: a hit on a block face.
package net.minecraft.world.phys;
import net.minecraft.core.*;
public class BlockHitResult extends HitResult {
  private final Direction dir; private final BlockPos pos; private final boolean miss, inside;
  public BlockHitResult(Vec3 at, Direction d, BlockPos p, boolean inside) { this(false, at, d, p, inside); }
  private BlockHitResult(boolean miss, Vec3 at, Direction d, BlockPos p, boolean inside) { super(at); this.miss = miss; dir = d; pos = p; this.inside = inside; }
  public static BlockHitResult m_82426_(Vec3 at, Direction d, BlockPos p) { return new BlockHitResult(true, at, d, p, false); }
  public BlockHitResult m_82432_(Direction d) { return new BlockHitResult(miss, f_82445_, d, pos, inside); }
  public BlockHitResult m_82430_(BlockPos p) { return new BlockHitResult(miss, f_82445_, dir, p, inside); }
  public BlockPos m_82425_() { return pos; }
  public Direction m_82434_() { return dir; }
  public boolean m_82436_() { return inside; }
  public Type m_6662_() { return miss ? Type.MISS : Type.BLOCK; }
}
