// Stand-in for Minecraft's LevelChunk: a loaded chunk of the flat world (bedrock, stone, dirt, grass, and one straight river of still water two deep running north-south over x -64..-61) with its edits, block entities and tickers.
package net.minecraft.world.level.chunk;
import java.util.*;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.*;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.*;
import net.minecraft.world.level.block.entity.*;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
public class LevelChunk extends ChunkAccess {
 public static final int GROUND=63,RIVER_X=-64,RIVER_W=4;
 private static BlockState[] gen;
 final Level f_62776_;
 private final Map<BlockPos,Ticker> tickers=new LinkedHashMap<>();
 public final Set<BlockPos> lights=new HashSet<>();
 private boolean f_62775_;
 private record Ticker(BlockEntity be,BlockEntityTicker<BlockEntity> t){}
 public LevelChunk(Level l,ChunkPos p){super(p,l);f_62776_=l;}
 public static BlockState generated(int y){
  if(gen==null){BlockState[] g=new BlockState[384];for(int i=0;i<384;i++){int yy=i-64;g[i]=(yy==-64?Blocks.f_50752_:yy<60?Blocks.f_50069_:yy<63?Blocks.f_50493_:yy==63?Blocks.f_50440_:Blocks.f_50016_).m_49966_();}gen=g;}
  return y<-64||y>=320?gen[383]:gen[y+64];
 }
 public static boolean river(int x){return x>=RIVER_X&&x<RIVER_X+RIVER_W;}
 public static BlockState generated(int x,int y){return (y==GROUND||y==GROUND-1)&&river(x)?Blocks.f_49990_.m_49966_():generated(y);}
 public Level m_62953_(){return f_62776_;}
 @Override public LevelAccessor getWorldForge(){return f_62776_;}
 public void m_62913_(boolean l){f_62775_=l;}
 public BlockState m_8055_(BlockPos p){int y=p.m_123342_();if(m_151562_(y))return Blocks.f_50016_.m_49966_();return f_187612_[m_151564_(y)].m_62982_(p.m_123341_()&15,y&15,p.m_123343_()&15);}
 public FluidState m_6425_(BlockPos p){return m_8055_(p).m_60819_();}
 public FluidState m_62814_(int x,int y,int z){return m_8055_(new BlockPos(x,y,z)).m_60819_();}
 /**
  * Unlike Minecraft's setBlockState, heightmaps and lighting are not updated here, and air placed
  * into an all-air section is not short-cut.
  */
 @Nullable public BlockState m_6978_(BlockPos pos,BlockState st,boolean moving){
  int y=pos.m_123342_(),x=pos.m_123341_()&15,z=pos.m_123343_()&15;
  LevelChunkSection sec=f_187612_[m_151564_(y)];
  BlockState old=sec.m_62986_(x,y&15,z,st);
  if(old==st)return null;
  Block b=st.m_60734_();
  BlockPos imm=pos.m_7949_();if(st.m_60791_()>0)lights.add(imm);else lights.remove(imm);
  boolean hadBe=old.m_155947_();
  if(!f_62776_.f_46443_)old.m_60753_(f_62776_,pos,st,moving);
  else if((!old.m_60713_(b)||!st.m_155947_())&&hadBe)m_8114_(pos);
  if(!sec.m_62982_(x,y&15,z).m_60713_(b))return null;
  if(hadBe&&!old.m_60713_(b))m_8114_(pos);
  if(!f_62776_.f_46443_&&!f_62776_.captureBlockSnapshots)st.m_60696_(f_62776_,pos,old,moving);
  if(st.m_155947_()){
   BlockEntity be=m_5685_(pos,EntityCreationType.CHECK);
   if(be==null){be=create(pos);if(be!=null)m_142170_(be);}else{be.m_155250_(st);updateTicker(be);}
  }
  f_187603_=true;return old;
 }
 @Nullable private BlockEntity create(BlockPos p){BlockState s=m_8055_(p);return s.m_155947_()&&s.m_60734_() instanceof EntityBlock eb?eb.m_142194_(p.m_7949_(),s):null;}
 @Nullable public BlockEntity m_7702_(BlockPos p){return m_5685_(p,EntityCreationType.CHECK);}
 @Nullable public BlockEntity m_5685_(BlockPos p,EntityCreationType t){
  BlockEntity be=f_187610_.get(p);
  if(be==null){if(t==EntityCreationType.IMMEDIATE){be=create(p);if(be!=null)m_142170_(be);}}
  else if(be.m_58901_()){f_187610_.remove(p);return null;}
  return be;
 }
 public Map<BlockPos,BlockEntity> m_62954_(){return f_187610_;}
 public boolean isLoadedChunk(){return f_62775_;}
 public boolean hasEdits(){if(!f_187610_.isEmpty()||m_6319_()>0)return true;for(LevelChunkSection x:f_187612_)if(x.edited())return true;return false;}
 public void m_142170_(BlockEntity be){m_142169_(be);if(isInLevel()){updateTicker(be);be.onLoad();}}
 private boolean isInLevel(){return f_62775_||f_62776_.f_46443_;}
 public void m_142169_(BlockEntity be){
  BlockPos p=be.m_58899_();if(!m_8055_(p).m_155947_())return;
  be.m_142339_(f_62776_);be.m_6339_();BlockEntity old=f_187610_.put(p.m_7949_(),be);if(old!=null&&old!=be)old.m_7651_();
 }
 public void m_8114_(BlockPos p){
  if(isInLevel()){BlockEntity be=f_187610_.remove(p);if(be!=null)be.m_7651_();}
  tickers.remove(p);
 }
 @SuppressWarnings("unchecked") private void updateTicker(BlockEntity be){
  BlockState s=be.m_58900_();BlockEntityTicker<BlockEntity> t=s.m_60734_() instanceof EntityBlock eb?eb.m_142354_(f_62776_,s,(BlockEntityType<BlockEntity>)be.m_58903_()):null;
  if(t==null)tickers.remove(be.m_58899_());else tickers.put(be.m_58899_(),new Ticker(be,t));
 }
 public void m_156369_(){for(BlockEntity be:new ArrayList<>(f_187610_.values())){updateTicker(be);be.onLoad();}}
 public void unloadBlockEntities(){for(BlockEntity be:f_187610_.values())be.onChunkUnloaded();tickers.clear();}
 public void tickBlockEntities(){
  if(tickers.isEmpty())return;
  for(Ticker t:new ArrayList<>(tickers.values())){
   BlockEntity be=t.be();BlockPos p=be.m_58899_();
   if(be.m_58901_()){tickers.remove(p,t);continue;}
   BlockState s=m_8055_(p);
   // A RuntimeException from a ticker is printed and ticking goes on, whereas Minecraft turns a
   // ticking failure into a crash report.
   if(be.m_58903_().m_155262_(s))try{t.t().m_155252_(f_62776_,p,s,be);}catch(RuntimeException x){System.err.println("Error ticking "+be+": "+x);x.printStackTrace();}
  }
 }
 /**
  * The height is found on each call by scanning down from the top of the highest edited section,
  * or from ground level, rather than read from a stored heightmap as Minecraft does.
  */
 public int m_5885_(Heightmap.Types t,int x,int z){
  x&=15;z&=15;BlockPos.MutableBlockPos m=new BlockPos.MutableBlockPos((f_187604_.f_45578_<<4)+x,0,(f_187604_.f_45579_<<4)+z);
  int top=GROUND;for(int i=f_187612_.length-1;i>=0;i--)if(f_187612_[i].edited()){top=Math.max(top,f_187612_[i].m_63017_()+15);break;}
  for(int y=Math.min(top,m_151558_()-1);y>=m_141937_();y--)if(t.m_64299_().test(m_8055_(m.m_142448_(y))))return y;
  return m_141937_()-1;
 }
 public CompoundTag write(){
  CompoundTag t=new CompoundTag();t.m_128405_("xPos",f_187604_.f_45578_);t.m_128405_("zPos",f_187604_.f_45579_);t.m_128356_("InhabitedTime",m_6319_());
  ListTag secs=new ListTag();
  for(int i=0;i<f_187612_.length;i++){LevelChunkSection s=f_187612_[i];if(!s.edited())continue;
   Map<BlockState,Integer> pal=new LinkedHashMap<>();int[] data=new int[4096];ListTag pl=new ListTag();
   for(int j=0;j<4096;j++){BlockState st=s.m_62982_(j&15,j>>8,(j>>4)&15);Integer k=pal.get(st);if(k==null){k=pal.size();pal.put(st,k);pl.add(NbtUtils.m_129202_(st));}data[j]=k;}
   CompoundTag c=new CompoundTag();c.m_128405_("Y",m_151568_(i));c.m_128365_("palette",pl);c.m_128385_("data",data);secs.add(c);}
  t.m_128365_("sections",secs);
  ListTag bes=new ListTag();for(BlockEntity be:f_187610_.values())if(!be.m_58901_())bes.add(be.m_187480_());t.m_128365_("block_entities",bes);
  return t;
 }
 public void read(CompoundTag t){
  m_6141_(t.m_128454_("InhabitedTime"));
  var blocks=f_62776_.m_246945_(Registries.f_256747_);
  for(Tag e:t.m_128437_("sections",10)){CompoundTag c=(CompoundTag)e;int i=m_151566_(c.m_128451_("Y"));if(i<0||i>=f_187612_.length)continue;
   ListTag pl=c.m_128437_("palette",10);BlockState[] pal=new BlockState[pl.size()];for(int k=0;k<pal.length;k++)pal[k]=NbtUtils.m_247651_(blocks,pl.m_128728_(k));
   int[] data=c.m_128465_("data");LevelChunkSection s=f_187612_[i];
   for(int j=0;j<4096&&j<data.length;j++){BlockState st=pal[data[j]];s.m_62986_(j&15,j>>8,(j>>4)&15,st);if(st.m_60791_()>0)lights.add(new BlockPos((f_187604_.f_45578_<<4)+(j&15),(m_151568_(i)<<4)+(j>>8),(f_187604_.f_45579_<<4)+((j>>4)&15)));}}
  for(Tag e:t.m_128437_("block_entities",10)){CompoundTag c=(CompoundTag)e;BlockPos p=new BlockPos(c.m_128451_("x"),c.m_128451_("y"),c.m_128451_("z"));
   BlockEntity be=BlockEntity.m_155241_(p,m_8055_(p),c);if(be!=null)m_142169_(be);}
 }
 public enum EntityCreationType{IMMEDIATE,QUEUED,CHECK}
}
