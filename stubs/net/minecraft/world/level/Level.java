// Stand-in for Minecraft's Level: a flat world whose edits are kept per chunk, with block entities, entities, time, weather, neighbour updates and explosions; no lighting engine (sky light from the column above, block light from nearby emitters).
package net.minecraft.world.level;
import java.util.*;
import java.util.function.*;
import javax.annotation.Nullable;
import net.minecraft.core.*;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.*;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.*;
import net.minecraft.util.*;
import net.minecraft.world.*;
import net.minecraft.world.damagesource.*;
import net.minecraft.world.entity.*;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.*;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.biome.*;
import net.minecraft.world.level.block.*;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.*;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.*;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.*;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.level.storage.WritableLevelData;
import net.minecraft.world.phys.*;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.PlayLevelSoundEvent;
import net.minecraftforge.event.level.*;
public abstract class Level implements LevelAccessor, AutoCloseable {
 public static final ResourceKey<Level> f_46428_=key("overworld"),f_46429_=key("the_nether"),f_46430_=key("the_end");
 public static final int f_151507_=30000000,f_151508_=512;
 private static ResourceKey<Level> key(String n){return ResourceKey.m_135785_(Registries.f_256858_,new ResourceLocation(n));}
 public final boolean f_46443_;
 public final RandomSource f_46441_=RandomSource.m_216327_();
 protected final WritableLevelData f_46442_;
 private final ResourceKey<Level> f_46421_;
 protected float f_46437_,f_46438_,f_46439_,f_46440_;
 private int f_46435_;
 public boolean restoringBlockSnapshots,captureBlockSnapshots;
 private final WorldBorder f_46423_=new WorldBorder();
 private DamageSources f_268497_;
 protected Level(WritableLevelData data,ResourceKey<Level> dim,boolean client){f_46442_=data;f_46421_=dim;f_46443_=client;}
 public ResourceKey<Level> m_46472_(){return f_46421_;}
 public DimensionType m_6042_(){return f_46421_==f_46429_?DimensionType.NETHER:f_46421_==f_46430_?DimensionType.END:DimensionType.OVERWORLD;}
 public RegistryAccess m_9598_(){return RegistryAccess.f_243945_;}
 public FeatureFlagSet m_246046_(){return FeatureFlags.f_244332_;}
 public DamageSources m_269111_(){if(f_268497_==null)f_268497_=new DamageSources(m_9598_());return f_268497_;}
 public boolean m_5776_(){return f_46443_;}
 public Supplier<net.minecraft.util.profiling.ProfilerFiller> m_46658_(){return ()->net.minecraft.util.profiling.InactiveProfiler.f_18554_;}
 public net.minecraft.util.profiling.ProfilerFiller m_46473_(){return net.minecraft.util.profiling.InactiveProfiler.f_18554_;}
 @Nullable public MinecraftServer m_7654_(){return null;}
 public WritableLevelData m_6106_(){return f_46442_;}
 public GameRules m_46469_(){return f_46442_.m_5470_();}
 public RandomSource m_213780_(){return f_46441_;}
 public WorldBorder m_6857_(){return f_46423_;}
 public abstract RecipeManager m_7465_();
 public abstract LevelEntityGetter<Entity> m_142646_();
 @Nullable public abstract Entity m_6815_(int id);
 public abstract void m_7260_(BlockPos p,BlockState o,BlockState n,int flags);
 public abstract void m_6801_(int id,BlockPos p,int progress);
 public abstract String m_46464_();
 @Nullable public abstract MapItemSavedData m_7489_(String id);
 public abstract void m_142325_(String id,MapItemSavedData d);
 public abstract int m_7354_();
 public int m_141937_(){return m_6042_().f_156647_();}
 public int m_141928_(){return m_6042_().f_156648_();}
 /**
  * Sea level is fixed at 63 here. Minecraft's server level takes it from its chunk generator, so
  * it differs between world types.
  */
 public int m_5736_(){return 63;}
 public long m_183596_(){return subTick++;} private long subTick;
 /**
  * Moon brightness is passed even when the chunk is not loaded. Minecraft passes 0 for it in that
  * case, along with the zero inhabited time.
  */
 public DifficultyInstance m_6436_(BlockPos p){long inh=0;if(m_46749_(p))inh=m_46745_(p).m_6319_();return new DifficultyInstance(m_46791_(),m_46468_(),inh,m_46940_());}
 // time and weather
 public long m_46467_(){return f_46442_.m_6783_();}
 public long m_46468_(){return f_46442_.m_6793_();}
 public boolean m_46461_(){return !m_6042_().m_63967_()&&f_46435_<4;}
 public int m_7445_(){return f_46435_;}
 public void m_46465_(){double r=1.0-m_46722_(1.0F)*5.0F/16.0,t=1.0-m_46661_(1.0F)*5.0F/16.0,d=0.5+2.0*Mth.m_14008_(Mth.m_14089_(m_46942_(1.0F)*((float)Math.PI*2F)),-0.25,0.25);f_46435_=(int)((1.0-d*r*t)*11.0);}
 public float m_46722_(float p){return Mth.m_14179_(p,f_46437_,f_46438_);}
 public void m_46734_(float v){float f=Mth.m_14036_(v,0.0F,1.0F);f_46437_=f;f_46438_=f;}
 public float m_46661_(float p){return Mth.m_14179_(p,f_46439_,f_46440_)*m_46722_(p);}
 public void m_46707_(float v){float f=Mth.m_14036_(v,0.0F,1.0F);f_46439_=f;f_46440_=f;}
 public boolean m_46471_(){return m_46722_(1.0F)>0.2;}
 public boolean m_46470_(){return m_6042_().f_63855_()&&!m_6042_().f_63856_()&&m_46661_(1.0F)>0.9;}
 public boolean m_46758_(BlockPos p){
  if(!m_46471_()||!m_45527_(p)||m_5452_(Heightmap.Types.MOTION_BLOCKING,p).m_123342_()>p.m_123342_())return false;
  return m_204166_(p).m_203334_().m_264600_(p)==Biome.Precipitation.RAIN;
 }
 // chunks and blocks
 public boolean m_46739_(BlockPos p){return !m_151570_(p)&&p.m_123341_()>=-f_151507_&&p.m_123343_()>=-f_151507_&&p.m_123341_()<f_151507_&&p.m_123343_()<f_151507_;}
 public boolean m_46749_(BlockPos p){return m_46739_(p)&&m_7232_(p.m_123341_()>>4,p.m_123343_()>>4);}
 public LevelChunk m_46745_(BlockPos p){return m_6325_(p.m_123341_()>>4,p.m_123343_()>>4);}
 @Override public LevelChunk m_6325_(int x,int z){return (LevelChunk)m_6522_(x,z,ChunkStatus.f_62326_,true);}
 @Nullable public ChunkAccess m_6522_(int x,int z,ChunkStatus s,boolean load){ChunkAccess c=m_7726_().m_7587_(x,z,s,load);if(c==null&&load)throw new IllegalStateException("Should always be able to create a chunk!");return c;}
 public int m_6924_(Heightmap.Types t,int x,int z){return x<-f_151507_||z<-f_151507_||x>=f_151507_||z>=f_151507_?m_5736_()+1:m_7232_(x>>4,z>>4)?m_6325_(x>>4,z>>4).m_5885_(t,x&15,z&15)+1:m_141937_();}
 public Holder<Biome> m_204166_(BlockPos p){return Biomes.flat(p.m_123341_());}
 public BlockState m_8055_(BlockPos p){if(m_151570_(p))return Blocks.f_50627_.m_49966_();return m_6325_(p.m_123341_()>>4,p.m_123343_()>>4).m_8055_(p);}
 public FluidState m_6425_(BlockPos p){if(m_151570_(p))return Fluids.f_76191_.m_76145_();return m_8055_(p).m_60819_();}
 /**
  * There is no thread check here; Minecraft's server side returns null when this is called off the
  * level's own thread.
  */
 @Nullable public BlockEntity m_7702_(BlockPos p){if(!m_46739_(p))return null;return m_46745_(p).m_5685_(p,LevelChunk.EntityCreationType.IMMEDIATE);}
 public void m_46747_(BlockPos p){if(m_46739_(p))m_46745_(p).m_8114_(p);}
 public boolean m_46597_(BlockPos p,BlockState s){return m_7731_(p,s,3);}
 /**
  * Unlike Forge's Level, no block snapshot is ever captured, even with captureBlockSnapshots set,
  * and there is no debug-world check. Flag 2 sends the update whatever flag 4 or the chunk's
  * status says, and the new state's onBlockStateChange hook is never called.
  */
 public boolean m_6933_(BlockPos p,BlockState s,int flags,int rec){
  if(!m_46739_(p))return false;
  LevelChunk ch=m_46745_(p);
  BlockState old=ch.m_6978_(p,s,(flags&64)!=0);
  if(old==null)return false;
  BlockState now=m_8055_(p);
  if(now==s){
   if((flags&2)!=0)m_7260_(p,old,s,flags);
   if((flags&1)!=0){m_6289_(p,old.m_60734_());if(!f_46443_&&s.m_60807_())m_46717_(p,s.m_60734_());}
   if((flags&16)==0&&rec>0){int f=flags&-34;old.m_60762_(this,p,f,rec-1);s.m_60705_(this,p,f,rec-1);s.m_60762_(this,p,f,rec-1);}
   m_6559_(p,old,now);
  }
  return true;
 }
 public void m_6559_(BlockPos p,BlockState o,BlockState n){}
 public void m_151543_(BlockPos p){if(m_46749_(p))m_46745_(p).m_8092_(true);}
 public boolean m_7471_(BlockPos p,boolean moving){FluidState f=m_6425_(p);return m_7731_(p,f.m_76188_(),3|(moving?64:0));}
 public boolean m_7740_(BlockPos p,boolean drop,@Nullable Entity e,int rec){
  BlockState s=m_8055_(p);if(s.m_60795_())return false;
  FluidState f=m_6425_(p);
  if(!(s.m_60734_() instanceof BaseFireBlock))m_46796_(2001,p,Block.m_49956_(s));
  if(drop){BlockEntity be=s.m_155947_()?m_7702_(p):null;Block.m_49881_(s,this,p,be,e,net.minecraft.world.item.ItemStack.f_41583_);}
  boolean ok=m_6933_(p,f.m_76188_(),3,rec);
  if(ok)m_220407_(GameEvent.f_157794_,p,GameEvent.Context.m_223722_(e,s));
  return ok;
 }
 public void m_6289_(BlockPos p,Block b){m_46672_(p,b);}
 public void m_46672_(BlockPos p,Block b){
  if(MinecraftForge.EVENT_BUS.post(new BlockEvent.NeighborNotifyEvent(this,p,m_8055_(p),EnumSet.allOf(Direction.class),false)))return;
  for(Direction d:new Direction[]{Direction.WEST,Direction.EAST,Direction.DOWN,Direction.UP,Direction.NORTH,Direction.SOUTH})m_46586_(p.m_121945_(d),b,p);
 }
 public void m_46590_(BlockPos p,Block b,Direction skip){
  EnumSet<Direction> set=EnumSet.allOf(Direction.class);set.remove(skip);
  if(MinecraftForge.EVENT_BUS.post(new BlockEvent.NeighborNotifyEvent(this,p,m_8055_(p),set,false)))return;
  for(Direction d:new Direction[]{Direction.WEST,Direction.EAST,Direction.DOWN,Direction.UP,Direction.NORTH,Direction.SOUTH})if(d!=skip)m_46586_(p.m_121945_(d),b,p);
 }
 public void m_46586_(BlockPos p,Block b,BlockPos from){if(!f_46443_&&!m_151570_(p))m_8055_(p).m_60690_(this,p,b,from,false);}
 public void m_213960_(BlockState s,BlockPos p,Block b,BlockPos from,boolean moving){if(!f_46443_)s.m_60690_(this,p,b,from,moving);}
 @Override public void m_213683_(Direction d,BlockState from,BlockPos p,BlockPos fromPos,int flags,int rec){
  if(m_151570_(p))return;
  BlockState old=m_8055_(p),nu=old.m_60728_(d,from,this,p,fromPos);
  if(nu==old)return;
  if(nu.m_60795_()){if(!f_46443_)m_7740_(p,(flags&32)==0,null,rec);}else m_6933_(p,nu,flags&-33,rec);
 }
 /**
  * Tests only the one block type named below. Forge's version also calls onNeighborChange on each
  * loaded horizontal neighbour and asks getWeakChanges about the block beyond a conductor, so
  * modded blocks that rely on those hooks get nothing here.
  */
 public void m_46717_(BlockPos p,Block b){
  for(Direction d:Direction.Plane.HORIZONTAL){BlockPos q=p.m_121945_(d);if(!m_46749_(q))continue;BlockState s=m_8055_(q);
   if(s.m_60713_(Blocks.f_50328_))m_213960_(s,q,b,p,false);
   else if(s.m_60796_(this,q)){q=q.m_121945_(d);s=m_8055_(q);if(s.m_60713_(Blocks.f_50328_))m_213960_(s,q,b,p,false);}}
 }
 public void m_7696_(BlockPos p,Block b,int a,int c){m_8055_(p).m_60677_(this,p,a,c);}
 public boolean m_46859_(BlockPos p){return m_8055_(p).m_60795_();}
 public boolean m_7966_(Player p,BlockPos pos){return true;}
 public void m_46796_(int type,BlockPos p,int data){m_5898_(null,type,p,data);}
 // light: sky from the column above, block light from nearby emitters
 @Override public boolean m_45527_(BlockPos p){
  if(p.m_123342_()>=m_151558_())return true;
  LevelChunk c=m_46745_(p);int top=c.m_5885_(Heightmap.Types.WORLD_SURFACE,p.m_123341_(),p.m_123343_());
  BlockPos.MutableBlockPos m=p.m_122032_();
  for(int y=p.m_123342_()+1;y<=top;y++)if(c.m_8055_(m.m_142448_(y)).m_60739_(this,m)>0)return false;
  return true;
 }
 /**
  * Block light ignores walls here: only the Manhattan distance from each listed emitter in the 3x3
  * chunks around p counts. Unlike Minecraft's propagating engine, light reaches through solid
  * blocks.
  */
 @Override public int m_45517_(LightLayer l,BlockPos p){
  if(l==LightLayer.SKY)return m_6042_().f_63855_()&&m_45527_(p)?15:0;
  int best=m_8055_(p).m_60791_(),cx=p.m_123341_()>>4,cz=p.m_123343_()>>4;
  for(int x=cx-1;x<=cx+1;x++)for(int z=cz-1;z<=cz+1;z++){if(!m_7232_(x,z))continue;
   for(BlockPos e:m_6325_(x,z).lights){int d=Math.abs(e.m_123341_()-p.m_123341_())+Math.abs(e.m_123342_()-p.m_123342_())+Math.abs(e.m_123343_()-p.m_123343_());
    if(d<15){int v=m_8055_(e).m_60791_()-d;if(v>best)best=v;}}}
  return Math.max(0,Math.min(15,best));
 }
 // entities
 public List<Entity> m_6249_(@Nullable Entity except,AABB b,Predicate<? super Entity> p){
  // Unlike Minecraft, this method and the next return no parts of multipart entities, even when a
  // part's box meets b.
  List<Entity> l=new ArrayList<>();m_142646_().m_142232_(b,e->{if(e!=except&&p.test(e))l.add(e);});return l;
 }
 public <T extends Entity> List<T> m_142425_(EntityTypeTest<Entity,T> t,AABB b,Predicate<? super T> p){
  List<T> l=new ArrayList<>();m_142646_().m_142232_(b,e->{T c=t.m_141992_(e);if(c!=null&&p.test(c))l.add(c);});return l;
 }
 public boolean m_7967_(Entity e){return false;}
 // sounds go as sound packets to the players in hearing range but the one given (whose client plays it itself); particles and events: nothing is sent
 public void m_6263_(@Nullable Player pl,double x,double y,double z,SoundEvent s,SoundSource src,float v,float pitch){
  PlayLevelSoundEvent e=ForgeEventFactory.onPlaySoundAtPosition(this,x,y,z,net.minecraft.core.registries.BuiltInRegistries.f_256894_.m_263177_(s),src,v,pitch);
  if(e.isCanceled()||e.getSound()==null)return;
  double r=e.getSound().m_203334_().m_215668_(e.getNewVolume());
  for(Player p:m_6907_())if(p!=pl&&p instanceof net.minecraft.server.level.ServerPlayer sp&&sp.f_8906_!=null&&p.m_20275_(x,y,z)<r*r)
   sp.f_8906_.m_9829_(new net.minecraft.network.protocol.game.ClientboundSoundPacket(e.getSound(),e.getSource(),x,y,z,e.getNewVolume(),e.getNewPitch(),f_46441_.m_188505_()));
 }
 public void m_5594_(@Nullable Player pl,BlockPos p,SoundEvent s,SoundSource src,float v,float pitch){m_6263_(pl,p.m_123341_()+0.5,p.m_123342_()+0.5,p.m_123343_()+0.5,s,src,v,pitch);}
 public void m_7785_(double x,double y,double z,SoundEvent s,SoundSource src,float v,float pitch,boolean delay){}
 public void m_7106_(ParticleOptions o,double x,double y,double z,double dx,double dy,double dz){}
 public void m_6493_(ParticleOptions o,boolean force,double x,double y,double z,double dx,double dy,double dz){}
 public void m_7605_(Entity e,byte b){}
 public void m_5898_(@Nullable Player pl,int type,BlockPos p,int data){}
 public void m_214171_(GameEvent e,Vec3 p,GameEvent.Context c){}
 // explosions
 public Explosion m_254849_(@Nullable Entity e,double x,double y,double z,float r,ExplosionInteraction i){return m_255391_(e,x,y,z,r,false,i);}
 public Explosion m_255391_(@Nullable Entity e,double x,double y,double z,float r,boolean fire,ExplosionInteraction i){return m_254877_(e,null,null,x,y,z,r,fire,i);}
 public Explosion m_254877_(@Nullable Entity e,@Nullable DamageSource ds,@Nullable ExplosionDamageCalculator c,double x,double y,double z,float r,boolean fire,ExplosionInteraction i){return m_255039_(e,ds,c,x,y,z,r,fire,i,true);}
 public Explosion m_255039_(@Nullable Entity e,@Nullable DamageSource ds,@Nullable ExplosionDamageCalculator c,double x,double y,double z,float r,boolean fire,ExplosionInteraction i,boolean particles){
  Explosion.BlockInteraction b=switch(i){case NONE->Explosion.BlockInteraction.KEEP;case BLOCK->decay(GameRules.f_254629_);
   case MOB->ForgeEventFactory.getMobGriefingEvent(this,e instanceof LivingEntity?e:null)?decay(GameRules.f_254692_):Explosion.BlockInteraction.KEEP;case TNT->decay(GameRules.f_254705_);};
  Explosion x2=new Explosion(this,e,ds,c,x,y,z,r,fire,b);
  // No explosion packet is sent here, so the knockback recorded per player reaches no client.
  // Minecraft's server level sends one to each player within 64 blocks. It also clears the block
  // list when the explosion keeps blocks, whereas here m_46081_ still lists them.
  if(MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Start(this,x2)))return x2;
  x2.m_46061_();x2.m_46075_(particles);
  return x2;
 }
 private Explosion.BlockInteraction decay(GameRules.Key<GameRules.BooleanValue> k){return m_46469_().m_46207_(k)?Explosion.BlockInteraction.DESTROY_WITH_DECAY:Explosion.BlockInteraction.DESTROY;}
 public enum ExplosionInteraction{NONE,BLOCK,MOB,TNT}
 public void close() throws Exception{m_7726_().close();}
}
