// Stand-in for Minecraft's AbstractSkullBlock: a mob head (no block entity kept here).
package net.minecraft.world.level.block;
import net.minecraft.world.level.block.state.BlockBehaviour;
public abstract class AbstractSkullBlock extends Block {
  protected AbstractSkullBlock(BlockBehaviour.Properties p) { super(p); }
}
