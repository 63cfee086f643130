// Stand-in for Minecraft's ChestBlock: single or double chest; use opens its (combined) inventory, breaking spills it.
package net.minecraft.world.level.block;
import javax.annotation.Nullable;
import net.minecraft.core.*;
import net.minecraft.network.chat.Component;
import net.minecraft.world.*;
import net.minecraft.world.entity.player.*;
import net.minecraft.world.inventory.*;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.entity.*;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.*;
public class ChestBlock extends BaseEntityBlock {
  public static final DirectionProperty f_51478_ = HorizontalDirectionalBlock.f_54117_;
  public static final EnumProperty<ChestType> f_51479_ = BlockStateProperties.f_61392_;
  public static final BooleanProperty f_51480_ = BlockStateProperties.f_61362_;
  public ChestBlock(BlockBehaviour.Properties p) { super(p); m_49959_(m_49966_().m_61124_(f_51478_, Direction.NORTH).m_61124_(f_51479_, ChestType.SINGLE).m_61124_(f_51480_, false)); }
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_51478_, f_51479_, f_51480_); }
  public RenderShape m_7514_(BlockState s) { return RenderShape.ENTITYBLOCK_ANIMATED; }
  public BlockEntity m_142194_(BlockPos p, BlockState s) { return new ChestBlockEntity(p, s); }
  /**
   * Double chests get this same box, while Minecraft extends a paired chest's shape toward its
   * partner.
   */
  public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Block.m_49796_(1, 0, 1, 15, 14, 15); }
  public boolean m_7357_(BlockState s, BlockGetter l, BlockPos p, PathComputationType t) { return false; }
  public static Direction m_51584_(BlockState s) { Direction d = s.m_61143_(f_51478_); return s.m_61143_(f_51479_) == ChestType.LEFT ? d.m_122427_() : d.m_122428_(); }
  public BlockState m_5573_(BlockPlaceContext c) {
    Direction f = c.m_8125_().m_122424_(); BlockState s = m_49966_().m_61124_(f_51478_, f).m_61124_(f_51480_, c.m_43725_().m_6425_(c.m_8083_()).m_76152_() == Fluids.f_76193_);
    // Sneaking always gives a single chest here, whereas Minecraft still pairs with a chest whose
    // side was clicked while sneaking.
    if (c.m_7078_()) return s;
    BlockState l = c.m_43725_().m_8055_(c.m_8083_().m_121945_(f.m_122427_())), r = c.m_43725_().m_8055_(c.m_8083_().m_121945_(f.m_122428_()));
    if (l.m_60713_(this) && l.m_61143_(f_51479_) == ChestType.SINGLE && l.m_61143_(f_51478_) == f) return s.m_61124_(f_51479_, ChestType.LEFT);
    if (r.m_60713_(this) && r.m_61143_(f_51479_) == ChestType.SINGLE && r.m_61143_(f_51478_) == f) return s.m_61124_(f_51479_, ChestType.RIGHT);
    return s;
  }
  public BlockState m_7417_(BlockState s, Direction d, BlockState o, LevelAccessor l, BlockPos p, BlockPos op) {
    if (!d.m_122434_().m_122479_()) return s;
    if (o.m_60713_(this) && o.m_61143_(f_51478_) == s.m_61143_(f_51478_) && s.m_61143_(f_51479_) == ChestType.SINGLE && o.m_61143_(f_51479_) != ChestType.SINGLE && m_51584_(o) == d.m_122424_())
      return s.m_61124_(f_51479_, o.m_61143_(f_51479_) == ChestType.LEFT ? ChestType.RIGHT : ChestType.LEFT);
    if (s.m_61143_(f_51479_) != ChestType.SINGLE && m_51584_(s) == d && !(o.m_60713_(this) && o.m_61143_(f_51479_) != ChestType.SINGLE)) return s.m_61124_(f_51479_, ChestType.SINGLE);
    return s;
  }
  /**
   * ignoreBlocked is never read, so a blocked chest still yields its container, whereas Minecraft
   * returns null for it unless the flag is set.
   */
  @Nullable public static Container m_51511_(ChestBlock b, BlockState s, Level l, BlockPos p, boolean ignoreBlocked) {
    if (!(l.m_7702_(p) instanceof ChestBlockEntity c)) return null;
    if (s.m_61143_(f_51479_) == ChestType.SINGLE) return c;
    BlockPos o = p.m_121945_(m_51584_(s)); BlockState os = l.m_8055_(o);
    if (!os.m_60713_(b) || os.m_61143_(f_51479_) == ChestType.SINGLE || !(l.m_7702_(o) instanceof ChestBlockEntity c2)) return c;
    return s.m_61143_(f_51479_) == ChestType.RIGHT ? new CompoundContainer(c, c2) : new CompoundContainer(c2, c);
  }
  @Nullable public MenuProvider m_7246_(BlockState s, Level l, BlockPos p) {
    Container c = m_51511_(this, s, l, p, false); if (c == null) return null;
    if (c instanceof ChestBlockEntity be) return be;
    return new SimpleMenuProvider((id, inv, pl) -> ChestMenu.m_39246_(id, inv, c), Component.m_237115_("container.chestDouble"));
  }
  public InteractionResult m_6227_(BlockState s, Level l, BlockPos p, Player pl, InteractionHand h, BlockHitResult hit) {
    if (l.f_46443_) return InteractionResult.SUCCESS;
    MenuProvider m = m_7246_(s, l, p); if (m != null) pl.m_5893_(m);
    return InteractionResult.CONSUME;
  }
  public void m_6810_(BlockState s, Level l, BlockPos p, BlockState n, boolean moved) {
    if (!s.m_60713_(n.m_60734_()) && l.m_7702_(p) instanceof Container c) { Containers.m_19002_(l, p, c); l.m_46717_(p, this); }
    super.m_6810_(s, l, p, n, moved);
  }
  public boolean m_7278_(BlockState s) { return true; }
  public int m_6782_(BlockState s, Level l, BlockPos p) { return AbstractContainerMenu.m_38938_(m_51511_(this, s, l, p, false)); }
}
