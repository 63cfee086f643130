// Stand-in for Minecraft's PathNavigationRegion: a snapshot of the loaded chunks between two corners for path finding; unloaded chunks read as air.
package net.minecraft.world.level;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
public class PathNavigationRegion implements BlockGetter, CollisionGetter {
 protected final int f_47158_,f_47159_;protected final ChunkAccess[][] f_47160_;protected final Level f_47162_;
 public PathNavigationRegion(Level l,BlockPos from,BlockPos to){
  f_47162_=l;f_47158_=from.m_123341_()>>4;f_47159_=from.m_123343_()>>4;int x1=to.m_123341_()>>4,z1=to.m_123343_()>>4;
  f_47160_=new ChunkAccess[x1-f_47158_+1][z1-f_47159_+1];
  for(int x=f_47158_;x<=x1;x++)for(int z=f_47159_;z<=z1;z++)f_47160_[x-f_47158_][z-f_47159_]=l.m_7726_().m_7131_(x,z);
 }
 private BlockGetter chunk(int x,int z){
  int i=x-f_47158_,j=z-f_47159_;
  if(i>=0&&i<f_47160_.length&&j>=0&&j<f_47160_[i].length){ChunkAccess c=f_47160_[i][j];if(c!=null)return c;}
  return EmptyBlockGetter.INSTANCE;
 }
 public WorldBorder m_6857_(){return f_47162_.m_6857_();}
 public BlockGetter m_7925_(int x,int z){return chunk(x,z);}
 public List<VoxelShape> m_183134_(@Nullable Entity e,AABB b){return List.of();}
 @Nullable public BlockEntity m_7702_(BlockPos p){return chunk(p.m_123341_()>>4,p.m_123343_()>>4).m_7702_(p);}
 public BlockState m_8055_(BlockPos p){return m_151570_(p)?Blocks.f_50016_.m_49966_():chunk(p.m_123341_()>>4,p.m_123343_()>>4).m_8055_(p);}
 public FluidState m_6425_(BlockPos p){return m_8055_(p).m_60819_();}
 public int m_141937_(){return f_47162_.m_141937_();}
 public int m_141928_(){return f_47162_.m_141928_();}
}
