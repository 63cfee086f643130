// Stand-in for Minecraft's BlockGetter: block, fluid and block entity reads, ray clips through blocks.
package net.minecraft.world.level;
import java.util.Optional;
import java.util.function.*;
import java.util.stream.Stream;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.*;
import net.minecraft.world.phys.shapes.VoxelShape;
public interface BlockGetter extends LevelHeightAccessor {
 @Nullable BlockEntity m_7702_(BlockPos p);
 BlockState m_8055_(BlockPos p);
 FluidState m_6425_(BlockPos p);
 default Stream<BlockState> m_45556_(AABB b){return BlockPos.m_121921_(b).map(this::m_8055_);}
 default BlockHitResult m_45547_(ClipContext c){
  return m_151361_(c.m_45702_(),c.m_45693_(),c,(ctx,mp)->{BlockPos pos=mp.m_7949_();
   BlockState bs=m_8055_(pos);FluidState fs=m_6425_(pos);Vec3 a=ctx.m_45702_(),b=ctx.m_45693_();
   BlockHitResult bh=m_45558_(a,b,pos,ctx.m_45694_(bs,this,pos),bs);
   BlockHitResult fh=ctx.m_45698_(fs,this,pos).m_83220_(a,b,pos);
   double d0=bh==null?Double.MAX_VALUE:a.m_82557_(bh.m_82450_()),d1=fh==null?Double.MAX_VALUE:a.m_82557_(fh.m_82450_());
   return d0<=d1?bh:fh;
  },ctx->{Vec3 v=ctx.m_45702_().m_82546_(ctx.m_45693_());return BlockHitResult.m_82426_(ctx.m_45693_(),Direction.m_122372_((float)v.f_82479_,(float)v.f_82480_,(float)v.f_82481_),BlockPos.m_274446_(ctx.m_45693_()));});
 }
 /**
  * Only the given shape is clipped. Minecraft also clips the state's interaction shape and, when
  * that shape is hit nearer, returns the hit with that shape's face.
  */
 @Nullable default BlockHitResult m_45558_(Vec3 a,Vec3 b,BlockPos pos,VoxelShape s,BlockState st){return s.m_83220_(a,b,pos);}
 default double m_45564_(VoxelShape s,Supplier<VoxelShape> below){
  if(!s.m_83281_())return s.m_83297_(Direction.Axis.Y);double d=below.get().m_83297_(Direction.Axis.Y);return d>=1?d-1:Double.NEGATIVE_INFINITY;}
 default double m_45573_(BlockPos p){return m_45564_(m_8055_(p).m_60812_(this,p),()->{BlockPos b=p.m_7495_();return m_8055_(b).m_60812_(this,b);});}
 static <T,C> T m_151361_(Vec3 from,Vec3 to,C ctx,BiFunction<C,BlockPos,T> hit,Function<C,T> miss){
  if(from.equals(to))return miss.apply(ctx);
  double x1=Mth.m_14139_(-1.0E-7,to.f_82479_,from.f_82479_),y1=Mth.m_14139_(-1.0E-7,to.f_82480_,from.f_82480_),z1=Mth.m_14139_(-1.0E-7,to.f_82481_,from.f_82481_);
  double x0=Mth.m_14139_(-1.0E-7,from.f_82479_,to.f_82479_),y0=Mth.m_14139_(-1.0E-7,from.f_82480_,to.f_82480_),z0=Mth.m_14139_(-1.0E-7,from.f_82481_,to.f_82481_);
  int x=Mth.m_14107_(x0),y=Mth.m_14107_(y0),z=Mth.m_14107_(z0);
  BlockPos.MutableBlockPos m=new BlockPos.MutableBlockPos(x,y,z);
  T t=hit.apply(ctx,m);if(t!=null)return t;
  double dx=x1-x0,dy=y1-y0,dz=z1-z0;int sx=(int)Math.signum(dx),sy=(int)Math.signum(dy),sz=(int)Math.signum(dz);
  double tx=sx==0?Double.MAX_VALUE:sx/dx,ty=sy==0?Double.MAX_VALUE:sy/dy,tz=sz==0?Double.MAX_VALUE:sz/dz;
  double fx=x0-Math.floor(x0),fy=y0-Math.floor(y0),fz=z0-Math.floor(z0),nx=tx*(sx>0?1-fx:fx),ny=ty*(sy>0?1-fy:fy),nz=tz*(sz>0?1-fz:fz);
  while(nx<=1||ny<=1||nz<=1){
   if(nx<ny){if(nx<nz){x+=sx;nx+=tx;}else{z+=sz;nz+=tz;}}else if(ny<nz){y+=sy;ny+=ty;}else{z+=sz;nz+=tz;}
   t=hit.apply(ctx,m.m_122178_(x,y,z));if(t!=null)return t;
  }
  return miss.apply(ctx);
 }
}
