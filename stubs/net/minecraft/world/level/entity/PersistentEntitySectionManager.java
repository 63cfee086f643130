// Stand-in for Minecraft's PersistentEntitySectionManager: a level's entities in one list with per-chunk visibility; joins post EntityJoinLevelEvent, removals EntityLeaveLevelEvent.
package net.minecraft.world.level.entity;
import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.*;
import java.util.*;
import java.util.function.*;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.*;
/**
 * Entities stay in these maps while their chunk is hidden and are never saved or unloaded here,
 * unlike Minecraft, which writes a chunk's entities out and drops them when it unloads.
 */
public class PersistentEntitySectionManager<T extends Entity> {
 final Int2ObjectLinkedOpenHashMap<T> byId=new Int2ObjectLinkedOpenHashMap<>();final Map<UUID,T> byUuid=new HashMap<>();
 private final Long2ObjectOpenHashMap<Visibility> status=new Long2ObjectOpenHashMap<>();
 private final java.util.function.LongPredicate loaded;private final Consumer<T> onStart,onEnd;
 private final LevelEntityGetter<T> getter=new LevelEntityGetter<>(){
  public T m_142597_(int id){T e=byId.get(id);return e!=null&&visible(e)?e:null;}
  public T m_142694_(UUID id){T e=byUuid.get(id);return e!=null&&visible(e)?e:null;}
  public Iterable<T> m_142273_(){List<T> l=new ArrayList<>();for(T e:byId.values())if(visible(e))l.add(e);return l;}
  public void m_142232_(AABB b,Consumer<T> c){for(T e:new ArrayList<>(byId.values()))if(!e.m_213877_()&&visible(e)&&e.m_20191_().m_82381_(b))c.accept(e);}
 };
 public PersistentEntitySectionManager(java.util.function.LongPredicate chunkLoaded,Consumer<T> onStart,Consumer<T> onEnd){loaded=chunkLoaded;this.onStart=onStart;this.onEnd=onEnd;}
 public Visibility m_157540_(long chunk){Visibility v=status.get(chunk);return v!=null?v:loaded.test(chunk)?Visibility.TICKING:Visibility.HIDDEN;}
 boolean visible(T e){return e instanceof net.minecraft.world.entity.player.Player||m_157540_(ChunkPos.m_151388_(e.m_20183_())).m_157691_();}
 public boolean m_157533_(T e){return add(e,false);}
 public boolean m_157560_(T e){return add(e,true);}
 private boolean add(T e,boolean fromDisk){
  if(byUuid.containsKey(e.m_20148_())){System.err.println("UUID of added entity already exists: "+e);return false;}
  if(MinecraftForge.EVENT_BUS.post(fromDisk?new EntityJoinLevelEvent(e,e.m_9236_(),true):new EntityJoinLevelEvent(e,e.m_9236_())))return false;
  byId.put(e.m_19879_(),e);byUuid.put(e.m_20148_(),e);
  e.m_141960_(new net.minecraft.world.level.entity.EntityInLevelCallback(){public void m_142044_(){} public void m_142472_(Entity.RemovalReason r){remove(e);}});
  onStart.accept(e);e.onAddedToWorld();return true;
 }
 void remove(T e){
  if(byId.remove(e.m_19879_(),e)){byUuid.remove(e.m_20148_());e.m_141960_(EntityInLevelCallback.f_156799_);onEnd.accept(e);e.onRemovedFromWorld();MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(e,e.m_9236_()));}
 }
 public void m_157527_(ChunkPos p,Visibility v){status.put(p.m_45588_(),v);}
 public void clearStatus(long chunk){status.remove(chunk);}
 public boolean m_202165_(ChunkPos p){return m_157540_(p.m_45588_()).m_157694_();}
 public boolean m_202167_(BlockPos p){return m_157540_(ChunkPos.m_151388_(p)).m_157694_();}
 public boolean m_157507_(long chunk){return loaded.test(chunk);}
 public T find(UUID id){return byUuid.get(id);}
 public boolean m_157550_(UUID id){return byUuid.containsKey(id);}
 public LevelEntityGetter<T> m_157567_(){return getter;}
 public List<T> all(){return new ArrayList<>(byId.values());}
 public int m_157566_(){return byId.size();}
}
