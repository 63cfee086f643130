// Stand-in for Minecraft's TripWireHookBlock: a hook on a block's side.
package net.minecraft.world.level.block;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.block.state.properties.*;
public class TripWireHookBlock extends Block {
  public static final DirectionProperty f_57667_ = HorizontalDirectionalBlock.f_54117_;
  public static final BooleanProperty f_57668_ = BlockStateProperties.f_61448_;
  public TripWireHookBlock(BlockBehaviour.Properties p) { super(p); m_49959_(m_49966_().m_61124_(f_57667_, Direction.NORTH).m_61124_(f_57668_, false)); }
  /**
   * The real hook's attached state, shape and wire handling are absent, so only facing and powered
   * exist.
   */
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_57667_, f_57668_); }
}
