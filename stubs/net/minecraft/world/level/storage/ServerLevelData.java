// Stand-in for Minecraft's ServerLevelData: the server's own level data (times, weather clocks, game type).
package net.minecraft.world.level.storage;
import net.minecraft.world.level.GameType;
/**
 * Declares only part of the real interface.
 */
public interface ServerLevelData extends WritableLevelData {
 String m_5462_();
 void m_6253_(long t); void m_6247_(long t);
 int m_6537_(); void m_6393_(int t); int m_6558_(); void m_6399_(int t); int m_6531_(); void m_6398_(int t);
 void m_5557_(boolean t);
 GameType m_5464_(); void m_5458_(GameType g);
}
