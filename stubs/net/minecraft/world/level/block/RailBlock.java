// Stand-in for Minecraft's RailBlock.
package net.minecraft.world.level.block;
public class RailBlock extends BaseRailBlock {
  public RailBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties p) { super(p); }
}
