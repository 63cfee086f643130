// Stand-in for Minecraft's HopperBlock: points down or sideways; a redstone signal disables it; its block entity moves items.
package net.minecraft.world.level.block;
import javax.annotation.Nullable;
import net.minecraft.core.*;
import net.minecraft.world.*;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.entity.*;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.*;
public class HopperBlock extends BaseEntityBlock {
  public static final DirectionProperty f_54021_ = BlockStateProperties.f_61373_;
  public static final BooleanProperty f_54022_ = BlockStateProperties.f_61431_;
  public HopperBlock(BlockBehaviour.Properties p) { super(p); m_49959_(m_49966_().m_61124_(f_54021_, Direction.DOWN).m_61124_(f_54022_, true)); }
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_54021_, f_54022_); }
  public RenderShape m_7514_(BlockState s) { return RenderShape.MODEL; }
  /**
   * This shape lacks the spout and hollow bowl of Minecraft's hopper.
   */
  public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Shapes.m_83110_(Block.m_49796_(0, 10, 0, 16, 16, 16), Block.m_49796_(4, 4, 4, 12, 10, 12)); }
  public BlockEntity m_142194_(BlockPos p, BlockState s) { return new HopperBlockEntity(p, s); }
  @Nullable public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level l, BlockState s, BlockEntityType<T> t) { return l.f_46443_ ? null : m_152132_(t, BlockEntityType.f_58933_, HopperBlockEntity::m_155573_); }
  public BlockState m_5573_(BlockPlaceContext c) { Direction d = c.m_43719_().m_122424_(); return m_49966_().m_61124_(f_54021_, d.m_122434_() == Direction.Axis.Y ? Direction.DOWN : d).m_61124_(f_54022_, true); }
  public void m_6807_(BlockState s, Level l, BlockPos p, BlockState old, boolean moved) { if (!old.m_60713_(s.m_60734_())) check(l, p, s); }
  public void m_6861_(BlockState s, Level l, BlockPos p, Block from, BlockPos fp, boolean moved) { check(l, p, s); }
  private void check(Level l, BlockPos p, BlockState s) { boolean on = !l.m_276867_(p); if (on != s.m_61143_(f_54022_)) l.m_7731_(p, s.m_61124_(f_54022_, on), 2); }
  public InteractionResult m_6227_(BlockState s, Level l, BlockPos p, Player pl, InteractionHand h, BlockHitResult hit) {
    if (l.f_46443_) return InteractionResult.SUCCESS;
    // Unlike Minecraft, opening the hopper awards no statistic.
    if (l.m_7702_(p) instanceof HopperBlockEntity be) pl.m_5893_(be);
    return InteractionResult.CONSUME;
  }
  public void m_6810_(BlockState s, Level l, BlockPos p, BlockState n, boolean moved) {
    if (!s.m_60713_(n.m_60734_()) && l.m_7702_(p) instanceof Container c) { Containers.m_19002_(l, p, c); l.m_46717_(p, this); }
    super.m_6810_(s, l, p, n, moved);
  }
  public boolean m_7278_(BlockState s) { return true; }
  public int m_6782_(BlockState s, Level l, BlockPos p) { return AbstractContainerMenu.m_38938_(l.m_7702_(p) instanceof Container c ? c : null); }
}
