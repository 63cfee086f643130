// Stand-in for Minecraft's MenuProvider: names and builds a menu for a player.
package net.minecraft.world;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuConstructor;
public interface MenuProvider extends MenuConstructor { Component m_5446_(); }
