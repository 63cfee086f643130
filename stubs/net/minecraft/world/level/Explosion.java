// Stand-in for Minecraft's Explosion: rays pick the blocks to blow, nearby entities are hurt and pushed, Forge's Detonate is posted.
package net.minecraft.world.level;
import java.util.*;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.*;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.*;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ExplosionEvent;
public class Explosion {
 private final boolean f_46008_;private final BlockInteraction f_46009_;private final Level f_46012_;
 private final double f_46013_,f_46014_,f_46015_;@Nullable public final Entity f_46016_;private final float f_46017_;
 private DamageSource f_46018_;private final ExplosionDamageCalculator f_46019_;
 private final List<BlockPos> f_46020_=new ArrayList<>();private final Map<Player,Vec3> f_46021_=new HashMap<>();
 private final RandomSourceHolder rnd;
 public Explosion(Level l,@Nullable Entity e,double x,double y,double z,float r,boolean fire,BlockInteraction b){this(l,e,null,null,x,y,z,r,fire,b);}
 public Explosion(Level l,@Nullable Entity e,double x,double y,double z,float r,List<BlockPos> blow){this(l,e,x,y,z,r,false,BlockInteraction.DESTROY_WITH_DECAY);f_46020_.addAll(blow);}
 public Explosion(Level l,@Nullable Entity e,@Nullable DamageSource ds,@Nullable ExplosionDamageCalculator c,double x,double y,double z,float r,boolean fire,BlockInteraction b){
  f_46012_=l;f_46016_=e;f_46017_=r;f_46013_=x;f_46014_=y;f_46015_=z;f_46008_=fire;f_46009_=b;
  f_46018_=ds;
  f_46019_=c==null?(e==null?new ExplosionDamageCalculator():new EntityBasedExplosionDamageCalculator(e)):c;
  rnd=new RandomSourceHolder(l);
  if(f_46018_==null)f_46018_=l.m_269111_().m_269036_(e,m_252906_());
 }
 private record RandomSourceHolder(Level l){float f(){return l.f_46441_.m_188501_();}}
 public static float m_46064_(Vec3 c,Entity e){
  AABB b=e.m_20191_();double dx=1/((b.f_82291_-b.f_82288_)*2+1),dy=1/((b.f_82292_-b.f_82289_)*2+1),dz=1/((b.f_82293_-b.f_82290_)*2+1);
  double ox=(1-Math.floor(1/dx)*dx)/2,oz=(1-Math.floor(1/dz)*dz)/2;
  if(dx<0||dy<0||dz<0)return 0;
  int hit=0,all=0;
  for(double a=0;a<=1;a+=dx)for(double b2=0;b2<=1;b2+=dy)for(double d=0;d<=1;d+=dz){
   Vec3 v=new Vec3(Mth.m_14139_(a,b.f_82288_,b.f_82291_)+ox,Mth.m_14139_(b2,b.f_82289_,b.f_82292_),Mth.m_14139_(d,b.f_82290_,b.f_82293_)+oz);
   if(e.m_9236_().m_45547_(new ClipContext(v,c,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,e)).m_6662_()==HitResult.Type.MISS)hit++;
   all++;
  }
  return (float)hit/all;
 }
 public void m_46061_(){
  f_46012_.m_220400_(f_46016_,GameEvent.f_157812_,new Vec3(f_46013_,f_46014_,f_46015_));
  Set<BlockPos> set=new HashSet<>();
  for(int j=0;j<16;j++)for(int k=0;k<16;k++)for(int l=0;l<16;l++){
   if(j!=0&&j!=15&&k!=0&&k!=15&&l!=0&&l!=15)continue;
   double a=j/15.0*2-1,b=k/15.0*2-1,c=l/15.0*2-1,n=Math.sqrt(a*a+b*b+c*c);a/=n;b/=n;c/=n;
   float f=f_46017_*(0.7F+rnd.f()*0.6F);double x=f_46013_,y=f_46014_,z=f_46015_;
   for(;f>0;f-=0.22500001F){
    BlockPos p=BlockPos.m_274561_(x,y,z);
    // The ray stops at the world border here. Minecraft stops it only outside build height or past
    // the fixed horizontal world limit, so a shrunk border does not cut rays there.
    if(f_46012_.m_151570_(p)||!f_46012_.m_6857_().m_61937_(p))break;
    BlockState s=f_46012_.m_8055_(p);FluidState fs=f_46012_.m_6425_(p);
    Optional<Float> res=f_46019_.m_6617_(this,f_46012_,p,s,fs);
    if(res.isPresent())f-=(res.get()+0.3F)*0.3F;
    if(f>0&&f_46019_.m_6714_(this,f_46012_,p,s,f))set.add(p);
    x+=a*0.3;y+=b*0.3;z+=c*0.3;
   }
  }
  f_46020_.addAll(set);
  float d2=f_46017_*2;
  AABB box=new AABB(Mth.m_14107_(f_46013_-d2-1),Mth.m_14107_(f_46014_-d2-1),Mth.m_14107_(f_46015_-d2-1),Mth.m_14107_(f_46013_+d2+1),Mth.m_14107_(f_46014_+d2+1),Mth.m_14107_(f_46015_+d2+1));
  List<Entity> list=f_46012_.m_45933_(f_46016_,box);
  MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(f_46012_,this,list));
  Vec3 c=new Vec3(f_46013_,f_46014_,f_46015_);
  for(Entity e:list){
   if(e.m_6128_())continue;
   double dist=Math.sqrt(e.m_20238_(c))/d2;if(dist>1)continue;
   double dx=e.m_20185_()-f_46013_,dy=(e instanceof PrimedTnt?e.m_20186_():e.m_20188_())-f_46014_,dz=e.m_20189_()-f_46015_,n=Math.sqrt(dx*dx+dy*dy+dz*dz);
   if(n==0)continue;dx/=n;dy/=n;dz/=n;
   double seen=m_46064_(c,e),imp=(1-dist)*seen;
   e.m_6469_(f_46018_,(float)(int)((imp*imp+imp)/2*7*d2+1));
   // Knockback is not reduced by the entity's blast protection here, unlike Minecraft, which
   // dampens it for living entities.
   Vec3 push=new Vec3(dx*imp,dy*imp,dz*imp);e.m_20256_(e.m_20184_().m_82549_(push));
   if(e instanceof Player p&&!p.m_5833_()&&(!p.m_7500_()||!p.m_150110_().f_35935_))f_46021_.put(p,push);
  }
 }
 /**
  * The particles argument is ignored and no explosion sound or particles are produced, unlike
  * Minecraft.
  */
 public void m_46075_(boolean particles){
  boolean blocks=m_254884_();
  if(blocks){
   List<Map.Entry<ItemStack,BlockPos>> drops=new ArrayList<>();
   List<BlockPos> order=new ArrayList<>(f_46020_);Collections.shuffle(order,new Random(f_46012_.f_46441_.m_188505_()));
   for(BlockPos p:order){
    BlockState s=f_46012_.m_8055_(p);if(s.m_60795_())continue;BlockPos imm=p.m_7949_();
    // Unlike Minecraft, the block's spawnAfterBreak is never called, so blocks that spawn
    // something when broken do not do so here.
    if(s.canDropFromExplosion(f_46012_,p,this)&&f_46012_ instanceof ServerLevel sl){
     BlockEntity be=s.m_155947_()?f_46012_.m_7702_(p):null;
     // Decay is a random roll of 1/radius for each stack here. Minecraft instead passes the radius
     // to the block's loot table, whose own explosion conditions decide what survives.
     for(ItemStack st:Block.m_49874_(s,sl,p,be,f_46016_,ItemStack.f_41583_))
      if(f_46009_!=BlockInteraction.DESTROY_WITH_DECAY||rnd.f()<=1/f_46017_)drops.add(Map.entry(st,imm));
    }
    s.onBlockExploded(f_46012_,p,this);
   }
   // Each stack drops on its own; Minecraft first merges mergeable stacks from the blast into
   // fewer drops.
   for(Map.Entry<ItemStack,BlockPos> d:drops)Block.m_49840_(f_46012_,d.getValue(),d.getKey());
  }
  if(f_46008_)for(BlockPos p:f_46020_)
   if(f_46012_.f_46441_.m_188503_(3)==0&&f_46012_.m_8055_(p).m_60795_()&&f_46012_.m_8055_(p.m_7495_()).m_60804_(f_46012_,p.m_7495_()))f_46012_.m_46597_(p,BaseFireBlock.m_49245_(f_46012_,p));
 }
 public boolean m_254884_(){return f_46009_!=BlockInteraction.KEEP;}
 @Nullable public LivingEntity m_252906_(){
  if(f_46016_==null)return null;
  if(f_46016_ instanceof PrimedTnt t)return t.m_19749_();
  if(f_46016_ instanceof LivingEntity l)return l;
  if(f_46016_ instanceof Projectile pr&&pr.m_19749_() instanceof LivingEntity l)return l;
  return null;
 }
 public List<BlockPos> m_46081_(){return f_46020_;}
 public Vec3 getPosition(){return new Vec3(f_46013_,f_46014_,f_46015_);}
 @Nullable public Entity getExploder(){return f_46016_;}
 public enum BlockInteraction{KEEP,DESTROY,DESTROY_WITH_DECAY}
}
