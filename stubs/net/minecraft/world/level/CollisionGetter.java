// Stand-in for Minecraft's CollisionGetter: block and entity collision tests against boxes.
package net.minecraft.world.level;
import java.util.*;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.*;
public interface CollisionGetter extends BlockGetter {
 WorldBorder m_6857_();
 @Nullable BlockGetter m_7925_(int cx,int cz);
 default boolean m_5450_(@Nullable Entity e,VoxelShape s){return true;}
 default boolean m_45752_(BlockState st,BlockPos p,CollisionContext c){VoxelShape s=st.m_60742_(this,p,c);return s.m_83281_()||m_5450_(null,s.m_83216_(p.m_123341_(),p.m_123342_(),p.m_123343_()));}
 default boolean m_45784_(Entity e){return m_5450_(e,Shapes.m_83064_(e.m_20191_()));}
 default boolean m_45772_(AABB b){return m_45756_(null,b);}
 default boolean m_45786_(Entity e){return m_45756_(e,e.m_20191_());}
 /**
  * Unlike Minecraft, the world border is never tested here. For a non-null entity close to the
  * border, Minecraft also reports a collision where the box meets the border's shape.
  */
 default boolean m_45756_(@Nullable Entity e,AABB b){
  for(VoxelShape s:m_186434_(e,b))if(!s.m_83281_())return false;
  if(!m_183134_(e,b).isEmpty())return false;
  return true;
 }
 List<VoxelShape> m_183134_(@Nullable Entity e,AABB b);
 default Iterable<VoxelShape> m_186434_(@Nullable Entity e,AABB b){
  List<VoxelShape> out=new ArrayList<>();CollisionContext c=e==null?CollisionContext.m_82749_():CollisionContext.m_82750_(e);
  VoxelShape box=Shapes.m_83064_(b);
  int x0=(int)Math.floor(b.f_82288_-1.0E-7)-1,x1=(int)Math.floor(b.f_82291_+1.0E-7)+1,y0=(int)Math.floor(b.f_82289_-1.0E-7)-1,y1=(int)Math.floor(b.f_82292_+1.0E-7)+1,z0=(int)Math.floor(b.f_82290_-1.0E-7)-1,z1=(int)Math.floor(b.f_82293_+1.0E-7)+1;
  BlockPos.MutableBlockPos m=new BlockPos.MutableBlockPos();
  for(int x=x0;x<=x1;x++)for(int z=z0;z<=z1;z++){
   BlockGetter g=m_7925_(x>>4,z>>4);if(g==null)continue;
   for(int y=y0;y<=y1;y++){m.m_122178_(x,y,z);BlockState st=g.m_8055_(m);if(st.m_60795_())continue;
    VoxelShape s=st.m_60742_(g,m,c);if(s.m_83281_())continue;VoxelShape moved=s.m_83216_(x,y,z);
    if(Shapes.m_83157_(moved,box,BooleanOp.f_82689_))out.add(moved);}
  }
  return out;
 }
}
