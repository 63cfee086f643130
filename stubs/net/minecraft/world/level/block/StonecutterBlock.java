// Stand-in for Minecraft's StonecutterBlock: a facing workstation block.
package net.minecraft.world.level.block;
import net.minecraft.core.*;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.phys.shapes.*;
/**
 * There is no use handler, so clicking opens no cutting screen, as the real block does.
 */
public class StonecutterBlock extends Block {
  public static final DirectionProperty f_57063_ = HorizontalDirectionalBlock.f_54117_;
  public StonecutterBlock(BlockBehaviour.Properties p) { super(p); m_49959_(m_49966_().m_61124_(f_57063_, Direction.NORTH)); }
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_57063_); }
  public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Block.m_49796_(0, 0, 0, 16, 9, 16); }
  public BlockState m_5573_(BlockPlaceContext c) { return m_49966_().m_61124_(f_57063_, c.m_8125_().m_122424_()); }
}
