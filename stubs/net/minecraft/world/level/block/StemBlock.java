// Stand-in for Minecraft's StemBlock: a pumpkin or melon stem growing on farmland.
package net.minecraft.world.level.block;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.block.state.properties.*;
public class StemBlock extends BushBlock {
  public static final IntegerProperty f_57005_ = BlockStateProperties.f_61409_;
  public StemBlock(BlockBehaviour.Properties p) { super(p); m_49959_(m_49966_().m_61124_(f_57005_, 0)); }
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_57005_); }
  protected boolean m_6266_(BlockState s, BlockGetter l, BlockPos p) { return s.m_60713_(Blocks.f_50093_); }
  public boolean m_6724_(BlockState s) { return s.m_61143_(f_57005_) < 7; }
  /**
   * Grows with a fixed 1-in-5 chance, with no light check and no fruit at age 7, unlike the real
   * stem.
   */
  public void m_213898_(BlockState s, ServerLevel l, BlockPos p, RandomSource r) { int a = s.m_61143_(f_57005_); if (a < 7 && r.m_188503_(5) == 0) l.m_7731_(p, s.m_61124_(f_57005_, a + 1), 2); }
}
