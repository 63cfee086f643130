// Stand-in for Minecraft's AbstractFurnaceBlock: a facing, lit container block; breaking spills it.
package net.minecraft.world.level.block;
import net.minecraft.core.*;
import net.minecraft.world.*;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.phys.BlockHitResult;
public abstract class AbstractFurnaceBlock extends BaseEntityBlock {
  public static final DirectionProperty f_48683_ = HorizontalDirectionalBlock.f_54117_;
  public static final BooleanProperty f_48684_ = BlockStateProperties.f_61443_;
  protected AbstractFurnaceBlock(BlockBehaviour.Properties p) { super(p); m_49959_(m_49966_().m_61124_(f_48683_, Direction.NORTH).m_61124_(f_48684_, false)); }
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_48683_, f_48684_); }
  public RenderShape m_7514_(BlockState s) { return RenderShape.MODEL; }
  public BlockState m_5573_(BlockPlaceContext c) { return m_49966_().m_61124_(f_48683_, c.m_8125_().m_122424_()); }
  public InteractionResult m_6227_(BlockState s, Level l, BlockPos p, Player pl, InteractionHand h, BlockHitResult hit) {
    if (l.f_46443_) return InteractionResult.SUCCESS;
    // Opens any menu-providing block entity directly; Minecraft goes through a per-furnace open
    // call that also awards an interaction stat.
    if (l.m_7702_(p) instanceof MenuProvider m) pl.m_5893_(m);
    return InteractionResult.CONSUME;
  }
  public void m_6810_(BlockState s, Level l, BlockPos p, BlockState n, boolean moved) {
    // Spills items only; Minecraft's furnace also pops its stored recipe experience here.
    if (!s.m_60713_(n.m_60734_()) && l.m_7702_(p) instanceof Container c) { Containers.m_19002_(l, p, c); l.m_46717_(p, this); }
    super.m_6810_(s, l, p, n, moved);
  }
  public boolean m_7278_(BlockState s) { return true; }
  public int m_6782_(BlockState s, Level l, BlockPos p) { return AbstractContainerMenu.m_38938_(l.m_7702_(p) instanceof Container c ? c : null); }
  public BlockState m_6843_(BlockState s, Rotation r) { return s.m_61124_(f_48683_, r.m_55954_(s.m_61143_(f_48683_))); }
}
