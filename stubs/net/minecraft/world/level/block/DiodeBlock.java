// Stand-in for Minecraft's DiodeBlock: a one-way redstone component reading its input from the side it faces.
package net.minecraft.world.level.block;
import net.minecraft.core.*;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.phys.shapes.*;
public abstract class DiodeBlock extends HorizontalDirectionalBlock {
  public static final BooleanProperty f_52496_ = BlockStateProperties.f_61448_;
  protected DiodeBlock(BlockBehaviour.Properties p) { super(p); }
  public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Block.m_49796_(0, 0, 0, 16, 2, 16); }
  public boolean m_7898_(BlockState s, LevelReader l, BlockPos p) { return Block.m_49936_(l, p.m_7495_()); }
  protected abstract int m_6112_(BlockState s);
  protected boolean m_7320_(Level l, BlockPos p, BlockState s) { return m_7312_(l, p, s) > 0; }
  protected int m_7312_(Level l, BlockPos p, BlockState s) {
    Direction d = s.m_61143_(f_54117_); BlockPos b = p.m_121945_(d); int i = l.m_277185_(b, d);
    if (i >= 15) return i;
    BlockState bs = l.m_8055_(b); return Math.max(i, bs.m_60713_(Blocks.f_50088_) ? bs.m_61143_(RedStoneWireBlock.f_55500_) : 0);
  }
  /**
   * No tick handler follows, so the scheduled tick changes nothing unless a subclass handles it,
   * whereas Minecraft's diode flips its own powered state on that tick and skips locked diodes.
   */
  protected void m_7321_(Level l, BlockPos p, BlockState s) { if (s.m_61143_(f_52496_) != m_7320_(l, p, s)) l.m_186460_(p, this, m_6112_(s)); }
  public void m_6861_(BlockState s, Level l, BlockPos p, Block from, BlockPos fp, boolean moved) {
    if (s.m_60710_(l, p)) m_7321_(l, p, s);
    else { Block.m_49892_(s, l, p, s.m_155947_() ? l.m_7702_(p) : null); l.m_7471_(p, false); for (Direction d : Direction.values()) l.m_46672_(p.m_121945_(d), this); }
  }
  public BlockState m_5573_(BlockPlaceContext c) { return m_49966_().m_61124_(f_54117_, c.m_8125_().m_122424_()); }
  public void m_6807_(BlockState s, Level l, BlockPos p, BlockState old, boolean moved) { updateFront(l, p, s); }
  protected void updateFront(Level l, BlockPos p, BlockState s) { Direction d = s.m_61143_(f_54117_); BlockPos f = p.m_121945_(d.m_122424_()); l.m_46586_(f, this, p); l.m_46590_(f, this, d); }
  public boolean m_7899_(BlockState s) { return true; }
  public int m_6376_(BlockState s, BlockGetter l, BlockPos p, Direction d) { return s.m_60746_(l, p, d); }
  public int m_6378_(BlockState s, BlockGetter l, BlockPos p, Direction d) { return s.m_61143_(f_52496_) && s.m_61143_(f_54117_) == d ? m_7487_(l, p, s) : 0; }
  protected int m_7487_(BlockGetter l, BlockPos p, BlockState s) { return 15; }
}
