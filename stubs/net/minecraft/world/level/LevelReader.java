// Stand-in for Minecraft's LevelReader: chunk, height, biome and liquid reads of a level.
package net.minecraft.world.level;
import javax.annotation.Nullable;
import net.minecraft.core.*;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.*;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
public interface LevelReader extends BlockAndTintGetter, CollisionGetter, SignalGetter {
 @Nullable ChunkAccess m_6522_(int x,int z,ChunkStatus s,boolean load);
 boolean m_7232_(int x,int z);
 int m_6924_(Heightmap.Types t,int x,int z);
 int m_7445_();
 Holder<Biome> m_204166_(BlockPos p);
 boolean m_5776_();
 int m_5736_();
 DimensionType m_6042_();
 RegistryAccess m_9598_();
 FeatureFlagSet m_246046_();
 default <T> HolderLookup<T> m_246945_(ResourceKey<? extends Registry<? extends T>> k){return m_9598_().m_255025_(k);}
 default BlockPos m_5452_(Heightmap.Types t,BlockPos p){return new BlockPos(p.m_123341_(),m_6924_(t,p.m_123341_(),p.m_123343_()),p.m_123343_());}
 default ChunkAccess m_6325_(int x,int z){return m_6522_(x,z,ChunkStatus.f_62326_,true);}
 @Override default BlockGetter m_7925_(int x,int z){return m_6522_(x,z,ChunkStatus.f_62314_,false);}
 default boolean m_46859_(BlockPos p){return m_8055_(p).m_60795_();}
 default boolean m_46855_(AABB b){
  int x0=(int)Math.floor(b.f_82288_),x1=(int)Math.ceil(b.f_82291_),y0=(int)Math.floor(b.f_82289_),y1=(int)Math.ceil(b.f_82292_),z0=(int)Math.floor(b.f_82290_),z1=(int)Math.ceil(b.f_82293_);
  BlockPos.MutableBlockPos m=new BlockPos.MutableBlockPos();
  for(int x=x0;x<x1;x++)for(int y=y0;y<y1;y++)for(int z=z0;z<z1;z++)if(!m_8055_(m.m_122178_(x,y,z)).m_60819_().m_76178_())return true;
  return false;
 }
 default java.util.stream.Stream<net.minecraft.world.level.block.state.BlockState> m_46847_(AABB b){
  int x0=(int)Math.floor(b.f_82288_),x1=(int)Math.floor(b.f_82291_),y0=(int)Math.floor(b.f_82289_),y1=(int)Math.floor(b.f_82292_),z0=(int)Math.floor(b.f_82290_),z1=(int)Math.floor(b.f_82293_);
  return m_46812_(x0,y0,z0,x1,y1,z1)?m_45556_(b):java.util.stream.Stream.empty();
 }
 default int m_46803_(BlockPos p){return m_46849_(p,m_7445_());}
 default int m_46849_(BlockPos p,int d){return p.m_123341_()<-30000000||p.m_123343_()<-30000000||p.m_123341_()>=30000000||p.m_123343_()>=30000000?15:m_45524_(p,d);}
 @Deprecated default boolean m_151577_(int x,int z){return m_7232_(x>>4,z>>4);}
 @Deprecated default boolean m_46805_(BlockPos p){return m_151577_(p.m_123341_(),p.m_123343_());}
 @Deprecated default boolean m_46812_(int x0,int y0,int z0,int x1,int y1,int z1){
  if(y1<m_141937_()||y0>=m_151558_())return false;
  for(int x=x0>>4;x<=x1>>4;x++)for(int z=z0>>4;z<=z1>>4;z++)if(!m_7232_(x,z))return false;
  return true;
 }
}
