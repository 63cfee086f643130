// Stand-in for Minecraft's FireBlock: fire needs a solid block below or a flammable neighbour; burns out after a while.
package net.minecraft.world.level.block;
import java.util.*;
import net.minecraft.core.*;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.state.*;
public class FireBlock extends BaseFireBlock {
  private final Map<Block, Integer> igniteOdds = new IdentityHashMap<>(), burnOdds = new IdentityHashMap<>();
  public FireBlock(BlockBehaviour.Properties p) { super(p, 1); }
  public void m_53444_(Block b, int ignite, int burn) { igniteOdds.put(b, ignite); burnOdds.put(b, burn); }
  public int m_221164_(BlockState s) { return burnOdds.getOrDefault(s.m_60734_(), 0); }
  public int m_221166_(BlockState s) { return igniteOdds.getOrDefault(s.m_60734_(), 0); }
  protected BlockState m_53437_(BlockGetter l, BlockPos p) { return m_49966_(); }
  public boolean m_7898_(BlockState s, LevelReader l, BlockPos p) {
    BlockPos b = p.m_7495_(); if (l.m_8055_(b).m_60783_(l, b, Direction.UP)) return true;
    for (Direction d : Direction.values()) if (m_221166_(l.m_8055_(p.m_121945_(d))) > 0) return true;
    return false;
  }
  public BlockState m_7417_(BlockState s, Direction d, BlockState o, LevelAccessor l, BlockPos p, BlockPos op) { return s.m_60710_(l, p) ? s : Blocks.f_50016_.m_49966_(); }
  public void m_6807_(BlockState s, Level l, BlockPos p, BlockState old, boolean moved) { super.m_6807_(s, l, p, old, moved); l.m_186460_(p, this, 30 + l.f_46441_.m_188503_(10)); }
  /**
   * This stub only checks survival and sometimes burns out; unlike Minecraft, the fire never ages,
   * never spreads and never burns up the blocks around it.
   */
  public void m_213897_(BlockState s, ServerLevel l, BlockPos p, RandomSource r) {
    if (!s.m_60710_(l, p)) { l.m_7471_(p, false); return; }
    if (!l.m_8055_(p.m_7495_()).m_60713_(Blocks.f_50134_) && r.m_188503_(4) == 0) { l.m_7471_(p, false); return; }
    l.m_186460_(p, this, 30 + r.m_188503_(10));
  }
}
