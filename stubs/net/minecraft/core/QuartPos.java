// Stand-in for Minecraft's QuartPos: 4-block biome cell coordinates.
package net.minecraft.core;
public final class QuartPos {
  public static int m_175400_(int block) { return block >> 2; }
  public static int m_175402_(int quart) { return quart << 2; }
}
