// Stand-in for Minecraft's PlayerAdvancements: one player's advancement progress, awarded by criterion and saved with the world.
package net.minecraft.server;
import java.io.File;
import java.util.*;
import net.minecraft.advancements.*;
import net.minecraft.nbt.*;
import net.minecraft.server.level.ServerPlayer;
public class PlayerAdvancements {
 private final Map<Advancement,AdvancementProgress> f_135962_=new LinkedHashMap<>();private final File f_135966_;private ServerPlayer f_135967_;
 private CompoundTag saved=new CompoundTag();
 public PlayerAdvancements(File file,ServerPlayer p){f_135966_=file;f_135967_=p;
  if(file.exists())try{saved=NbtIo.m_128937_(file);}catch(Exception e){System.err.println("Couldn't load advancements "+file+": "+e);}}
 public void m_135979_(ServerPlayer p){f_135967_=p;}
 public AdvancementProgress m_135996_(Advancement a){
  AdvancementProgress pr=f_135962_.get(a);
  if(pr==null){pr=new AdvancementProgress();pr.m_8198_(a.m_138325_(),a.m_138329_());
   String id=a.m_138327_().toString();if(saved.m_128441_(id))for(Tag t:saved.m_128437_(id,8))pr.m_8196_(t.m_7916_());
   f_135962_.put(a,pr);}
  return pr;
 }
 public boolean m_135988_(Advancement a,String criterion){
  AdvancementProgress pr=m_135996_(a);boolean was=pr.m_8193_();
  if(!pr.m_8196_(criterion))return false;
  if(!was&&pr.m_8193_()){a.m_138321_().m_9989_(f_135967_);
   net.minecraft.advancements.DisplayInfo d=a.m_138320_();
   if(d!=null&&d.m_14996_()&&f_135967_.m_9236_().m_46469_().m_46207_(net.minecraft.world.level.GameRules.f_46153_))
    f_135967_.f_8924_.m_6846_().m_240416_(net.minecraft.network.chat.Component.m_237110_("chat.type.advancement."+d.m_14992_().m_15548_(),f_135967_.m_5446_(),net.minecraft.network.chat.Component.m_237113_("["+d.m_14977_().getString()+"]")),false);}
  return true;
 }
 public void m_135991_(){
  CompoundTag t=saved.m_6426_();
  // Progress is saved as NBT lists of criterion names; the game writes a JSON file that also
  // records when each criterion was granted.
  f_135962_.forEach((a,pr)->{ListTag l=new ListTag();for(String c:pr.m_8220_())l.add(StringTag.m_129297_(c));t.m_128365_(a.m_138327_().toString(),l);});
  try{f_135966_.getParentFile().mkdirs();NbtIo.m_128944_(t,f_135966_);}catch(Exception e){System.err.println("Couldn't save advancements "+f_135966_+": "+e);}
 }
}
