// Stand-in for Minecraft's WritableLevelData: level data whose spawn can be set.
package net.minecraft.world.level.storage;
import net.minecraft.core.BlockPos;
/**
 * Lacks the real per-coordinate spawn setters.
 */
public interface WritableLevelData extends LevelData {
 void m_7250_(BlockPos p,float angle);
}
