// Stand-in for Minecraft's SignBlock: a sign holding its text in a block entity.
package net.minecraft.world.level.block;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.entity.*;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.phys.shapes.*;
/**
 * This stub has no use handler, so signs cannot be edited or dyed here as in Minecraft.
 */
public abstract class SignBlock extends BaseEntityBlock {
  public static final BooleanProperty f_56268_ = BlockStateProperties.f_61362_;
  protected SignBlock(BlockBehaviour.Properties p) { super(p); }
  public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Block.m_49796_(4, 0, 4, 12, 16, 12); }
  public VoxelShape m_5939_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Shapes.m_83040_(); }
  public BlockEntity m_142194_(BlockPos p, BlockState s) { return new SignBlockEntity(p, s); }
}
