// Stand-in for Minecraft's BaseRailBlock: a flat rail piece.
package net.minecraft.world.level.block;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.phys.shapes.*;
public abstract class BaseRailBlock extends Block {
  protected BaseRailBlock(BlockBehaviour.Properties p) { super(p); }
  /**
   * Always two pixels high; Minecraft gives sloped rails a half-block shape.
   */
  public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Block.m_49796_(0, 0, 0, 16, 2, 16); }
}
