// Stand-in for Minecraft's CarpetBlock: a one-pixel layer needing something below.
package net.minecraft.world.level.block;
import net.minecraft.core.*;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.phys.shapes.*;
public class CarpetBlock extends Block {
  public CarpetBlock(BlockBehaviour.Properties p) { super(p); }
  public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Block.m_49796_(0, 0, 0, 16, 1, 16); }
  public boolean m_7898_(BlockState s, LevelReader l, BlockPos p) { return !l.m_46859_(p.m_7495_()); }
  public BlockState m_7417_(BlockState s, Direction d, BlockState o, LevelAccessor l, BlockPos p, BlockPos op) { return !s.m_60710_(l, p) ? Blocks.f_50016_.m_49966_() : s; }
}
