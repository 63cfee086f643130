// Stand-in for Minecraft's FaceAttachedHorizontalDirectionalBlock: levers and buttons on a floor, wall or ceiling.
package net.minecraft.world.level.block;
import net.minecraft.core.*;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.block.state.properties.*;
public abstract class FaceAttachedHorizontalDirectionalBlock extends HorizontalDirectionalBlock {
  public static final EnumProperty<AttachFace> f_53179_ = BlockStateProperties.f_61376_;
  protected FaceAttachedHorizontalDirectionalBlock(BlockBehaviour.Properties p) { super(p); }
  public boolean m_7898_(BlockState s, LevelReader l, BlockPos p) { Direction d = m_53200_(s).m_122424_(); return Block.m_49863_(l, p.m_121945_(d), d.m_122424_()); }
  public BlockState m_5573_(BlockPlaceContext c) {
    for (Direction d : c.m_6232_()) {
      BlockState s = d.m_122434_() == Direction.Axis.Y ? m_49966_().m_61124_(f_53179_, d == Direction.UP ? AttachFace.CEILING : AttachFace.FLOOR).m_61124_(f_54117_, c.m_8125_())
        : m_49966_().m_61124_(f_53179_, AttachFace.WALL).m_61124_(f_54117_, d.m_122424_());
      if (s.m_60710_(c.m_43725_(), c.m_8083_())) return s;
    }
    return null;
  }
  public BlockState m_7417_(BlockState s, Direction d, BlockState o, LevelAccessor l, BlockPos p, BlockPos op) { return m_53200_(s).m_122424_() == d && !s.m_60710_(l, p) ? Blocks.f_50016_.m_49966_() : s; }
  protected static Direction m_53200_(BlockState s) { return switch (s.m_61143_(f_53179_)) { case CEILING -> Direction.DOWN; case FLOOR -> Direction.UP; default -> s.m_61143_(f_54117_); }; }
}
