// Stand-in for Minecraft's WallSkullBlock: a head fixed to a block's side.
package net.minecraft.world.level.block;
import net.minecraft.core.*;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.phys.shapes.*;
public class WallSkullBlock extends AbstractSkullBlock {
  public static final DirectionProperty f_58097_ = HorizontalDirectionalBlock.f_54117_;
  /**
   * With no placement hook, the head is not turned away from the clicked wall, as it is for the
   * real wall skull.
   */
  public WallSkullBlock(BlockBehaviour.Properties p) { super(p); m_49959_(m_49966_().m_61124_(f_58097_, Direction.NORTH)); }
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_58097_); }
  public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
    return switch (s.m_61143_(f_58097_)) { case SOUTH -> Block.m_49796_(4, 4, 0, 12, 12, 8); case WEST -> Block.m_49796_(8, 4, 4, 16, 12, 12); case EAST -> Block.m_49796_(0, 4, 4, 8, 12, 12); default -> Block.m_49796_(4, 4, 8, 12, 12, 16); };
  }
}
