// Stand-in for Minecraft's LevelTickAccess: scheduled ticks of a level.
package net.minecraft.world.ticks;
import net.minecraft.core.BlockPos;
public interface LevelTickAccess<T> extends TickAccess<T> { boolean m_183588_(BlockPos p,T type); }
