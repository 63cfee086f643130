// Stand-in for Minecraft's DispenserBlock: on a rising redstone signal dispenses a random stack through its registered behaviour.
package net.minecraft.world.level.block;
import java.util.*;
import net.minecraft.core.*;
import net.minecraft.core.dispenser.*;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.*;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.*;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.entity.*;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.phys.BlockHitResult;
public class DispenserBlock extends BaseEntityBlock {
  public static final DirectionProperty f_52659_ = BlockStateProperties.f_61372_;
  public static final BooleanProperty f_52660_ = BlockStateProperties.f_61360_;
  public static final Map<Item, DispenseItemBehavior> f_52661_ = new IdentityHashMap<>();
  public static void m_52672_(ItemLike i, DispenseItemBehavior b) { f_52661_.put(i.m_5456_(), b); }
  public DispenserBlock(BlockBehaviour.Properties p) { super(p); m_49959_(m_49966_().m_61124_(f_52659_, Direction.NORTH).m_61124_(f_52660_, false)); }
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_52659_, f_52660_); }
  public RenderShape m_7514_(BlockState s) { return RenderShape.MODEL; }
  public BlockEntity m_142194_(BlockPos p, BlockState s) { return new DispenserBlockEntity(p, s); }
  public BlockState m_5573_(BlockPlaceContext c) { return m_49966_().m_61124_(f_52659_, c.m_7820_().m_122424_()); }
  public InteractionResult m_6227_(BlockState s, Level l, BlockPos p, Player pl, InteractionHand h, BlockHitResult hit) {
    if (l.f_46443_) return InteractionResult.SUCCESS;
    // Opening awards no statistic here, unlike Minecraft, which counts it as inspecting a
    // dispenser or dropper.
    if (l.m_7702_(p) instanceof DispenserBlockEntity d) pl.m_5893_(d);
    return InteractionResult.CONSUME;
  }
  protected DispenseItemBehavior m_7216_(ItemStack s) { return f_52661_.getOrDefault(s.m_41720_(), new DefaultDispenseItemBehavior()); }
  protected void m_5824_(ServerLevel l, BlockPos p) {
    BlockSourceImpl src = new BlockSourceImpl(l, p);
    if (!(l.m_7702_(p) instanceof DispenserBlockEntity be)) return;
    int i = be.m_222761_(l.f_46441_);
    if (i < 0) { l.m_46796_(1001, p, 0); return; }
    ItemStack st = be.m_8020_(i); DispenseItemBehavior b = m_7216_(st);
    if (b != DispenseItemBehavior.f_123393_) be.m_6836_(i, b.m_6823_(src, st));
  }
  public void m_6861_(BlockState s, Level l, BlockPos p, Block from, BlockPos fp, boolean moved) {
    boolean pow = l.m_276867_(p) || l.m_276867_(p.m_7494_()), trig = s.m_61143_(f_52660_);
    if (pow && !trig) { l.m_186460_(p, this, 4); l.m_7731_(p, s.m_61124_(f_52660_, true), 4); }
    else if (!pow && trig) l.m_7731_(p, s.m_61124_(f_52660_, false), 4);
  }
  public void m_213897_(BlockState s, ServerLevel l, BlockPos p, RandomSource r) { m_5824_(l, p); }
  public static Position m_52720_(BlockSource b) {
    Direction d = b.m_6414_().m_61143_(f_52659_);
    return new PositionImpl(b.m_7096_() + 0.7 * d.m_122429_(), b.m_7098_() + 0.7 * d.m_122430_(), b.m_7094_() + 0.7 * d.m_122431_());
  }
  public void m_6810_(BlockState s, Level l, BlockPos p, BlockState n, boolean moved) {
    if (!s.m_60713_(n.m_60734_()) && l.m_7702_(p) instanceof Container c) { Containers.m_19002_(l, p, c); l.m_46717_(p, this); }
    super.m_6810_(s, l, p, n, moved);
  }
  public boolean m_7278_(BlockState s) { return true; }
  public int m_6782_(BlockState s, Level l, BlockPos p) { return AbstractContainerMenu.m_38938_(l.m_7702_(p) instanceof Container c ? c : null); }
}
