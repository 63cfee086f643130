// Stand-in for Minecraft's PacketListener: the side that handles packets.
package net.minecraft.network;
/**
 * Empty here, unlike Minecraft's interface, which declares methods.
 */
public interface PacketListener {}
