// Stand-in for Minecraft's StairBlock: a half slab plus a raised step toward the facing (straight stairs only).
package net.minecraft.world.level.block;
import net.minecraft.core.*;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.*;
public class StairBlock extends Block {
  public static final DirectionProperty f_56841_ = HorizontalDirectionalBlock.f_54117_;
  public static final EnumProperty<Half> f_56842_ = BlockStateProperties.f_61402_;
  public static final BooleanProperty f_56844_ = BlockStateProperties.f_61362_;
  /**
   * Kept but never read in this stub, while the real stairs pass random ticks, explosion
   * resistance and stepping on to this base block's state.
   */
  private final BlockState base;
  public StairBlock(BlockState base, BlockBehaviour.Properties p) { super(p); this.base = base; m_49959_(m_49966_().m_61124_(f_56841_, Direction.NORTH).m_61124_(f_56842_, Half.BOTTOM).m_61124_(f_56844_, false)); }
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_56841_, f_56842_, f_56844_); }
  public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
    boolean top = s.m_61143_(f_56842_) == Half.TOP; double y0 = top ? 0 : 8, y1 = top ? 8 : 16;
    VoxelShape slab = top ? Block.m_49796_(0, 8, 0, 16, 16, 16) : Block.m_49796_(0, 0, 0, 16, 8, 16);
    VoxelShape step = switch (s.m_61143_(f_56841_)) { case SOUTH -> Block.m_49796_(0, y0, 8, 16, y1, 16); case WEST -> Block.m_49796_(0, y0, 0, 8, y1, 16); case EAST -> Block.m_49796_(8, y0, 0, 16, y1, 16); default -> Block.m_49796_(0, y0, 0, 16, y1, 8); };
    return Shapes.m_83110_(slab, step);
  }
  public BlockState m_5573_(BlockPlaceContext c) {
    Direction d = c.m_43719_(); BlockPos p = c.m_8083_();
    return m_49966_().m_61124_(f_56841_, c.m_8125_()).m_61124_(f_56842_, d != Direction.DOWN && (d == Direction.UP || c.m_43720_().f_82480_ - p.m_123342_() <= 0.5) ? Half.BOTTOM : Half.TOP)
      .m_61124_(f_56844_, c.m_43725_().m_6425_(p).m_76152_() == Fluids.f_76193_);
  }
  public boolean m_7357_(BlockState s, BlockGetter l, BlockPos p, PathComputationType t) { return false; }
  public BlockState m_6843_(BlockState s, Rotation r) { return s.m_61124_(f_56841_, r.m_55954_(s.m_61143_(f_56841_))); }
}
