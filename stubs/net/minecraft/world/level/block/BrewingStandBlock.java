// Stand-in for Minecraft's BrewingStandBlock: shows which of its three bottle slots are filled; using it opens its menu, its block entity brews on the server.
package net.minecraft.world.level.block;
import net.minecraft.core.BlockPos;
import net.minecraft.world.*;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.entity.*;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.*;
/**
 * Lacks any comparator output, unlike Minecraft's brewing stand, which reports a signal from its
 * contents.
 */
public class BrewingStandBlock extends BaseEntityBlock {
  public static final BooleanProperty[] f_50905_ = {BlockStateProperties.f_61436_, BlockStateProperties.f_61437_, BlockStateProperties.f_61438_};
  public BrewingStandBlock(BlockBehaviour.Properties p) { super(p); m_49959_(m_49966_().m_61124_(f_50905_[0], false).m_61124_(f_50905_[1], false).m_61124_(f_50905_[2], false)); }
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_50905_); }
  public RenderShape m_7514_(BlockState s) { return RenderShape.MODEL; }
  public BlockEntity m_142194_(BlockPos p, BlockState s) { return new BrewingStandBlockEntity(p, s); }
  public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level l, BlockState s, BlockEntityType<T> t) { return l.f_46443_ ? null : m_152132_(t, BlockEntityType.f_58927_, BrewingStandBlockEntity::tick); }
  /**
   * Opening the menu awards no statistic here, unlike Minecraft, which counts each use of a
   * brewing stand.
   */
  public InteractionResult m_6227_(BlockState s, Level l, BlockPos p, Player pl, InteractionHand h, BlockHitResult hit) { if (!l.f_46443_) pl.m_5893_(s.m_60750_(l, p)); return InteractionResult.m_19078_(l.f_46443_); }
  public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Shapes.m_83110_(Block.m_49796_(1, 0, 1, 15, 2, 15), Block.m_49796_(7, 0, 7, 9, 14, 9)); }
  public void m_6810_(BlockState s, Level l, BlockPos p, BlockState n, boolean moved) {
    if (!s.m_60713_(n.m_60734_()) && l.m_7702_(p) instanceof Container c) Containers.m_19002_(l, p, c);
    super.m_6810_(s, l, p, n, moved);
  }
}
