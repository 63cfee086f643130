// Stand-in for Minecraft's CalibratedSculkSensorBlock: a sculk sensor with a facing.
package net.minecraft.world.level.block;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.block.state.properties.*;
public class CalibratedSculkSensorBlock extends SculkSensorBlock {
  public static final DirectionProperty f_276692_ = BlockStateProperties.f_61374_;
  public CalibratedSculkSensorBlock(BlockBehaviour.Properties p) { super(p); m_49959_(m_49966_().m_61124_(f_276692_, Direction.NORTH)); }
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { super.m_7926_(b); b.m_61104_(f_276692_); }
  /**
   * Starts from the default state, whereas Minecraft starts from the sculk sensor's own placement
   * state.
   */
  public BlockState m_5573_(BlockPlaceContext c) { return m_49966_().m_61124_(f_276692_, c.m_8125_()); }
}
