// Stand-in for Minecraft's SkullBlock: a head standing on a block, turned in 16 steps.
package net.minecraft.world.level.block;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.phys.shapes.*;
public class SkullBlock extends AbstractSkullBlock {
  public static final IntegerProperty f_56314_ = BlockStateProperties.f_61390_;
  public SkullBlock(BlockBehaviour.Properties p) { super(p); m_49959_(m_49966_().m_61124_(f_56314_, 0)); }
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_56314_); }
  public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Block.m_49796_(4, 0, 4, 12, 8, 12); }
  public BlockState m_5573_(BlockPlaceContext c) { return m_49966_().m_61124_(f_56314_, Math.floorMod(Math.round((180 + c.m_7074_()) * 16 / 360f), 16)); }
}
