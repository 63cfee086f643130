// Stand-in for Minecraft's FlowerPotBlock: a pot, empty or holding one plant.
package net.minecraft.world.level.block;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.phys.shapes.*;
/**
 * Unlike Minecraft, using the pot does nothing here.
 */
public class FlowerPotBlock extends Block {
  private final Block content;
  public FlowerPotBlock(Block content, BlockBehaviour.Properties p) { super(p); this.content = content; }
  public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Block.m_49796_(5, 0, 5, 11, 6, 11); }
}
