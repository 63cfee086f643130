// Stand-in for Minecraft's CakeBlock: a cake with up to six bites taken.
package net.minecraft.world.level.block;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.phys.shapes.*;
/**
 * Has no use handler, so no bite is ever taken, unlike Minecraft, where using the cake eats a
 * slice.
 */
public class CakeBlock extends Block {
  public static final IntegerProperty f_51180_ = IntegerProperty.m_61631_("bites", 0, 6);
  public CakeBlock(BlockBehaviour.Properties p) { super(p); m_49959_(m_49966_().m_61124_(f_51180_, 0)); }
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_51180_); }
  public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Block.m_49796_(1 + s.m_61143_(f_51180_) * 2, 0, 1, 15, 8, 15); }
}
