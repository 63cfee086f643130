// Stand-in for Minecraft's LiquidBlockContainer: blocks that may take in a fluid.
package net.minecraft.world.level.block;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.*;
public interface LiquidBlockContainer {
  boolean m_6044_(BlockGetter l, BlockPos p, BlockState s, Fluid f);
  boolean m_7361_(LevelAccessor l, BlockPos p, BlockState s, FluidState f);
}
