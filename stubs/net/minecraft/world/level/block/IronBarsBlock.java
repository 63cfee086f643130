// Stand-in for Minecraft's IronBarsBlock: bars and glass panes; join each other, walls and solid faces.
package net.minecraft.world.level.block;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.*;
public class IronBarsBlock extends CrossCollisionBlock {
  public IronBarsBlock(BlockBehaviour.Properties p) { super(1, 1, 16, 16, p); }
  /**
   * Minecraft excludes more blocks than leaves.
   */
  protected boolean connects(BlockState o, boolean sturdy, Direction d) { Block b = o.m_60734_(); return b instanceof IronBarsBlock || b instanceof WallBlock || sturdy && !(b instanceof LeavesBlock); }
}
