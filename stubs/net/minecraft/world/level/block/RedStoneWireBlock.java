// Stand-in for Minecraft's RedStoneWireBlock: dust takes the strongest power next to it, one less through other dust.
package net.minecraft.world.level.block;
import net.minecraft.core.*;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.phys.shapes.*;
public class RedStoneWireBlock extends Block {
  public static final IntegerProperty f_55500_ = BlockStateProperties.f_61426_;
  private boolean shouldSignal = true;
  public RedStoneWireBlock(BlockBehaviour.Properties p) { super(p); m_49959_(m_49966_().m_61124_(f_55500_, 0)); }
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_55500_); }
  public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Block.m_49796_(3, 0, 3, 13, 1, 13); }
  public boolean m_7898_(BlockState s, LevelReader l, BlockPos p) { return l.m_8055_(p.m_7495_()).m_60783_(l, p.m_7495_(), Direction.UP); }
  private int target(Level l, BlockPos p) {
    shouldSignal = false; int i = l.m_277086_(p); shouldSignal = true; int j = 0;
    if (i < 15) for (Direction d : Direction.Plane.HORIZONTAL) { BlockPos o = p.m_121945_(d);
      // Up and down diagonals count here whatever lies between, where Minecraft lets solid blocks
      // cut them off.
      for (BlockPos q : new BlockPos[]{o, o.m_7494_(), o.m_7495_()}) { BlockState s = l.m_8055_(q); if (s.m_60713_(this)) j = Math.max(j, s.m_61143_(f_55500_)); } }
    return Math.max(i, j - 1);
  }
  private void update(Level l, BlockPos p, BlockState s) {
    int t = target(l, p);
    if (s.m_61143_(f_55500_) != t && l.m_8055_(p) == s) { l.m_7731_(p, s.m_61124_(f_55500_, t), 2); l.m_46672_(p, this); for (Direction d : Direction.values()) l.m_46672_(p.m_121945_(d), this); }
  }
  public void m_6807_(BlockState s, Level l, BlockPos p, BlockState old, boolean moved) { if (!old.m_60713_(this) && !l.f_46443_) { update(l, p, s); l.m_46672_(p.m_7494_(), this); l.m_46672_(p.m_7495_(), this); } }
  public void m_6861_(BlockState s, Level l, BlockPos p, Block from, BlockPos fp, boolean moved) {
    if (l.f_46443_) return; if (s.m_60710_(l, p)) update(l, p, s); else { Block.m_49950_(s, l, p); l.m_7471_(p, false); }
  }
  public void m_6810_(BlockState s, Level l, BlockPos p, BlockState n, boolean moved) { super.m_6810_(s, l, p, n, moved); if (!moved && !l.f_46443_ && !s.m_60713_(n.m_60734_())) for (Direction d : Direction.values()) l.m_46672_(p.m_121945_(d), this); }
  public boolean m_7899_(BlockState s) { return shouldSignal; }
  /**
   * Gives its power to every side but down, where Minecraft also requires the wire to connect
   * toward that side.
   */
  public int m_6378_(BlockState s, BlockGetter l, BlockPos p, Direction d) { return shouldSignal && d != Direction.DOWN ? s.m_61143_(f_55500_) : 0; }
  public int m_6376_(BlockState s, BlockGetter l, BlockPos p, Direction d) { return shouldSignal ? m_6378_(s, l, p, d) : 0; }
}
