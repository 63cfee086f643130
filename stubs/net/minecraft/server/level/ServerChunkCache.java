// Stand-in for Minecraft's ServerChunkCache: loads flat chunks on demand (from disk if saved), keeps them while players, tickets or forcing need them, and ticks them (spawning, random ticks, inhabited time).
package net.minecraft.server.level;
import it.unimi.dsi.fastutil.longs.*;
import java.io.File;
import java.util.*;
import java.util.function.BooleanSupplier;
import javax.annotation.Nullable;
import net.minecraft.nbt.*;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.*;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ChunkEvent;
public class ServerChunkCache extends ChunkSource {
 public final ChunkMap f_8325_;final ServerLevel f_8329_;
 private final Long2ObjectLinkedOpenHashMap<LevelChunk> loaded=new Long2ObjectLinkedOpenHashMap<>();private final Long2ObjectOpenHashMap<LevelChunk> stored=new Long2ObjectOpenHashMap<>();
 private final Map<Long,Map<String,Integer>> tickets=new HashMap<>();
 private final ChunkGenerator gen=new ChunkGenerator();
 private long lastInhabited;
 public ServerChunkCache(ServerLevel l,File dir){f_8329_=l;f_8325_=new ChunkMap(l,dir);}
 public ChunkGenerator m_8481_(){return gen;}
 @Nullable LevelChunk known(long k){LevelChunk c=loaded.get(k);return c!=null?c:stored.get(k);}
 public Collection<LevelChunk> all(){List<LevelChunk> l=new ArrayList<>(loaded.values());l.addAll(stored.values());return l;}
 public Collection<LevelChunk> loadedChunks(){return loaded.values();}
 @Nullable public ChunkAccess m_7587_(int x,int z,ChunkStatus s,boolean load){
  long k=ChunkPos.m_45589_(x,z);LevelChunk c=loaded.get(k);
  if(c!=null||!load)return c;
  ChunkPos p=new ChunkPos(x,z);boolean fresh=false;c=stored.remove(k);
  if(c==null){c=new LevelChunk(f_8329_,p);loaded.put(k,c);File f=f_8325_.file(p);
   if(f.exists())try{c.read(NbtIo.m_128937_(f));}catch(Exception e){System.err.println("Couldn't load chunk "+p+": "+e);}else fresh=true;}
  loaded.put(k,c);c.m_62913_(true);c.m_156369_();
  MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(c,fresh));
  return c;
 }
 private void unload(long k){
  LevelChunk c=loaded.remove(k);if(c==null)return;
  MinecraftForge.EVENT_BUS.post(new ChunkEvent.Unload(c));
  // An unloaded chunk stays in memory in stored and reaches disk only in save, while Minecraft
  // writes a chunk out when it unloads.
  c.unloadBlockEntities();c.m_62913_(false);stored.put(k,c);
 }
 public boolean m_5563_(int x,int z){return loaded.containsKey(ChunkPos.m_45589_(x,z));}
 public int m_8482_(){return loaded.size();}
 public int m_8480_(){return 0;}
 public String m_6754_(){return "ServerChunkCache: "+loaded.size();}
 public <T> void m_8387_(TicketType<T> t,ChunkPos p,int dist,T v){
  tickets.computeIfAbsent(p.m_45588_(),k->new HashMap<>()).merge(t+"/"+v,dist,Math::max);
  for(int x=-dist;x<=dist;x++)for(int z=-dist;z<=dist;z++)m_7587_(p.f_45578_+x,p.f_45579_+z,ChunkStatus.f_62326_,true);
 }
 public <T> void m_8438_(TicketType<T> t,ChunkPos p,int dist,T v){Map<String,Integer> m=tickets.get(p.m_45588_());if(m!=null){m.remove(t+"/"+v);if(m.isEmpty())tickets.remove(p.m_45588_());}}
 public void m_6692_(ChunkPos p,boolean add){if(add)m_8387_(TicketType.f_9445_,p,2,p);else m_8438_(TicketType.f_9445_,p,2,p);}
 private boolean held(long k,List<ServerPlayer> players){
  int x=ChunkPos.m_45592_(k),z=ChunkPos.m_45602_(k);
  for(ServerPlayer p:players)if(Math.max(Math.abs((p.m_146903_()>>4)-x),Math.abs((p.m_146907_()>>4)-z))<=f_8325_.f_140126_)return true;
  for(Map.Entry<Long,Map<String,Integer>> e:tickets.entrySet()){int d=e.getValue().values().stream().max(Integer::compare).orElse(0);
   if(Math.max(Math.abs(ChunkPos.m_45592_(e.getKey())-x),Math.abs(ChunkPos.m_45602_(e.getKey())-z))<=d)return true;}
  return false;
 }
 public void m_201698_(BooleanSupplier time,boolean full){
  List<ServerPlayer> players=f_8329_.m_6907_();int r=f_8325_.f_140126_;
  for(ServerPlayer p:players){if(p.m_5833_())continue;int cx=p.m_146903_()>>4,cz=p.m_146907_()>>4;for(int x=-r;x<=r;x++)for(int z=-r;z<=r;z++)m_7587_(cx+x,cz+z,ChunkStatus.f_62326_,true);}
  if(f_8329_.m_46467_()%20==0){LongList gone=new LongArrayList();for(long k:loaded.keySet())if(!held(k,players))gone.add(k);gone.forEach(this::unload);}
  long now=f_8329_.m_46467_(),dt=now-lastInhabited;lastInhabited=now;
  boolean spawn=f_8329_.m_46469_().m_46207_(GameRules.f_46134_)&&!players.isEmpty();
  boolean friendly=f_8329_.m_6106_().m_6783_()%400L==0L,enemies=f_8329_.m_46791_()!=Difficulty.PEACEFUL;
  List<LevelChunk> near=new ArrayList<>();for(LevelChunk c:loaded.values())if(f_8325_.m_183879_(c.m_7697_()))near.add(c);
  NaturalSpawner.SpawnState st=spawn?NaturalSpawner.m_186524_(near.size(),f_8329_.m_8583_(),(k,sink)->{LevelChunk c=loaded.get(k);if(c!=null)sink.accept(c);},new LocalMobCapCalculator(f_8325_)):null;
  int speed=f_8329_.m_46469_().m_46215_(GameRules.f_46143_);
  Collections.shuffle(near,new Random(f_8329_.f_46441_.m_188505_()));
  for(LevelChunk c:near){
   c.m_6603_(dt);
   if(st!=null&&(enemies||friendly)&&f_8329_.m_6857_().m_61927_(c.m_7697_()))NaturalSpawner.m_47029_(f_8329_,c,st,friendly,enemies,friendly);
   // Only random block ticks run here; Minecraft's chunk tick also brings lightning in storms and
   // snow and ice from the weather.
   if(speed>0)randomTicks(c,speed);
  }
  f_8325_.tickTracking();
 }
 private void randomTicks(LevelChunk c,int speed){
  LevelChunkSection[] secs=c.m_7103_();int bx=c.m_7697_().m_45604_(),bz=c.m_7697_().m_45605_();
  for(LevelChunkSection s:secs){if(!s.edited())continue;int by=s.m_63017_();
   for(int i=0;i<speed;i++){int x=f_8329_.f_46441_.m_188503_(16),y=f_8329_.f_46441_.m_188503_(16),z=f_8329_.f_46441_.m_188503_(16);BlockState st=s.m_62982_(x,y,z);
    // Only sections flagged as edited get random ticks here; Minecraft picks among every section
    // that has randomly ticking blocks, and ticks fluids as well.
    if(st.m_60823_())st.m_222972_(f_8329_,new net.minecraft.core.BlockPos(bx+x,by+y,bz+z),f_8329_.f_46441_);}}
 }
 public void save(){
  f_8325_.dir.mkdirs();
  for(LevelChunk c:all())if(c.m_6344_()||c.hasEdits())try{NbtIo.m_128944_(c.write(),f_8325_.file(c.m_7697_()));c.m_8092_(false);}catch(Exception e){System.err.println("Couldn't save chunk "+c.m_7697_()+": "+e);}
 }
}
