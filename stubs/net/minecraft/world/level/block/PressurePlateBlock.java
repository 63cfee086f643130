// Stand-in for Minecraft's PressurePlateBlock.
package net.minecraft.world.level.block;
public class PressurePlateBlock extends BasePressurePlateBlock {
  /**
   * Unlike Minecraft, this takes no sensitivity argument.
   */
  public PressurePlateBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties p) { super(p); }
}
