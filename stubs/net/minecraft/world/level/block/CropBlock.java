// Stand-in for Minecraft's CropBlock: grows an age step on random ticks while on farmland; ripe at max age.
package net.minecraft.world.level.block;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.phys.shapes.*;
public class CropBlock extends BushBlock {
  public static final IntegerProperty f_52244_ = BlockStateProperties.f_61409_;
  public CropBlock(BlockBehaviour.Properties p) { super(p); m_49959_(m_49966_().m_61124_(m_7959_(), 0)); }
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_52244_); }
  public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Block.m_49796_(0, 0, 0, 16, 2 + 14 * m_52305_(s) / (double) m_7419_(), 16); }
  protected boolean m_6266_(BlockState s, BlockGetter l, BlockPos p) { return s.m_60713_(Blocks.f_50093_); }
  public IntegerProperty m_7959_() { return f_52244_; }
  public int m_7419_() { return 7; }
  public int m_52305_(BlockState s) { return s.m_61143_(m_7959_()); }
  public BlockState m_52289_(int age) { return m_49966_().m_61124_(m_7959_(), age); }
  public final boolean m_52307_(BlockState s) { return m_52305_(s) >= m_7419_(); }
  public boolean m_6724_(BlockState s) { return !m_52307_(s); }
  public void m_213898_(BlockState s, ServerLevel l, BlockPos p, RandomSource r) {
    int age = m_52305_(s);
    BlockState soil = l.m_8055_(p.m_7495_());
    // The odds are fixed here, one in three on moist farmland and one in seven otherwise, whereas
    // Minecraft derives them from a growth speed that also weighs nearby farmland and crops.
    if (age < m_7419_() && l.m_45524_(p, 0) >= 9 && r.m_188503_(soil.m_60713_(Blocks.f_50093_) && soil.m_61143_(FarmBlock.f_53243_) > 0 ? 3 : 7) == 0) l.m_7731_(p, m_52289_(age + 1), 2);
  }
}
