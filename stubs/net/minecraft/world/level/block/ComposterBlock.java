// Stand-in for Minecraft's ComposterBlock: a bin filled in eight levels.
package net.minecraft.world.level.block;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.block.state.properties.*;
/**
 * Has no use handler, so nothing fills it, unlike Minecraft's composter, which takes compostable
 * items.
 */
public class ComposterBlock extends Block {
  public static final IntegerProperty f_51913_ = IntegerProperty.m_61631_("level", 0, 8);
  public ComposterBlock(BlockBehaviour.Properties p) { super(p); m_49959_(m_49966_().m_61124_(f_51913_, 0)); }
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_51913_); }
  public boolean m_7278_(BlockState s) { return true; }
  public int m_6782_(BlockState s, Level l, BlockPos p) { return s.m_61143_(f_51913_); }
}
