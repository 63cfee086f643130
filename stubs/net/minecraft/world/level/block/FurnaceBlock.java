// Stand-in for Minecraft's FurnaceBlock.
package net.minecraft.world.level.block;
public class FurnaceBlock extends AbstractFurnaceBlock {
  public FurnaceBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties p) { super(p); }
  public net.minecraft.world.level.block.entity.BlockEntity m_142194_(net.minecraft.core.BlockPos p, net.minecraft.world.level.block.state.BlockState s) { return new net.minecraft.world.level.block.entity.FurnaceBlockEntity(p, s); }
}
