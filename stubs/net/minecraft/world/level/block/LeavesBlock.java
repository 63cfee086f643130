// Stand-in for Minecraft's LeavesBlock: leaves keep their distance to a log; unpersistent ones too far away decay.
package net.minecraft.world.level.block;
import net.minecraft.core.*;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.block.state.properties.*;
public class LeavesBlock extends Block {
  public static final IntegerProperty f_54418_ = BlockStateProperties.f_61414_;
  public static final BooleanProperty f_54419_ = BlockStateProperties.f_61447_, f_221367_ = BlockStateProperties.f_61362_;
  public LeavesBlock(BlockBehaviour.Properties p) { super(p); m_49959_(m_49966_().m_61124_(f_54418_, 7).m_61124_(f_54419_, false).m_61124_(f_221367_, false)); }
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_54418_, f_54419_, f_221367_); }
  public boolean m_6724_(BlockState s) { return s.m_61143_(f_54418_) == 7 && !s.m_61143_(f_54419_); }
  public void m_213898_(BlockState s, ServerLevel l, BlockPos p, RandomSource r) { if (m_6724_(s)) { Block.m_49950_(s, l, p); l.m_7471_(p, false); } }
  public void m_213897_(BlockState s, ServerLevel l, BlockPos p, RandomSource r) { l.m_7731_(p, distance(s, l, p), 3); }
  public BlockState m_7417_(BlockState s, Direction d, BlockState o, LevelAccessor l, BlockPos p, BlockPos op) {
    int n = dist(o) + 1; if (n != 1 || s.m_61143_(f_54418_) != n) l.m_186460_(p, this, 1); return s;
  }
  private static BlockState distance(BlockState s, LevelAccessor l, BlockPos p) {
    int d = 7; for (Direction dir : Direction.values()) { d = Math.min(d, dist(l.m_8055_(p.m_121945_(dir))) + 1); if (d == 1) break; }
    return s.m_61124_(f_54418_, d);
  }
  private static int dist(BlockState s) { return s.m_204336_(BlockTags.f_13106_) ? 0 : s.m_60734_() instanceof LeavesBlock ? s.m_61143_(f_54418_) : 7; }
  /**
   * Placed leaves are never waterlogged here, while Minecraft sets the waterlogged flag when
   * leaves are placed in water.
   */
  public BlockState m_5573_(BlockPlaceContext c) { return distance(m_49966_().m_61124_(f_54419_, true), c.m_43725_(), c.m_8083_()); }
}
