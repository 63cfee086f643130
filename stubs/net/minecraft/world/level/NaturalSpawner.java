// Stand-in for Minecraft's NaturalSpawner: mob caps from the level's entities, and pack spawns near players from the biome's spawn list.
package net.minecraft.world.level;
import it.unimi.dsi.fastutil.objects.*;
import java.util.*;
import java.util.function.Consumer;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.*;
import net.minecraft.world.entity.*;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.*;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraftforge.event.ForgeEventFactory;
public final class NaturalSpawner {
 private static final MobCategory[] f_46978_=Arrays.stream(MobCategory.values()).filter(c->c!=MobCategory.MISC).toArray(MobCategory[]::new);
 @FunctionalInterface public interface ChunkGetter{void m_47103_(long chunk,Consumer<LevelChunk> sink);}
 public static SpawnState m_186524_(int chunks,Iterable<Entity> entities,ChunkGetter getter,LocalMobCapCalculator cap){
  Object2IntOpenHashMap<MobCategory> counts=new Object2IntOpenHashMap<>();
  for(Entity e:entities){
   if(e instanceof Mob m&&(m.m_21532_()||m.m_8023_()))continue;
   MobCategory c=e.m_6095_().m_20674_();if(c==MobCategory.MISC)continue;
   // Unlike Minecraft, this stub charges no biome spawn cost for each entity.
   getter.m_47103_(ChunkPos.m_151388_(e.m_20183_()),ch->{if(e instanceof Mob)cap.m_186512_(ch.m_7697_(),c);counts.addTo(c,1);});
  }
  return new SpawnState(chunks,counts,cap);
 }
 public static void m_47029_(ServerLevel l,LevelChunk ch,SpawnState st,boolean friendly,boolean enemies,boolean persistent){
  // Minecraft also checks spawn cost for each spawn and adds each new mob to these counts; in this
  // stub the counts do not grow as mobs spawn.
  for(MobCategory c:f_46978_)
   if((friendly||!c.m_21609_())&&(enemies||c.m_21609_())&&(persistent||!c.m_21610_())&&st.m_186548_(c,ch.m_7697_()))m_47045_(c,l,ch,st);
 }
 public static void m_47045_(MobCategory c,ServerLevel l,LevelChunk ch,SpawnState st){
  ChunkPos cp=ch.m_7697_();RandomSource r=l.f_46441_;int x=cp.m_45604_()+r.m_188503_(16),z=cp.m_45605_()+r.m_188503_(16);
  int top=ch.m_5885_(Heightmap.Types.WORLD_SURFACE,x,z)+1,y=l.m_141937_()+r.m_188503_(top-l.m_141937_()+1);
  if(y<l.m_141937_()+1)return;
  spawnAt(c,l,ch,new BlockPos(x,y,z),st);
 }
 private static void spawnAt(MobCategory c,ServerLevel l,LevelChunk ch,BlockPos start,SpawnState st){
  if(ch.m_8055_(start).m_60796_(ch,start))return;
  RandomSource r=l.f_46441_;int spawned=0;BlockPos.MutableBlockPos m=new BlockPos.MutableBlockPos();int y=start.m_123342_();
  for(int k=0;k<3;k++){
   int x=start.m_123341_(),z=start.m_123343_();MobSpawnSettings.SpawnerData data=null;SpawnGroupData group=null;int size=Mth.m_14167_(r.m_188501_()*4.0F),inGroup=0;
   for(int j=0;j<size;j++){
    x+=r.m_188503_(6)-r.m_188503_(6);z+=r.m_188503_(6)-r.m_188503_(6);m.m_122178_(x,y,z);double dx=x+0.5,dz=z+0.5;
    Player p=l.m_45924_(dx,y,dz,-1.0,false);if(p==null)continue;
    double d=p.m_20275_(dx,y,dz);
    BlockPos sp=l.m_220360_();double sx=sp.m_123341_()+0.5-dx,sy=sp.m_123342_()+0.5-y,sz=sp.m_123343_()+0.5-dz;
    // Minecraft also accepts a spot in another chunk where natural spawning is allowed; this stub
    // requires the spot to be in this chunk.
    if(d<=576.0||sx*sx+sy*sy+sz*sz<576.0||!cp(m).equals(ch.m_7697_()))continue;
    // This stub reads only the biome's list; Minecraft also applies structure spawns and Forge's
    // potential-spawns event.
    if(data==null){Optional<MobSpawnSettings.SpawnerData> o=l.m_204166_(m).m_203334_().m_47518_().m_151798_(c).m_216829_(r);if(o.isEmpty())break;data=o.get();size=data.f_48405_+r.m_188503_(1+data.f_48406_-data.f_48405_);}
    if(!okFor(l,c,data,m,d))continue;
    Entity e=data.f_48404_.m_20615_(l);if(!(e instanceof Mob mob))return;
    mob.m_7678_(dx,y,dz,r.m_188501_()*360.0F,0.0F);
    if(d>c.m_21611_()*c.m_21611_()&&mob.m_6785_(d))continue;
    if(!ForgeEventFactory.checkSpawnPosition(mob,l,MobSpawnType.NATURAL))continue;
    group=ForgeEventFactory.onFinalizeSpawn(mob,l,l.m_6436_(mob.m_20183_()),MobSpawnType.NATURAL,group,null);
    spawned++;inGroup++;l.m_47205_(mob);
    // Minecraft stops at the mob's own cluster size, not a fixed 4, and ends a group when it
    // reaches its size limit.
    if(spawned>=4)return;
   }
  }
 }
 private static ChunkPos cp(BlockPos p){return new ChunkPos(p);}
 private static boolean okFor(ServerLevel l,MobCategory c,MobSpawnSettings.SpawnerData data,BlockPos p,double d){
  EntityType<?> t=data.f_48404_;if(t.m_20674_()==MobCategory.MISC)return false;
  if(!t.m_20672_()&&d>c.m_21611_()*c.m_21611_())return false;
  if(!t.m_20654_())return false;
  if(!m_47051_(SpawnPlacements.m_21752_(t),l,p,t))return false;
  if(!SpawnPlacements.m_217074_(t,l,MobSpawnType.NATURAL,p,l.f_46441_))return false;
  return l.m_45772_(t.m_20585_(p.m_123341_()+0.5,p.m_123342_(),p.m_123343_()+0.5));
 }
 public static boolean m_47051_(SpawnPlacements.Type type,LevelReader l,BlockPos p,@Nullable EntityType<?> t){
  if(type==SpawnPlacements.Type.NO_RESTRICTIONS)return true;
  if(t==null||!l.m_6857_().m_61937_(p))return false;
  BlockState s=l.m_8055_(p);FluidState f=l.m_6425_(p);BlockPos up=p.m_7494_(),down=p.m_7495_();
  switch(type){
   case IN_WATER:return f.m_205070_(FluidTags.f_13131_)&&!l.m_8055_(up).m_60796_(l,up);
   case IN_LAVA:return f.m_205070_(FluidTags.f_13132_);
   default:
    if(!l.m_8055_(down).m_60643_(l,down,t))return false;
    return emptyOk(l,p,s,f)&&emptyOk(l,up,l.m_8055_(up),l.m_6425_(up));
  }
 }
 private static boolean emptyOk(BlockGetter g,BlockPos p,BlockState s,FluidState f){return !s.m_60838_(g,p)&&!s.m_60803_()&&f.m_76178_();}
 public static class SpawnState{
  private final int f_47110_;private final Object2IntOpenHashMap<MobCategory> f_47111_;private final LocalMobCapCalculator f_186542_;
  SpawnState(int n,Object2IntOpenHashMap<MobCategory> c,LocalMobCapCalculator cap){f_47110_=n;f_47111_=c;f_186542_=cap;}
  public Object2IntMap<MobCategory> m_47148_(){return Object2IntMaps.unmodifiable(f_47111_);}
  boolean m_186548_(MobCategory c,ChunkPos p){int cap=c.m_21608_()*f_47110_/289;return f_47111_.getInt(c)<cap&&f_186542_.m_186504_(c,p);}
 }
}
