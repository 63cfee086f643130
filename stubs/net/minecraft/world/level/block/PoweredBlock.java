// Stand-in for Minecraft's PoweredBlock: the block of redstone, a constant signal of 15.
package net.minecraft.world.level.block;
import net.minecraft.core.*;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.*;
public class PoweredBlock extends Block {
  public PoweredBlock(BlockBehaviour.Properties p) { super(p); }
  public boolean m_7899_(BlockState s) { return true; }
  public int m_6378_(BlockState s, BlockGetter l, BlockPos p, Direction d) { return 15; }
}
