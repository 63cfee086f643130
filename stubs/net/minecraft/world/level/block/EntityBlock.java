// Stand-in for Minecraft's EntityBlock: a block that owns a block entity and may tick it.
package net.minecraft.world.level.block;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.*;
import net.minecraft.world.level.block.state.BlockState;
public interface EntityBlock {
  @Nullable BlockEntity m_142194_(BlockPos p, BlockState s);
  @Nullable default <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level l, BlockState s, BlockEntityType<T> t) { return null; }
}
