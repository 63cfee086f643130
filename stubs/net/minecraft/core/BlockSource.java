// Stand-in for Minecraft's BlockSource: a block (a dispenser) as the source of an action.
package net.minecraft.core;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
public interface BlockSource extends Position {
  BlockPos m_7961_();
  BlockState m_6414_();
  <T extends BlockEntity> T m_8118_();
  ServerLevel m_7727_();
}
