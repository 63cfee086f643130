// Stand-in for Minecraft's ChainBlock: a thin pillar.
package net.minecraft.world.level.block;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.phys.shapes.*;
public class ChainBlock extends RotatedPillarBlock {
  public ChainBlock(BlockBehaviour.Properties p) { super(p); }
  public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
    return switch (s.m_61143_(f_55923_)) { case X -> Block.m_49796_(0, 6.5, 6.5, 16, 9.5, 9.5); case Y -> Block.m_49796_(6.5, 0, 6.5, 9.5, 16, 9.5); case Z -> Block.m_49796_(6.5, 6.5, 0, 9.5, 9.5, 16); };
  }
}
