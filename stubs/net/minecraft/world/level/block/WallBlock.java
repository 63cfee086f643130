// Stand-in for Minecraft's WallBlock: a post with low sides toward connected neighbours; collides 1.5 blocks high.
package net.minecraft.world.level.block;
import java.util.Map;
import net.minecraft.core.*;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.*;
public class WallBlock extends Block {
  public static final BooleanProperty f_57949_ = BlockStateProperties.f_61366_, f_57954_ = BlockStateProperties.f_61362_;
  public static final EnumProperty<WallSide> f_57950_ = BlockStateProperties.f_61378_, f_57951_ = BlockStateProperties.f_61379_, f_57952_ = BlockStateProperties.f_61380_, f_57953_ = BlockStateProperties.f_61381_;
  private static final Map<Direction, EnumProperty<WallSide>> SIDES = Map.of(Direction.EAST, f_57950_, Direction.NORTH, f_57951_, Direction.SOUTH, f_57952_, Direction.WEST, f_57953_);
  public WallBlock(BlockBehaviour.Properties p) { super(p); m_49959_(m_49966_().m_61124_(f_57949_, true).m_61124_(f_57950_, WallSide.NONE).m_61124_(f_57951_, WallSide.NONE).m_61124_(f_57952_, WallSide.NONE).m_61124_(f_57953_, WallSide.NONE).m_61124_(f_57954_, false)); }
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_57949_, f_57951_, f_57950_, f_57953_, f_57952_, f_57954_); }
  private VoxelShape shape(BlockState s, float h) {
    VoxelShape v = s.m_61143_(f_57949_) ? Block.m_49796_(4, 0, 4, 12, h, 12) : Shapes.m_83040_();
    if (s.m_61143_(f_57951_) != WallSide.NONE) v = Shapes.m_83110_(v, Block.m_49796_(5, 0, 0, 11, h, 11));
    if (s.m_61143_(f_57952_) != WallSide.NONE) v = Shapes.m_83110_(v, Block.m_49796_(5, 0, 5, 11, h, 16));
    if (s.m_61143_(f_57953_) != WallSide.NONE) v = Shapes.m_83110_(v, Block.m_49796_(0, 0, 5, 11, h, 11));
    if (s.m_61143_(f_57950_) != WallSide.NONE) v = Shapes.m_83110_(v, Block.m_49796_(5, 0, 5, 16, h, 11));
    return v;
  }
  public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return shape(s, 16); }
  public VoxelShape m_5939_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return shape(s, 24); }
  public boolean m_7357_(BlockState s, BlockGetter l, BlockPos p, PathComputationType t) { return false; }
  /**
   * Any sturdy face connects here, while the real wall first excludes certain blocks from
   * connecting even when sturdy.
   */
  private static boolean connects(BlockState o, boolean sturdy, Direction d) { Block b = o.m_60734_(); return b instanceof WallBlock || b instanceof IronBarsBlock || b instanceof FenceGateBlock && FenceGateBlock.m_53378_(o, d) || sturdy; }
  private BlockState update(BlockState s, LevelReader l, BlockPos p) {
    // Sides only ever become LOW here, while the real wall raises a side to TALL when the block
    // above covers it.
    for (Direction d : Direction.Plane.HORIZONTAL) { BlockPos o = p.m_121945_(d); BlockState os = l.m_8055_(o); s = s.m_61124_(SIDES.get(d), connects(os, os.m_60783_(l, o, d.m_122424_()), d.m_122424_()) ? WallSide.LOW : WallSide.NONE); }
    boolean ns = s.m_61143_(f_57951_) != WallSide.NONE && s.m_61143_(f_57952_) != WallSide.NONE, ew = s.m_61143_(f_57950_) != WallSide.NONE && s.m_61143_(f_57953_) != WallSide.NONE;
    boolean anyEW = s.m_61143_(f_57950_) != WallSide.NONE || s.m_61143_(f_57953_) != WallSide.NONE, anyNS = s.m_61143_(f_57951_) != WallSide.NONE || s.m_61143_(f_57952_) != WallSide.NONE;
    // The post depends only on the four sides here, while the real wall also keeps it when the
    // block above needs one.
    return s.m_61124_(f_57949_, !(ns && !anyEW || ew && !anyNS));
  }
  public BlockState m_5573_(BlockPlaceContext c) { return update(m_49966_(), c.m_43725_(), c.m_8083_()); }
  public BlockState m_7417_(BlockState s, Direction d, BlockState o, LevelAccessor l, BlockPos p, BlockPos op) { return d == Direction.DOWN ? s : update(s, l, p); }
}
