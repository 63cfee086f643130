// Stand-in for Minecraft's BellBlock: rung by use, redstone or attemptToRing; the bell entity then shakes.
package net.minecraft.world.level.block;
import javax.annotation.Nullable;
import net.minecraft.core.*;
import net.minecraft.sounds.*;
import net.minecraft.world.*;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.entity.*;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.*;
public class BellBlock extends BaseEntityBlock {
  public static final DirectionProperty f_49679_ = HorizontalDirectionalBlock.f_54117_;
  public static final EnumProperty<BellAttachType> f_49680_ = BlockStateProperties.f_61377_;
  public static final BooleanProperty f_49681_ = BlockStateProperties.f_61448_;
  public BellBlock(BlockBehaviour.Properties p) { super(p); m_49959_(m_49966_().m_61124_(f_49679_, Direction.NORTH).m_61124_(f_49680_, BellAttachType.FLOOR).m_61124_(f_49681_, false)); }
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_49679_, f_49680_, f_49681_); }
  public RenderShape m_7514_(BlockState s) { return RenderShape.MODEL; }
  public BlockEntity m_142194_(BlockPos p, BlockState s) { return new BellBlockEntity(p, s); }
  @Nullable public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level l, BlockState s, BlockEntityType<T> t) { return m_152132_(t, BlockEntityType.f_58909_, BellBlockEntity::m_155207_); }
  /**
   * Floor bells always lie along x and all other bells share one box; Minecraft shapes them by
   * facing and attachment.
   */
  public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return s.m_61143_(f_49680_) == BellAttachType.FLOOR ? Block.m_49796_(0, 0, 4, 16, 16, 12) : Block.m_49796_(4, 4, 4, 12, 16, 12); }
  public BlockState m_5573_(BlockPlaceContext c) {
    Direction d = c.m_43719_();
    if (d == Direction.UP) return m_49966_().m_61124_(f_49679_, c.m_8125_()).m_61124_(f_49680_, BellAttachType.FLOOR);
    if (d == Direction.DOWN) return m_49966_().m_61124_(f_49679_, c.m_8125_()).m_61124_(f_49680_, BellAttachType.CEILING);
    // A side click always gives a single-wall bell; Minecraft checks support and may pick
    // double-wall.
    return m_49966_().m_61124_(f_49679_, d.m_122424_()).m_61124_(f_49680_, BellAttachType.SINGLE_WALL);
  }
  /**
   * Rings on any hit; Minecraft first checks where on the bell the hit lands.
   */
  public InteractionResult m_6227_(BlockState s, Level l, BlockPos p, Player pl, InteractionHand h, BlockHitResult hit) { return m_152188_(pl, l, p, hit.m_82434_()) ? InteractionResult.m_19078_(l.f_46443_) : InteractionResult.PASS; }
  public boolean m_152188_(@Nullable Entity e, Level l, BlockPos p, @Nullable Direction d) {
    if (l.f_46443_ || !(l.m_7702_(p) instanceof BellBlockEntity be)) return false;
    if (d == null) d = l.m_8055_(p).m_61143_(f_49679_);
    be.m_58834_(d); l.m_5594_(null, p, SoundEvents.f_11699_, SoundSource.BLOCKS, 2.0F, 1.0F); l.m_142346_(e, GameEvent.f_157792_, p);
    return true;
  }
  public void m_6861_(BlockState s, Level l, BlockPos p, Block from, BlockPos fp, boolean moved) {
    boolean pow = l.m_276867_(p);
    if (pow != s.m_61143_(f_49681_)) { if (pow) m_152188_(null, l, p, null); l.m_7731_(p, s.m_61124_(f_49681_, pow), 3); }
  }
}
