// Stand-in for Minecraft's BlockInput: a block state (and block entity NBT) read from a command, placed into a level.
package net.minecraft.commands.arguments.blocks;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
public class BlockInput {
  private final BlockState state; private final CompoundTag tag;
  public BlockInput(BlockState state, java.util.Set<?> props, CompoundTag tag) { this.state = state; this.tag = tag; }
  public BlockState m_114669_() { return state; }
  /**
   * Unlike Minecraft, the state is placed as given, not first fitted to neighbouring blocks.
   */
  public boolean m_114670_(ServerLevel level, BlockPos pos, int flags) {
    if (!level.m_7731_(pos, state, flags)) return false;
    if (tag != null) { BlockEntity be = level.m_7702_(pos); if (be != null) { CompoundTag t = be.m_187482_(); t.m_128391_(tag); be.m_142466_(t); } }
    return true;
  }
}
