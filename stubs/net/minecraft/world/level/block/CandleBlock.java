// Stand-in for Minecraft's CandleBlock: one to four candles, lit or not.
package net.minecraft.world.level.block;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.phys.shapes.*;
public class CandleBlock extends Block {
  public static final IntegerProperty f_152790_ = BlockStateProperties.f_155997_;
  public static final BooleanProperty f_152791_ = BlockStateProperties.f_61443_, f_152792_ = BlockStateProperties.f_61362_;
  public CandleBlock(BlockBehaviour.Properties p) { super(p); m_49959_(m_49966_().m_61124_(f_152790_, 1).m_61124_(f_152791_, false).m_61124_(f_152792_, false)); }
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_152790_, f_152791_, f_152792_); }
  /**
   * One fixed box for every count, whereas Minecraft's shape grows as candles are added.
   */
  public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Block.m_49796_(5, 0, 5, 11, 6, 11); }
  public boolean m_6864_(BlockState s, BlockPlaceContext c) { return !c.m_7078_() && c.m_43722_().m_150930_(m_5456_()) && s.m_61143_(f_152790_) < 4 || super.m_6864_(s, c); }
  public BlockState m_5573_(BlockPlaceContext c) { BlockState s = c.m_43725_().m_8055_(c.m_8083_()); return s.m_60713_(this) ? s.m_61122_(f_152790_) : m_49966_(); }
}
