// Stand-in for Minecraft's SoulFireBlock: fire that burns on soul sand and soul soil.
package net.minecraft.world.level.block;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.*;
public class SoulFireBlock extends BaseFireBlock {
  public SoulFireBlock(BlockBehaviour.Properties p) { super(p, 2); }
  public static boolean m_154650_(BlockState s) { return s.m_60713_(Blocks.f_50135_) || s.m_60713_(Blocks.f_50136_); }
  public boolean m_7898_(BlockState s, LevelReader l, BlockPos p) { return m_154650_(l.m_8055_(p.m_7495_())); }
}
