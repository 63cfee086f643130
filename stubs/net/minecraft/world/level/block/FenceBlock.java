// Stand-in for Minecraft's FenceBlock: joins other fences, gates and solid faces; collides 1.5 blocks high.
package net.minecraft.world.level.block;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.*;
public class FenceBlock extends CrossCollisionBlock {
  public FenceBlock(BlockBehaviour.Properties p) { super(2, 1, 16, 24, p); }
  /**
   * Minecraft keeps wooden and other fences apart and refuses more blocks than leaves.
   */
  protected boolean connects(BlockState o, boolean sturdy, Direction d) {
    Block b = o.m_60734_(); return b instanceof FenceBlock || b instanceof FenceGateBlock && FenceGateBlock.m_53378_(o, d) || sturdy && !(b instanceof LeavesBlock);
  }
}
