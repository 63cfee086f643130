// Stand-in for Minecraft's ChunkMap: chunk NBT files under the level folder, players near chunks, and entity tracking (from an entity's joining, then each tick; StartTracking/StopTracking): a player's in-process client is told of each entity it starts and stops seeing, of its changes each tick (synced data packed from the dirty values) and of its entity events.
package net.minecraft.server.level;
import java.io.File;
import java.util.*;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import com.mojang.serialization.Codec;
import net.minecraft.nbt.*;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.*;
import net.minecraft.world.level.chunk.*;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
public class ChunkMap {
 final ServerLevel f_140133_;final File dir;int f_140126_=10;
 private final Map<Entity,Set<ServerPlayer>> seen=new IdentityHashMap<>();
 ChunkMap(ServerLevel l,File d){f_140133_=l;dir=d;}
 /**
  * Here each chunk gets its own NBT file, while Minecraft stores chunks in region files that each
  * hold many chunks.
  */
 File file(ChunkPos p){return new File(dir,"c."+p.f_45578_+"."+p.f_45579_+".dat");}
 public CompletableFuture<Optional<CompoundTag>> m_223454_(ChunkPos p){
  LevelChunk c=f_140133_.m_7726_().known(p.m_45588_());
  if(c!=null)return CompletableFuture.completedFuture(Optional.of(c.write()));
  File f=file(p);
  try{return CompletableFuture.completedFuture(f.exists()?Optional.of(NbtIo.m_128937_(f)):Optional.empty());}catch(Exception e){return CompletableFuture.failedFuture(e);}
 }
 /**
  * The tag comes back unchanged, while Minecraft's method upgrades old chunk data through its data
  * fixer.
  */
 public CompoundTag m_188288_(ResourceKey<Level> dim,Supplier<DimensionDataStorage> st,CompoundTag t,Optional<ResourceKey<Codec<? extends ChunkGenerator>>> gen){return t;}
 public List<ServerPlayer> m_183888_(ChunkPos p){
  List<ServerPlayer> l=new ArrayList<>();
  for(ServerPlayer pl:f_140133_.m_6907_()){if(pl.m_5833_())continue;double dx=p.m_45604_()+8-pl.m_20185_(),dz=p.m_45605_()+8-pl.m_20189_();if(dx*dx+dz*dz<16384.0)l.add(pl);}
  return l;
 }
 public boolean m_183879_(ChunkPos p){return !m_183888_(p).isEmpty();}
 public interface Client{boolean serves(ServerPlayer p);void add(Entity e,List<SynchedEntityData.DataValue<?>> data);void sync(Entity e,List<SynchedEntityData.DataValue<?>> data);void remove(Entity e);void event(Entity e,byte id);}
 public Client client;
 private void send(ServerPlayer p,java.util.function.Consumer<Client> c){if(client!=null&&client.serves(p))c.accept(client);}
 private void start(ServerPlayer p,Entity e){send(p,c->c.add(e,e.m_20088_().m_252804_()));MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(p,e));}
 private void stop(ServerPlayer p,Entity e){MinecraftForge.EVENT_BUS.post(new PlayerEvent.StopTracking(p,e));send(p,c->c.remove(e));}
 void broadcast(Entity e,byte id){Set<ServerPlayer> s=new HashSet<>(seen.getOrDefault(e,Set.of()));if(e instanceof ServerPlayer p)s.add(p);for(ServerPlayer p:s)send(p,c->c.event(e,id));}
 void track(Entity e){pair(e,f_140133_.m_6907_());}
 private void pair(Entity e,List<ServerPlayer> players){
  Set<ServerPlayer> s=seen.computeIfAbsent(e,k->new HashSet<>());
  int range=Math.min(Math.max(e.m_6095_().m_20681_(),1)*16,f_140126_*16);
  s.removeIf(p->{if(!players.contains(p)){stop(p,e);return true;}return false;});
  for(ServerPlayer p:players){
   if(p==e)continue;
   double dx=p.m_20185_()-e.m_20185_(),dz=p.m_20189_()-e.m_20189_();
   boolean in=!e.m_213877_()&&!p.m_213877_()&&dx*dx+dz*dz<=(double)range*range&&f_140133_.entities().m_157540_(ChunkPos.m_151388_(e.m_20183_())).m_157691_();
   if(in&&s.add(p))start(p,e);
   else if(!in&&s.remove(p))stop(p,e);
  }
 }
 void tickTracking(){
  List<ServerPlayer> players=f_140133_.m_6907_();
  for(Entity e:f_140133_.entities().all())pair(e,players);
  seen.keySet().removeIf(e->{if(e.m_213877_()||e.m_9236_()!=f_140133_){for(ServerPlayer p:seen.get(e))stop(p,e);return true;}return false;});
  if(client!=null)for(Map.Entry<Entity,Set<ServerPlayer>> t:seen.entrySet()){
   List<SynchedEntityData.DataValue<?>> d=t.getKey().m_20088_().m_135378_();
   for(ServerPlayer p:t.getValue())send(p,c->c.sync(t.getKey(),d));
  }
 }
}
