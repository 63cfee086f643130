// Stand-in for Minecraft's ChunkSource: hands out a level's chunks.
package net.minecraft.world.level.chunk;
import javax.annotation.Nullable;
import net.minecraft.world.level.BlockGetter;
public abstract class ChunkSource implements AutoCloseable {
 @Nullable public LevelChunk m_62227_(int x,int z,boolean load){return (LevelChunk)m_7587_(x,z,ChunkStatus.f_62326_,load);}
 @Nullable public LevelChunk m_7131_(int x,int z){return m_62227_(x,z,false);}
 @Nullable public abstract ChunkAccess m_7587_(int x,int z,ChunkStatus s,boolean load);
 public boolean m_5563_(int x,int z){return m_7587_(x,z,ChunkStatus.f_62326_,false)!=null;}
 public abstract int m_8482_();
 public abstract String m_6754_();
 public void close(){}
}
