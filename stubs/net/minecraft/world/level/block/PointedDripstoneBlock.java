// Stand-in for Minecraft's PointedDripstoneBlock: a dripstone segment pointing up or down.
package net.minecraft.world.level.block;
import net.minecraft.core.*;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.phys.shapes.*;
public class PointedDripstoneBlock extends Block {
  public static final DirectionProperty f_154009_ = BlockStateProperties.f_154938_;
  public static final EnumProperty<DripstoneThickness> f_154010_ = BlockStateProperties.f_156006_;
  public static final BooleanProperty f_154011_ = BlockStateProperties.f_61362_;
  public PointedDripstoneBlock(BlockBehaviour.Properties p) { super(p); m_49959_(m_49966_().m_61124_(f_154009_, Direction.UP).m_61124_(f_154010_, DripstoneThickness.TIP).m_61124_(f_154011_, false)); }
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_154009_, f_154010_, f_154011_); }
  /**
   * Downward and merged tips get the upward tip box here, and thicker parts share one box, where
   * Minecraft sizes each part separately.
   */
  public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return s.m_61143_(f_154010_) == DripstoneThickness.TIP || s.m_61143_(f_154010_) == DripstoneThickness.TIP_MERGE ? Block.m_49796_(5, 0, 5, 11, 11, 11) : Block.m_49796_(3, 0, 3, 13, 16, 13); }
}
