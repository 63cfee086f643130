// Stand-in for Minecraft's BeetrootBlock: a crop with four ages.
package net.minecraft.world.level.block;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.block.state.properties.*;
public class BeetrootBlock extends CropBlock {
  public static final IntegerProperty f_49657_ = BlockStateProperties.f_61407_;
  /**
   * Grows at the plain crop rate; Minecraft's beetroot skips a third of its random ticks.
   */
  public BeetrootBlock(BlockBehaviour.Properties p) { super(p); }
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_49657_); }
  public IntegerProperty m_7959_() { return f_49657_; }
  public int m_7419_() { return 3; }
}
