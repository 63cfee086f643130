// Stand-in for Minecraft's AnvilBlock: a falling block that faces a horizontal direction.
package net.minecraft.world.level.block;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
/**
 * No use handler, so nothing opens, unlike Minecraft's anvil and its repair menu.
 */
public class AnvilBlock extends FallingBlock {
  public static final DirectionProperty f_48764_ = HorizontalDirectionalBlock.f_54117_;
  public AnvilBlock(BlockBehaviour.Properties p) { super(p); m_49959_(m_49966_().m_61124_(f_48764_, Direction.NORTH)); }
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_48764_); }
  public BlockState m_5573_(BlockPlaceContext c) { return m_49966_().m_61124_(f_48764_, c.m_8125_().m_122427_()); }
}
