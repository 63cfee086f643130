// Stand-in for Minecraft's LevelChunkSection: 16x16x16 block states, answered by the flat generator until first written.
package net.minecraft.world.level.chunk;
import java.util.*;
import java.util.function.Predicate;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
public class LevelChunkSection {
 private final int bottom,x0;BlockState[] states;private final Set<BlockState> palette=new HashSet<>();
 public LevelChunkSection(int bottomY,int minX){bottom=bottomY;x0=minX;for(int y=0;y<16;y++)for(int x=0;x<16;x++)palette.add(LevelChunk.generated(x0+x,bottom+y));}
 private static int idx(int x,int y,int z){return (y<<8)|(z<<4)|x;}
 public int m_63017_(){return bottom;}
 public BlockState m_62982_(int x,int y,int z){return states==null?LevelChunk.generated(x0+x,bottom+y):states[idx(x,y,z)];}
 public BlockState m_62986_(int x,int y,int z,BlockState s){return m_62991_(x,y,z,s,true);}
 public BlockState m_62991_(int x,int y,int z,BlockState s,boolean lock){
  if(states==null){states=new BlockState[4096];for(int i=0;i<4096;i++)states[i]=LevelChunk.generated(x0+(i&15),bottom+(i>>8));}
  int i=idx(x,y,z);BlockState old=states[i];states[i]=s;palette.add(s);return old;
 }
 /**
  * The palette set only grows, so a state that has since been overwritten still counts here,
  * unlike Minecraft, which keeps a live count of non-air blocks.
  */
 public boolean m_188008_(){for(BlockState s:palette)if(!s.m_60795_())return false;return true;}
 public boolean m_63002_(Predicate<BlockState> p){for(BlockState s:palette)if(p.test(s))return true;return false;}
 public PalettedContainer<BlockState> m_63019_(){return new PalettedContainer<>(palette);}
 public boolean edited(){return states!=null;}
}
