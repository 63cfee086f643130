// Stand-in for Minecraft's MenuConstructor: builds a menu for a window id.
package net.minecraft.world.inventory;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
@FunctionalInterface public interface MenuConstructor { AbstractContainerMenu m_7208_(int id, Inventory inv, Player p); }
