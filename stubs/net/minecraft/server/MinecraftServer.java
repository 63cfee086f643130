// Stand-in for Minecraft's MinecraftServer: owns the flat overworld, players, commands, game data managers and the tick; saves the world folder (level.dat, chunks, data, playerdata) on stop.
package net.minecraft.server;
import com.mojang.authlib.GameProfile;
import java.io.File;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import javax.annotation.Nullable;
import net.minecraft.commands.*;
import net.minecraft.core.*;
import net.minecraft.nbt.*;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.*;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.*;
import net.minecraft.world.Difficulty;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.*;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.level.storage.loot.LootDataManager;
import net.minecraft.world.phys.*;
import net.minecraftforge.event.ForgeEventFactory;
public class MinecraftServer implements CommandSource, Executor, AutoCloseable {
 private final File worldDir;private final PrimaryLevelData f_129749_;
 private final Map<ResourceKey<Level>,ServerLevel> f_129762_=new LinkedHashMap<>();
 private final PlayerList f_129763_;private Commands commands;
 private final GameProfileCache f_129737_=new GameProfileCache();
 private final RecipeManager recipes=new RecipeManager();
 private final ServerAdvancementManager advancements=new ServerAdvancementManager();
 private final LootDataManager loot=new LootDataManager();
 private final StructureTemplateManager structures=new StructureTemplateManager();
 private final ResourceManager resources=new ResourceManager();
 private final Queue<Runnable> tasks=new ConcurrentLinkedQueue<>();
 private Thread f_129726_=Thread.currentThread();
 private int f_129766_;private boolean loaded;
 public MinecraftServer(Path dir){
  worldDir=dir.toFile();File ld=new File(worldDir,"level.dat");PrimaryLevelData d=new PrimaryLevelData();
  if(ld.exists())try{d=PrimaryLevelData.load(NbtIo.m_128937_(ld).m_128469_("Data"));}catch(Exception e){System.err.println("Couldn't read level.dat: "+e);}
  f_129749_=d;
  // Only the overworld is created, so m_129880_ returns null for the nether and end keys, which
  // the game also creates.
  ServerLevel o=new ServerLevel(this,Level.f_46428_,d,worldDir);f_129762_.put(Level.f_46428_,o);
  f_129763_=new PlayerList(this,new File(worldDir,"playerdata"));
 }
 public File worldDir(){return worldDir;}
 public ServerLevel m_129783_(){return f_129762_.get(Level.f_46428_);}
 @Nullable public ServerLevel m_129880_(ResourceKey<Level> k){return f_129762_.get(k);}
 public Iterable<ServerLevel> m_129785_(){return f_129762_.values();}
 public PlayerList m_6846_(){return f_129763_;}
 public Commands m_129892_(){if(commands==null)commands=new Commands(Commands.CommandSelection.DEDICATED,CommandBuildContext.m_255182_(m_206579_(),FeatureFlags.f_244332_));return commands;}
 public GameProfileCache m_129927_(){return f_129737_;}
 public RecipeManager m_129894_(){return recipes;}
 public ServerAdvancementManager m_129889_(){return advancements;}
 public LootDataManager m_278653_(){return loot;}
 public StructureTemplateManager m_236738_(){return structures;}
 public ResourceManager m_177941_(){return resources;}
 public RegistryAccess m_206579_(){return RegistryAccess.f_243945_;}
 public net.minecraft.world.flag.FeatureFlagSet m_246046_(){return FeatureFlags.f_244332_;}
 public GameRules m_129900_(){return f_129749_.m_5470_();}
 public int m_129921_(){return f_129766_;}
 public boolean m_7004_(){return true;}
 /**
  * This is fixed at 4; a dedicated server takes it from op-permission-level in server.properties.
  */
 public int m_7022_(){return 4;}
 public int m_129944_(GameProfile p){return f_129763_.m_11303_(p)?m_7022_():0;}
 public boolean m_18695_(){return Thread.currentThread()==f_129726_;}
 public void execute(Runnable r){tasks.add(r);}
 public void m_129827_(Difficulty d,boolean force){
  if(!force&&f_129749_.m_5474_())return;
  // Mob spawning flags are not updated and no difficulty packet goes to players, which the game
  // does after setting it.
  Difficulty old=f_129749_.m_5472_();f_129749_.m_6166_(f_129749_.m_5466_()?Difficulty.HARD:d);
  if(old!=f_129749_.m_5472_())ForgeEventFactory.onDifficultyChange(f_129749_.m_5472_(),old);
 }
 public CommandSourceStack m_129893_(){
  ServerLevel o=m_129783_();
  return new CommandSourceStack(this,o==null?Vec3.f_82478_:Vec3.m_82528_(o.m_220360_()),Vec2.f_82462_,o,4,"Server",Component.m_237113_("Server"),this,null);
 }
 public void m_213846_(Component c){System.out.println(c.getString());}
 public boolean m_6999_(){return true;} public boolean m_7028_(){return true;} public boolean m_6102_(){return true;}
 public void m_130006_(){if(loaded)return;loaded=true;for(ServerLevel l:f_129762_.values())l.load();}
 public void m_5705_(BooleanSupplier time){
  // The tick never autosaves; the world is written only by m_195514_, reached here on stop, while
  // the game also saves on a timer.
  f_129726_=Thread.currentThread();m_130006_();
  f_129766_++;
  ForgeEventFactory.onPreServerTick(time,this);
  // Queued tasks run inside the tick, after the pre-tick event; the game runs them between ticks
  // instead.
  for(Runnable r;(r=tasks.poll())!=null;)r.run();
  m_5703_(time);
  ForgeEventFactory.onPostServerTick(time,this);
 }
 public void m_5703_(BooleanSupplier time){
  for(ServerLevel l:new ArrayList<>(f_129762_.values())){
   ForgeEventFactory.onPreLevelTick(l,time);
   l.m_8793_(time);
   ForgeEventFactory.onPostLevelTick(l,time);
  }
  f_129763_.m_11288_();
 }
 public boolean m_195514_(boolean quiet,boolean flush,boolean force){
  for(ServerLevel l:f_129762_.values())l.save();
  f_129763_.m_11302_();
  try{worldDir.mkdirs();CompoundTag t=new CompoundTag();t.m_128365_("Data",f_129749_.m_6626_());NbtIo.m_128944_(t,new File(worldDir,"level.dat"));}catch(Exception e){System.err.println("Couldn't save level.dat: "+e);}
  return true;
 }
 public void m_7041_(){
  for(ServerPlayer p:new ArrayList<>(f_129763_.m_11314_()))f_129763_.m_11286_(p);
  m_195514_(false,true,true);
 }
 public void close(){m_7041_();}
 public String toString(){return "MinecraftServer["+worldDir+"]";}
}
