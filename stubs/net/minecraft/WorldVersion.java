// Stand-in for Minecraft's WorldVersion: name and data version of the game.
package net.minecraft;
public interface WorldVersion {
  net.minecraft.world.level.storage.DataVersion m_183476_();
  String m_132493_();
}
