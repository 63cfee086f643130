// Stand-in for Minecraft's TorchBlock: stands on a block top; no collision.
package net.minecraft.world.level.block;
import net.minecraft.core.*;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.phys.shapes.*;
public class TorchBlock extends Block {
  public TorchBlock(BlockBehaviour.Properties p) { super(p); }
  public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Block.m_49796_(6, 0, 6, 10, 10, 10); }
  public boolean m_7898_(BlockState s, LevelReader l, BlockPos p) { return Block.m_49863_(l, p.m_7495_(), Direction.UP); }
  public BlockState m_7417_(BlockState s, Direction d, BlockState o, LevelAccessor l, BlockPos p, BlockPos op) { return d == Direction.DOWN && !s.m_60710_(l, p) ? Blocks.f_50016_.m_49966_() : s; }
}
