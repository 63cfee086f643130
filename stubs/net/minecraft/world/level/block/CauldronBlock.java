// Stand-in for Minecraft's CauldronBlock: the empty cauldron.
package net.minecraft.world.level.block;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.*;
public class CauldronBlock extends AbstractCauldronBlock {
  public CauldronBlock(BlockBehaviour.Properties p) { super(p); }
  public int m_6782_(BlockState s, Level l, BlockPos p) { return 0; }
}
