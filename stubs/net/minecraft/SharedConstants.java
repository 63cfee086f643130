// Stand-in for Minecraft's SharedConstants: the game version (1.20.1, data version 3465).
package net.minecraft;
import net.minecraft.world.level.storage.DataVersion;
public class SharedConstants {
  private static final WorldVersion VERSION = new WorldVersion() {
    public DataVersion m_183476_() { return new DataVersion(3465, "main"); }
    public String m_132493_() { return "1.20.1"; }
  };
  public static WorldVersion m_183709_() { return VERSION; }
}
