// Stand-in for Minecraft's FallingBlock: sand and gravel fall as an entity when nothing holds them up.
package net.minecraft.world.level.block;
import net.minecraft.core.*;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.state.*;
public class FallingBlock extends Block {
  public FallingBlock(BlockBehaviour.Properties p) { super(p); }
  public void m_6807_(BlockState s, Level l, BlockPos p, BlockState old, boolean moved) { l.m_186460_(p, this, 2); }
  public BlockState m_7417_(BlockState s, Direction d, BlockState o, LevelAccessor l, BlockPos p, BlockPos op) { l.m_186460_(p, this, 2); return s; }
  public void m_213897_(BlockState s, ServerLevel l, BlockPos p, RandomSource r) {
    // Only blocks strictly above the bottom layer fall here; Minecraft also lets blocks on that
    // layer fall.
    if (m_53241_(l.m_8055_(p.m_7495_())) && p.m_123342_() > l.m_141937_()) FallingBlockEntity.m_201971_(l, p, s);
  }
  public static boolean m_53241_(BlockState s) { return s.m_60795_() || s.m_60734_() instanceof BaseFireBlock || s.m_278721_() || s.m_247087_(); }
}
