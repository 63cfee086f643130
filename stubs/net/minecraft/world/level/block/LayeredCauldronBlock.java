// Stand-in for Minecraft's LayeredCauldronBlock: a cauldron holding one to three levels of water.
package net.minecraft.world.level.block;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.block.state.properties.*;
/**
 * Unlike Minecraft, entities inside are not extinguished.
 */
public class LayeredCauldronBlock extends AbstractCauldronBlock {
  public static final IntegerProperty f_153514_ = BlockStateProperties.f_61418_;
  public LayeredCauldronBlock(BlockBehaviour.Properties p) { super(p); m_49959_(m_49966_().m_61124_(f_153514_, 1)); }
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_153514_); }
  public int m_6782_(BlockState s, Level l, BlockPos p) { return s.m_61143_(f_153514_); }
}
