// Stand-in for Minecraft's HorizontalDirectionalBlock: a block facing one of the four horizontal directions.
package net.minecraft.world.level.block;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.block.state.properties.*;
public abstract class HorizontalDirectionalBlock extends Block {
  public static final DirectionProperty f_54117_ = BlockStateProperties.f_61374_;
  protected HorizontalDirectionalBlock(BlockBehaviour.Properties p) { super(p); }
  /**
   * A state without facing passes unchanged here, where Minecraft throws.
   */
  public BlockState m_6843_(BlockState s, Rotation r) { return s.m_61138_(f_54117_) ? s.m_61124_(f_54117_, r.m_55954_(s.m_61143_(f_54117_))) : s; }
  public BlockState m_6943_(BlockState s, Mirror m) { return s.m_61138_(f_54117_) ? s.m_60717_(m.m_54846_(s.m_61143_(f_54117_))) : s; }
}
