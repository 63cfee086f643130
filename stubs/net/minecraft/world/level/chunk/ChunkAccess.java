// Stand-in for Minecraft's ChunkAccess: a chunk's sections, block entities, inhabited time, heights and the flat world's biomes.
package net.minecraft.world.level.chunk;
import java.util.*;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
public abstract class ChunkAccess implements BlockGetter {
 protected final ChunkPos f_187604_;protected final LevelHeightAccessor f_187611_;protected final LevelChunkSection[] f_187612_;
 protected final Map<BlockPos,BlockEntity> f_187610_=new LinkedHashMap<>();
 protected volatile boolean f_187603_;private long f_187609_;
 protected ChunkAccess(ChunkPos p,LevelHeightAccessor h){f_187604_=p;f_187611_=h;f_187612_=new LevelChunkSection[h.m_151559_()];for(int i=0;i<f_187612_.length;i++)f_187612_[i]=new LevelChunkSection(h.m_151568_(i)<<4,p.f_45578_<<4);}
 public ChunkPos m_7697_(){return f_187604_;}
 public LevelChunkSection[] m_7103_(){return f_187612_;}
 public LevelChunkSection m_183278_(int i){return f_187612_[i];}
 public int m_141937_(){return f_187611_.m_141937_();}
 public int m_141928_(){return f_187611_.m_141928_();}
 @Nullable public abstract BlockState m_6978_(BlockPos p,BlockState s,boolean moving);
 public abstract void m_142169_(BlockEntity be);
 public abstract void m_8114_(BlockPos p);
 public abstract int m_5885_(Heightmap.Types t,int x,int z);
 public long m_6319_(){return f_187609_;} public void m_6141_(long t){f_187609_=t;} public void m_6603_(long t){f_187609_+=t;if(t>0)f_187603_=true;}
 public void m_8092_(boolean u){f_187603_=u;} public boolean m_6344_(){return f_187603_;}
 @Nullable public LevelAccessor getWorldForge(){return null;}
 private final Map<net.minecraft.world.level.levelgen.structure.Structure,net.minecraft.world.level.levelgen.structure.StructureStart> f_187600_=new HashMap<>();
 private final Map<net.minecraft.world.level.levelgen.structure.Structure,it.unimi.dsi.fastutil.longs.LongSet> f_187601_=new HashMap<>();
 public Map<net.minecraft.world.level.levelgen.structure.Structure,net.minecraft.world.level.levelgen.structure.StructureStart> m_6633_(){return f_187600_;}
 public Map<net.minecraft.world.level.levelgen.structure.Structure,it.unimi.dsi.fastutil.longs.LongSet> m_62769_(){return f_187601_;}
 @Nullable public net.minecraft.world.level.levelgen.structure.StructureStart m_213652_(net.minecraft.world.level.levelgen.structure.Structure s){return f_187600_.get(s);}
 /**
  * The biome here depends only on qx, with qy and qz ignored, unlike Minecraft, which reads the
  * biome stored in the section at that quart position.
  */
 public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> m_203495_(int qx,int qy,int qz){return net.minecraft.world.level.biome.Biomes.flat(qx<<2);}
}
