// Stand-in for Minecraft's ScaffoldingBlock: climbable; counts its distance from a supported column.
package net.minecraft.world.level.block;
import net.minecraft.core.*;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.phys.shapes.*;
public class ScaffoldingBlock extends Block {
  public static final IntegerProperty f_56012_ = BlockStateProperties.f_61388_;
  public static final BooleanProperty f_56013_ = BlockStateProperties.f_61362_, f_56014_ = BlockStateProperties.f_61427_;
  public ScaffoldingBlock(BlockBehaviour.Properties p) { super(p); m_49959_(m_49966_().m_61124_(f_56012_, 7).m_61124_(f_56013_, false).m_61124_(f_56014_, false)); }
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_56012_, f_56013_, f_56014_); }
  public VoxelShape m_5939_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Block.m_49796_(0, 14, 0, 16, 16, 16); }
  public static int m_56024_(BlockGetter l, BlockPos p) {
    BlockState below = l.m_8055_(p.m_7495_()); int d = 7;
    if (below.m_60734_() instanceof ScaffoldingBlock) d = below.m_61143_(f_56012_); else if (below.m_60783_(l, p.m_7495_(), Direction.UP)) return 0;
    for (Direction dir : Direction.Plane.HORIZONTAL) { BlockState o = l.m_8055_(p.m_121945_(dir)); if (o.m_60734_() instanceof ScaffoldingBlock) { d = Math.min(d, o.m_61143_(f_56012_) + 1); if (d == 1) break; } }
    return d;
  }
  public BlockState m_5573_(BlockPlaceContext c) { int d = m_56024_(c.m_43725_(), c.m_8083_()); return m_49966_().m_61124_(f_56012_, d); }
  public void m_6807_(BlockState s, Level l, BlockPos p, BlockState old, boolean moved) { if (!l.f_46443_) l.m_186460_(p, this, 1); }
  public BlockState m_7417_(BlockState s, Direction d, BlockState o, LevelAccessor l, BlockPos p, BlockPos op) { if (!l.m_5776_()) l.m_186460_(p, this, 1); return s; }
  public void m_213897_(BlockState s, ServerLevel l, BlockPos p, RandomSource r) {
    int d = m_56024_(l, p); BlockState n = s.m_61124_(f_56012_, d);
    // An already unsupported block at 7 is destroyed with drops, and a newly unsupported one only
    // stores 7. Minecraft makes the first fall as a block and destroys the second.
    if (d == 7) { if (s.m_61143_(f_56012_) == 7) l.m_46961_(p, true); else l.m_7731_(p, n, 3); } else if (n != s) l.m_7731_(p, n, 3);
  }
}
