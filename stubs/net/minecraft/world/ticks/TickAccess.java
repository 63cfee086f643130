// Stand-in for Minecraft's TickAccess: schedules block or fluid ticks.
package net.minecraft.world.ticks;
import net.minecraft.core.BlockPos;
public interface TickAccess<T> { void m_183393_(ScheduledTick<T> t); boolean m_183582_(BlockPos p,T type); int m_183574_(); }
