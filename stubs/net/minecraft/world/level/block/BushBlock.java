// Stand-in for Minecraft's BushBlock: a plant that needs grass, dirt or farmland below; no collision.
package net.minecraft.world.level.block;
import net.minecraft.core.*;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.pathfinder.PathComputationType;
public class BushBlock extends Block {
  public BushBlock(BlockBehaviour.Properties p) { super(p); }
  protected boolean m_6266_(BlockState s, BlockGetter l, BlockPos p) { return s.m_204336_(net.minecraft.tags.BlockTags.f_144274_) || s.m_60713_(Blocks.f_50093_); }
  public boolean m_7898_(BlockState s, LevelReader l, BlockPos p) { BlockPos b = p.m_7495_(); return m_6266_(l.m_8055_(b), l, b); }
  public BlockState m_7417_(BlockState s, Direction d, BlockState o, LevelAccessor l, BlockPos p, BlockPos op) { return !s.m_60710_(l, p) ? Blocks.f_50016_.m_49966_() : s; }
  public boolean m_7357_(BlockState s, BlockGetter l, BlockPos p, PathComputationType t) { return t == PathComputationType.AIR && !f_60443_ || super.m_7357_(s, l, p, t); }
}
