// Stand-in for Minecraft's HasCustomInventoryScreen: entities that open their own inventory screen.
package net.minecraft.world.entity;
import net.minecraft.world.entity.player.Player;
public interface HasCustomInventoryScreen { void m_213583_(Player player); }
