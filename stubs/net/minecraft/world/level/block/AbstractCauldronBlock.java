// Stand-in for Minecraft's AbstractCauldronBlock: a cauldron shape; the comparator reads how full it is.
package net.minecraft.world.level.block;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.*;
public abstract class AbstractCauldronBlock extends Block {
  protected AbstractCauldronBlock(BlockBehaviour.Properties p) { super(p); }
  /**
   * Solid three-pixel floor; Minecraft's cauldron is hollow down to four pixels, with gaps cut
   * beneath.
   */
  public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Shapes.m_83124_(Block.m_49796_(0, 0, 0, 16, 3, 16), Block.m_49796_(0, 3, 0, 2, 16, 16), Block.m_49796_(14, 3, 0, 16, 16, 16), Block.m_49796_(2, 3, 0, 14, 16, 2), Block.m_49796_(2, 3, 14, 14, 16, 16)); }
  public boolean m_7357_(BlockState s, BlockGetter l, BlockPos p, PathComputationType t) { return false; }
  public boolean m_7278_(BlockState s) { return true; }
}
