// Stand-in for Minecraft's RespawnAnchorBlock.
package net.minecraft.world.level.block;
import net.minecraft.world.level.block.state.BlockBehaviour;
/**
 * Unlike Minecraft, there is no charge property.
 */
public class RespawnAnchorBlock extends Block {
  public RespawnAnchorBlock(BlockBehaviour.Properties p) { super(p); }
}
