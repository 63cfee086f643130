// Stand-in for Minecraft's WallTorchBlock: a torch on the side of a block, facing away from it.
package net.minecraft.world.level.block;
import net.minecraft.core.*;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.phys.shapes.*;
public class WallTorchBlock extends TorchBlock {
  public static final DirectionProperty f_58119_ = HorizontalDirectionalBlock.f_54117_;
  public WallTorchBlock(BlockBehaviour.Properties p) { super(p); m_49959_(m_49966_().m_61124_(f_58119_, Direction.NORTH)); }
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_58119_); }
  public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
    return switch (s.m_61143_(f_58119_)) { case SOUTH -> Block.m_49796_(5.5, 3, 0, 10.5, 13, 5); case WEST -> Block.m_49796_(11, 3, 5.5, 16, 13, 10.5); case EAST -> Block.m_49796_(0, 3, 5.5, 5, 13, 10.5); default -> Block.m_49796_(5.5, 3, 11, 10.5, 13, 16); };
  }
  public boolean m_7898_(BlockState s, LevelReader l, BlockPos p) { Direction d = s.m_61143_(f_58119_); BlockPos b = p.m_121945_(d.m_122424_()); return l.m_8055_(b).m_60783_(l, b, d); }
  public BlockState m_5573_(BlockPlaceContext c) {
    for (Direction d : c.m_6232_()) if (d.m_122434_().m_122479_()) { BlockState s = m_49966_().m_61124_(f_58119_, d.m_122424_()); if (s.m_60710_(c.m_43725_(), c.m_8083_())) return s; }
    return null;
  }
  public BlockState m_7417_(BlockState s, Direction d, BlockState o, LevelAccessor l, BlockPos p, BlockPos op) { return d.m_122424_() == s.m_61143_(f_58119_) && !s.m_60710_(l, p) ? Blocks.f_50016_.m_49966_() : s; }
  /**
   * Unlike Minecraft, this stub does not override mirroring, so a mirrored torch keeps its facing;
   * Minecraft flips it.
   */
  public BlockState m_6843_(BlockState s, Rotation r) { return s.m_61124_(f_58119_, r.m_55954_(s.m_61143_(f_58119_))); }
}
