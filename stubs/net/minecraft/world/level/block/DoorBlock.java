// Stand-in for Minecraft's DoorBlock: a two-high door; halves stay in step, use or redstone opens it (iron only by redstone).
package net.minecraft.world.level.block;
import javax.annotation.Nullable;
import net.minecraft.core.*;
import net.minecraft.world.*;
import net.minecraft.world.entity.*;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.*;
public class DoorBlock extends Block {
  public static final DirectionProperty f_52726_ = HorizontalDirectionalBlock.f_54117_;
  public static final BooleanProperty f_52727_ = BlockStateProperties.f_61446_, f_52729_ = BlockStateProperties.f_61448_;
  public static final EnumProperty<DoorHingeSide> f_52728_ = BlockStateProperties.f_61394_;
  public static final EnumProperty<DoubleBlockHalf> f_52730_ = BlockStateProperties.f_61401_;
  private static final VoxelShape SOUTH = Block.m_49796_(0, 0, 0, 16, 16, 3), NORTH = Block.m_49796_(0, 0, 13, 16, 16, 16), WEST = Block.m_49796_(13, 0, 0, 16, 16, 16), EAST = Block.m_49796_(0, 0, 0, 3, 16, 16);
  private final boolean byHand;
  public DoorBlock(BlockBehaviour.Properties p, boolean byHand) { super(p); this.byHand = byHand;
    m_49959_(m_49966_().m_61124_(f_52726_, Direction.NORTH).m_61124_(f_52727_, false).m_61124_(f_52728_, DoorHingeSide.LEFT).m_61124_(f_52729_, false).m_61124_(f_52730_, DoubleBlockHalf.LOWER)); }
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_52730_, f_52726_, f_52727_, f_52728_, f_52729_); }
  public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
    Direction d = s.m_61143_(f_52726_); boolean right = s.m_61143_(f_52728_) == DoorHingeSide.RIGHT;
    if (s.m_61143_(f_52727_)) d = right ? d.m_122428_() : d.m_122427_();
    return switch (d) { case SOUTH -> SOUTH; case WEST -> WEST; case EAST -> EAST; default -> NORTH; };
  }
  public BlockState m_7417_(BlockState s, Direction d, BlockState o, LevelAccessor l, BlockPos p, BlockPos op) {
    DoubleBlockHalf h = s.m_61143_(f_52730_);
    if (d.m_122434_() == Direction.Axis.Y && (h == DoubleBlockHalf.LOWER) == (d == Direction.UP))
      return o.m_60713_(this) && o.m_61143_(f_52730_) != h ? s.m_61124_(f_52726_, o.m_61143_(f_52726_)).m_61124_(f_52727_, o.m_61143_(f_52727_)).m_61124_(f_52728_, o.m_61143_(f_52728_)).m_61124_(f_52729_, o.m_61143_(f_52729_)) : Blocks.f_50016_.m_49966_();
    return h == DoubleBlockHalf.LOWER && d == Direction.DOWN && !s.m_60710_(l, p) ? Blocks.f_50016_.m_49966_() : s;
  }
  @Nullable public BlockState m_5573_(BlockPlaceContext c) {
    BlockPos p = c.m_8083_(); Level l = c.m_43725_();
    if (p.m_123342_() >= l.m_151558_() - 1 || !l.m_8055_(p.m_7494_()).m_60629_(c)) return null;
    boolean pow = l.m_276867_(p) || l.m_276867_(p.m_7494_());
    // The hinge is always LEFT in this stub, while Minecraft's door picks the hinge side from the
    // blocks and doors beside it and from where the player clicked.
    return m_49966_().m_61124_(f_52726_, c.m_8125_()).m_61124_(f_52728_, DoorHingeSide.LEFT).m_61124_(f_52729_, pow).m_61124_(f_52727_, pow).m_61124_(f_52730_, DoubleBlockHalf.LOWER);
  }
  public void m_6402_(Level l, BlockPos p, BlockState s, @Nullable LivingEntity by, ItemStack st) { l.m_7731_(p.m_7494_(), s.m_61124_(f_52730_, DoubleBlockHalf.UPPER), 3); }
  public boolean m_7898_(BlockState s, LevelReader l, BlockPos p) { BlockPos b = p.m_7495_(); BlockState bs = l.m_8055_(b); return s.m_61143_(f_52730_) == DoubleBlockHalf.LOWER ? bs.m_60783_(l, b, Direction.UP) : bs.m_60713_(this); }
  public InteractionResult m_6227_(BlockState s, Level l, BlockPos p, Player pl, InteractionHand h, BlockHitResult hit) {
    if (!byHand) return InteractionResult.PASS;
    s = s.m_61122_(f_52727_); l.m_7731_(p, s, 10); l.m_142346_(pl, s.m_61143_(f_52727_) ? net.minecraft.world.level.gameevent.GameEvent.f_157796_ : net.minecraft.world.level.gameevent.GameEvent.f_157793_, p);
    return InteractionResult.m_19078_(l.f_46443_);
  }
  public static boolean m_52817_(BlockState s) { return s.m_60734_() instanceof DoorBlock d && d.byHand; }
  public void m_153165_(@Nullable Entity e, Level l, BlockState s, BlockPos p, boolean open) {
    if (s.m_60713_(this) && s.m_61143_(f_52727_) != open) l.m_7731_(p, s.m_61124_(f_52727_, open), 10);
  }
  public void m_6861_(BlockState s, Level l, BlockPos p, Block from, BlockPos fp, boolean moved) {
    BlockPos other = p.m_121945_(s.m_61143_(f_52730_) == DoubleBlockHalf.LOWER ? Direction.UP : Direction.DOWN);
    boolean pow = l.m_276867_(p) || l.m_276867_(other);
    if (!m_49966_().m_60713_(from) && pow != s.m_61143_(f_52729_)) l.m_7731_(p, s.m_61124_(f_52729_, pow).m_61124_(f_52727_, pow), 2);
  }
  public boolean m_7357_(BlockState s, BlockGetter l, BlockPos p, PathComputationType t) { return t != PathComputationType.WATER && s.m_61143_(f_52727_); }
  /**
   * This stub has no mirror override, so mirroring leaves facing and hinge unchanged; Minecraft's
   * door turns its facing with the mirror and flips the hinge.
   */
  public BlockState m_6843_(BlockState s, Rotation r) { return s.m_61124_(f_52726_, r.m_55954_(s.m_61143_(f_52726_))); }
}
