// Stand-in for Minecraft's LightBlock: an invisible light source of a set level; may be waterlogged.
package net.minecraft.world.level.block;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.phys.shapes.*;
/**
 * This stub has no use handler, so the level cannot be cycled with a light item as in Minecraft.
 */
public class LightBlock extends Block {
  public static final IntegerProperty f_153657_ = BlockStateProperties.f_61422_;
  public static final BooleanProperty f_153658_ = BlockStateProperties.f_61362_;
  public static final java.util.function.ToIntFunction<BlockState> f_153659_ = s -> s.m_61143_(f_153657_);
  public LightBlock(BlockBehaviour.Properties p) { super(p); m_49959_(m_49966_().m_61124_(f_153657_, 15).m_61124_(f_153658_, false)); }
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_153657_, f_153658_); }
  public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Shapes.m_83040_(); }
  public RenderShape m_7514_(BlockState s) { return RenderShape.INVISIBLE; }
}
