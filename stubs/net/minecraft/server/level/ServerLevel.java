// Stand-in for Minecraft's ServerLevel: the flat overworld on the server: ticks time, weather, scheduled and random block ticks, entities, block entities and chunks; keeps saved data, forced chunks and its players.
package net.minecraft.server.level;
import it.unimi.dsi.fastutil.longs.*;
import java.io.File;
import java.util.*;
import java.util.function.*;
import javax.annotation.Nullable;
import net.minecraft.core.*;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.*;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.*;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.*;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.*;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.level.storage.*;
import net.minecraft.world.phys.*;
import net.minecraft.world.ticks.LevelTicks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.*;
public class ServerLevel extends Level implements ServerLevelAccessor {
 private final MinecraftServer f_8548_;private final ServerLevelData f_8549_;
 final List<ServerPlayer> f_8546_=new ArrayList<>();
 private final ServerChunkCache f_8547_;
 public final PersistentEntitySectionManager<Entity> f_143244_;
 private final DimensionDataStorage storage;private final File dir;
 private final LevelTicks<Block> f_143245_=new LevelTicks<>();private final LevelTicks<Fluid> f_143246_=new LevelTicks<>();
 private final LongSet forced=new LongOpenHashSet();
 private final PoiManager poi;
 public ServerLevel(MinecraftServer s,ResourceKey<Level> dim,ServerLevelData data,File levelDir){
  super(data,dim,false);f_8548_=s;f_8549_=data;dir=levelDir;
  f_8547_=new ServerChunkCache(this,new File(levelDir,"chunks"));
  f_143244_=new PersistentEntitySectionManager<>(k->f_8547_.m_5563_(ChunkPos.m_45592_(k),ChunkPos.m_45602_(k)),e->{if(e instanceof ServerPlayer p)f_8546_.add(p);f_8547_.f_8325_.track(e);},e->f_8546_.remove(e));
  storage=new DimensionDataStorage(new File(levelDir,"data"));poi=new PoiManager(this);
  net.minecraft.world.level.biome.Biomes.bootstrap();
  m_46465_();f_46437_=f_46438_=data.m_6534_()?1.0F:0.0F;f_46439_=f_46440_=data.m_6533_()?1.0F:0.0F;
 }
 public PersistentEntitySectionManager<Entity> entities(){return f_143244_;}
 public MinecraftServer m_7654_(){return f_8548_;}
 public ServerChunkCache m_7726_(){return f_8547_;}
 public ServerLevel m_6018_(){return this;}
 public DimensionDataStorage m_8895_(){return storage;}
 public PoiManager m_8904_(){return poi;}
 public LevelTicks<Block> m_183326_(){return f_143245_;}
 public LevelTicks<Fluid> m_183324_(){return f_143246_;}
 public RecipeManager m_7465_(){return f_8548_.m_129894_();}
 public String m_46464_(){return "Chunks[S] W: "+f_8547_.m_6754_()+" E: "+f_143244_.m_157566_();}
 /**
  * Outside the world border this falls back to the origin, while Minecraft uses the top block at
  * the border's center.
  */
 public BlockPos m_220360_(){BlockPos p=new BlockPos(f_46442_.m_6789_(),f_46442_.m_6527_(),f_46442_.m_6526_());return m_6857_().m_61937_(p)?p:BlockPos.m_274446_(Vec3.f_82478_);}
 public float m_220361_(){return f_46442_.m_6790_();}
 public void m_8615_(long t){f_8549_.m_6247_(t);}
 public void m_8606_(int clear,int rain,boolean raining,boolean thunder){f_8549_.m_6393_(clear);f_8549_.m_6398_(rain);f_8549_.m_6399_(rain);f_8549_.m_5565_(raining);f_8549_.m_5557_(thunder);}
 // entities
 public LevelEntityGetter<Entity> m_142646_(){return f_143244_.m_157567_();}
 @Nullable public Entity m_6815_(int id){return m_142646_().m_142597_(id);}
 @Nullable public Entity m_8791_(UUID id){return m_142646_().m_142694_(id);}
 public Iterable<Entity> m_8583_(){return m_142646_().m_142273_();}
 public List<ServerPlayer> m_6907_(){return f_8546_;}
 public List<ServerPlayer> m_8795_(Predicate<? super ServerPlayer> p){List<ServerPlayer> l=new ArrayList<>();for(ServerPlayer s:f_8546_)if(p.test(s))l.add(s);return l;}
 public <T extends Entity> List<? extends T> m_143280_(EntityTypeTest<Entity,T> t,Predicate<? super T> p){List<T> l=new ArrayList<>();m_261178_(t,p,l);return l;}
 public <T extends Entity> void m_261178_(EntityTypeTest<Entity,T> t,Predicate<? super T> p,List<? super T> out){m_261215_(t,p,out,Integer.MAX_VALUE);}
 public <T extends Entity> void m_261215_(EntityTypeTest<Entity,T> t,Predicate<? super T> p,List<? super T> out,int max){for(Entity e:m_8583_()){T c=t.m_141992_(e);if(c!=null&&p.test(c)){out.add(c);if(out.size()>=max)return;}}}
 public <T extends Entity> void m_260826_(EntityTypeTest<Entity,T> t,AABB b,Predicate<? super T> p,List<? super T> out,int max){
  for(Entity e:m_6249_(null,b,x->true)){T c=t.m_141992_(e);if(c!=null&&p.test(c)){out.add(c);if(out.size()>=max)return;}}
 }
 public boolean m_7967_(Entity e){return add(e);}
 public void m_143334_(Entity e){add(e);}
 public void m_8817_(ServerPlayer p){addPlayer(p);}
 public void m_8834_(ServerPlayer p){addPlayer(p);}
 public void m_8845_(ServerPlayer p){addPlayer(p);}
 public boolean m_8860_(Entity e){
  if(e.m_142429_().map(Entity::m_20148_).anyMatch(f_143244_::m_157550_))return false;
  m_47205_(e);return true;
 }
 private boolean add(Entity e){if(e.m_213877_())return false;return f_143244_.m_157533_(e);}
 private void addPlayer(ServerPlayer p){
  Entity old=f_143244_.find(p.m_20148_());
  if(old!=null){old.m_8127_();m_143261_((ServerPlayer)old,Entity.RemovalReason.DISCARDED);}
  f_143244_.m_157533_(p);
 }
 public boolean loadEntity(Entity e){return !e.m_213877_()&&f_143244_.m_157560_(e);}
 public void m_143261_(ServerPlayer p,Entity.RemovalReason r){p.m_142687_(r);}
 public boolean m_143319_(long chunk){return f_143244_.m_157507_(chunk);}
 public boolean m_143340_(BlockPos p){return f_143244_.m_202167_(p);}
 // chunks
 public boolean m_8602_(int x,int z,boolean add){
  ChunkPos p=new ChunkPos(x,z);long k=p.m_45588_();boolean changed=add?forced.add(k):forced.remove(k);
  if(changed)f_8547_.m_6692_(p,add);
  return changed;
 }
 public LongSet m_8902_(){return LongSets.unmodifiable(forced);}
 // events and effects
 public <T extends ParticleOptions> int m_8767_(T o,double x,double y,double z,int n,double dx,double dy,double dz,double speed){return f_8546_.size();}
 /**
  * Only the range test is made here; no particle packet is sent.
  */
 public <T extends ParticleOptions> boolean m_8624_(ServerPlayer p,T o,boolean force,double x,double y,double z,int n,double dx,double dy,double dz,double speed){return p.m_9236_()==this&&p.m_20275_(x,y,z)<(force?512*512:32*32);}
 /**
  * Empty here, while Minecraft passes the change to clients and to mobs' path finding.
  */
 public void m_7260_(BlockPos p,BlockState o,BlockState n,int flags){}
 /**
  * Empty here, while Minecraft shows the breaking progress to nearby players.
  */
 public void m_6801_(int id,BlockPos p,int progress){}
 /**
  * Only the Forge event is posted here; game-event listeners in the level are not told, as they
  * are in Minecraft.
  */
 public void m_214171_(GameEvent e,Vec3 p,GameEvent.Context c){MinecraftForge.EVENT_BUS.post(new VanillaGameEvent(this,e,p,c));}
 public void m_7605_(Entity e,byte b){f_8547_.f_8325_.broadcast(e,b);}
 // maps
 @Nullable public MapItemSavedData m_7489_(String id){return f_8548_.m_129783_().m_8895_().m_164858_(MapItemSavedData::m_164807_,id);}
 public void m_142325_(String id,MapItemSavedData d){f_8548_.m_129783_().m_8895_().m_164855_(id,d);}
 public int m_7354_(){
  Counter c=f_8548_.m_129783_().m_8895_().m_164861_(Counter::load,Counter::new,"idcounts");
  int id=++c.map;c.m_77762_();return id;
 }
 static class Counter extends SavedData{int map=-1;
  static Counter load(CompoundTag t){Counter c=new Counter();if(t.m_128441_("map"))c.map=t.m_128451_("map");return c;}
  public CompoundTag m_7176_(CompoundTag t){t.m_128405_("map",map);return t;}}
 // ticking
 public void m_8793_(BooleanSupplier time){
  boolean weather=m_46469_().m_46207_(GameRules.f_46150_);
  if(weather)advanceWeather();
  f_46437_=f_46438_;f_46439_=f_46440_;
  float rain=f_8549_.m_6534_()?1.0F:0.0F,thunder=f_8549_.m_6533_()?1.0F:0.0F;
  f_46438_=Math.max(0,Math.min(1,f_46438_+(rain>f_46438_?0.01F:rain<f_46438_?-0.01F:0)));
  f_46440_=Math.max(0,Math.min(1,f_46440_+(thunder>f_46440_?0.01F:thunder<f_46440_?-0.01F:0)));
  sleep();
  m_46465_();
  f_8549_.m_6253_(f_8549_.m_6783_()+1L);
  if(m_46469_().m_46207_(GameRules.f_46140_))f_8549_.m_6247_(f_8549_.m_6793_()+1L);
  long now=m_46467_();
  f_143245_.m_193225_(now,65536,(p,b)->{BlockState s=m_8055_(p);if(s.m_60713_(b))s.m_222963_(this,p,f_46441_);});
  // Scheduled fluid ticks are drained and dropped here, while Minecraft runs each fluid's tick.
  f_143246_.m_193225_(now,65536,(p,f)->{});
  f_8547_.m_201698_(time,true);
  // Minecraft also lets each entity check whether it should despawn before it ticks; this loop
  // runs no such check.
  for(Entity e:f_143244_.all()){
   if(e.m_213877_()||e.m_20159_())continue;
   if(!(e instanceof Player)&&!f_143244_.m_202167_(e.m_20183_()))continue;
   tickNonPassenger(e);
  }
  for(LevelChunk c:new ArrayList<>(f_8547_.loadedChunks()))c.tickBlockEntities();
 }
 private void tickNonPassenger(Entity e){
  e.m_146867_();e.f_19797_++;
  try{if(e.canUpdate())e.m_8119_();}catch(RuntimeException x){System.err.println("Error ticking "+e+": "+x);x.printStackTrace();}
  for(Entity p:new ArrayList<>(e.m_20197_()))tickPassenger(e,p);
 }
 private void tickPassenger(Entity v,Entity p){
  if(p.m_213877_()||p.m_20202_()!=v){p.m_8127_();return;}
  p.m_146867_();p.f_19797_++;p.m_6083_();
  for(Entity q:new ArrayList<>(p.m_20197_()))tickPassenger(p,q);
 }
 private void advanceWeather(){
  int clear=f_8549_.m_6537_(),thunderT=f_8549_.m_6558_(),rainT=f_8549_.m_6531_();boolean th=f_8549_.m_6533_(),rn=f_8549_.m_6534_();
  if(clear>0){clear--;thunderT=th?0:1;rainT=rn?0:1;th=false;rn=false;}
  else{
   if(thunderT>0){if(--thunderT==0)th=!th;}else thunderT=th?between(3600,15600):between(12000,180000);
   if(rainT>0){if(--rainT==0)rn=!rn;}else rainT=rn?between(12000,24000):between(12000,180000);
  }
  f_8549_.m_6399_(thunderT);f_8549_.m_6398_(rainT);f_8549_.m_6393_(clear);f_8549_.m_5557_(th);f_8549_.m_5565_(rn);
 }
 private int between(int a,int b){return a+f_46441_.m_188503_(b-a+1);}
 public void m_8878_(){}
 private void sleep(){
  if(f_8546_.isEmpty())return;
  int pct=m_46469_().m_46215_(GameRules.f_151486_),awake=0,asleep=0,deep=0;
  for(ServerPlayer p:f_8546_){if(p.m_5833_())continue;awake++;if(p.m_5803_()){asleep++;if(p.m_36317_())deep++;}}
  int need=Math.max(1,(int)Math.ceil(awake*pct/100.0));
  if(awake==0||asleep<need||deep<need)return;
  if(m_46469_().m_46207_(GameRules.f_46140_)){long l=m_46468_()+24000L;m_8615_(ForgeEventFactory.onSleepFinished(this,l-l%24000L,m_46468_()));}
  for(ServerPlayer p:f_8546_)if(p.m_5803_())p.m_6145_(false,false);
  if(m_46469_().m_46207_(GameRules.f_46150_)&&m_46471_()){f_8549_.m_6398_(0);f_8549_.m_5565_(false);f_8549_.m_6399_(0);f_8549_.m_5557_(false);}
 }
 // saving
 public void save(){
  f_8547_.save();storage.m_78151_();
  CompoundTag t=new CompoundTag();ListTag l=new ListTag();
  // Here all non-player entities and the forced chunks go into one entities.dat, while Minecraft
  // saves entities per chunk and keeps forced chunks in their own saved data.
  for(Entity e:f_143244_.all()){if(e instanceof Player||!e.m_142391_())continue;CompoundTag c=new CompoundTag();if(e.m_20223_(c))l.add(c);}
  t.m_128365_("Entities",l);t.m_128388_("Forced",forced.toLongArray());
  try{dir.mkdirs();NbtIo.m_128944_(t,new File(dir,"entities.dat"));}catch(Exception e){System.err.println("Couldn't save entities: "+e);}
 }
 public void load(){
  f_8547_.m_8387_(TicketType.f_9442_,new ChunkPos(m_220360_()),11,net.minecraft.util.Unit.INSTANCE);
  File f=new File(dir,"entities.dat");if(!f.exists())return;
  try{CompoundTag t=NbtIo.m_128937_(f);
   for(long k:t.m_128467_("Forced"))m_8602_(ChunkPos.m_45592_(k),ChunkPos.m_45602_(k),true);
   for(Tag e:t.m_128437_("Entities",10))EntityType.m_20645_((CompoundTag)e,this,x->loadEntity(x)?x:null);
  }catch(Exception e){System.err.println("Couldn't load entities: "+e);}
 }
 public String toString(){return "ServerLevel["+f_8549_.m_5462_()+"]";}
}
