// Stand-in for Minecraft's PlayerList: the joined players, their saved data (playerdata/<uuid>.dat), ops, join/leave/respawn (beside the bed, else at world spawn) with Forge's player events.
package net.minecraft.server.players;
import com.mojang.authlib.GameProfile;
import java.io.File;
import java.util.*;
import javax.annotation.Nullable;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.phys.Vec3;
import net.minecraft.nbt.*;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.*;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.ForgeEventFactory;
public class PlayerList {
 private final MinecraftServer f_11195_;private final File dir;
 private final List<ServerPlayer> f_11196_=new ArrayList<>();private final Map<UUID,ServerPlayer> f_11197_=new HashMap<>();
 private final Set<UUID> ops=new HashSet<>();private int f_11193_=10;
 public PlayerList(MinecraftServer s,File playerData){f_11195_=s;dir=playerData;}
 public void m_11261_(@Nullable Connection c,ServerPlayer p){
  GameProfile gp=p.m_36316_();f_11195_.m_129927_().m_10991_(gp);
  CompoundTag t=m_11224_(p);ServerLevel l=f_11195_.m_129783_();
  // A player without saved data is set on the centre of the world spawn block; Minecraft scatters
  // new players within the spawn radius.
  if(t==null){BlockPos s=l.m_220360_();p.m_7678_(s.m_123341_()+0.5,s.m_123342_(),s.m_123343_()+0.5,l.m_220361_(),0.0F);}
  new ServerGamePacketListenerImpl(f_11195_,c,p);
  f_11196_.add(p);f_11197_.put(p.m_20148_(),p);
  l.m_8834_(p);
  ForgeEventFactory.firePlayerLoggedIn(p);
  m_240416_(Component.m_237110_("multiplayer.player.joined",p.m_5446_()).m_130940_(ChatFormatting.YELLOW),false);
 }
 @Nullable public CompoundTag m_11224_(ServerPlayer p){
  File f=new File(dir,p.m_20149_()+".dat");if(!f.exists())return null;
  try{CompoundTag t=NbtIo.m_128937_(f);p.m_20258_(t);return t;}catch(Exception e){System.err.println("Failed to load player data for "+p.m_7755_().getString()+": "+e);return null;}
 }
 private final Map<UUID,net.minecraft.server.PlayerAdvancements> f_11202_=new HashMap<>();
 public net.minecraft.server.PlayerAdvancements m_11296_(ServerPlayer p){
  net.minecraft.server.PlayerAdvancements a=f_11202_.computeIfAbsent(p.m_20148_(),k->new net.minecraft.server.PlayerAdvancements(new File(dir.getParentFile(),"advancements/"+k+".dat"),p));
  a.m_135979_(p);return a;
 }
 protected void m_6765_(ServerPlayer p){
  net.minecraft.server.PlayerAdvancements a=f_11202_.get(p.m_20148_());if(a!=null)a.m_135991_();
  // The file is written directly and no Forge player-saving event fires, whereas Minecraft writes
  // a temporary file and then swaps it in.
  try{dir.mkdirs();NbtIo.m_128944_(p.m_20240_(new CompoundTag()),new File(dir,p.m_20149_()+".dat"));}catch(Exception e){System.err.println("Failed to save player data for "+p.m_7755_().getString()+": "+e);}
 }
 public void m_11302_(){for(ServerPlayer p:f_11196_)m_6765_(p);}
 public void m_11286_(ServerPlayer p){
  ForgeEventFactory.firePlayerLoggedOut(p);
  m_6765_(p);
  p.m_8127_();
  p.m_284548_().m_143261_(p,Entity.RemovalReason.UNLOADED_WITH_PLAYER);
  f_11196_.remove(p);f_11197_.remove(p.m_20148_(),p);
 }
 public ServerPlayer m_11236_(ServerPlayer old,boolean keep){
  f_11196_.remove(old);old.m_284548_().m_143261_(old,Entity.RemovalReason.DISCARDED);
  BlockPos bed=old.m_8961_();ServerLevel bl=f_11195_.m_129880_(old.m_8963_());
  // Only a bed counts as a respawn block here; respawn anchors and forced spawn points are not
  // honoured as they are in Minecraft.
  Vec3 at=bl==null||bed==null?null:standUp(bl,bed);ServerLevel l=at!=null?bl:f_11195_.m_129783_();
  ServerPlayer p=new ServerPlayer(f_11195_,l,old.m_36316_());
  p.f_8906_=old.f_8906_;if(p.f_8906_!=null)p.f_8906_.f_9743_=p;
  p.m_9015_(old,keep);p.m_20234_(old.m_19879_());
  if(at!=null){Vec3 d=Vec3.m_82539_(bed).m_82546_(at);p.m_7678_(at.f_82479_,at.f_82480_,at.f_82481_,(float)Mth.m_14175_(Mth.m_14136_(d.f_82481_,d.f_82479_)*180/Math.PI-90),0.0F);}
  else{if(bed!=null)p.m_213846_(Component.m_237115_("block.minecraft.spawn.not_valid"));BlockPos s=l.m_220360_();p.m_7678_(s.m_123341_()+0.5,s.m_123342_(),s.m_123343_()+0.5,l.m_220361_(),0.0F);}
  l.m_8845_(p);f_11196_.add(p);f_11197_.put(p.m_20148_(),p);
  ForgeEventFactory.firePlayerRespawnEvent(p,keep);
  return p;
 }
 // where a player gets up from his bed: the nearest free two-block space with firm ground around it
 @Nullable private static Vec3 standUp(ServerLevel l,BlockPos bed){
  if(!(l.m_8055_(bed).m_60734_() instanceof BedBlock))return null;
  BlockPos best=null;
  for(BlockPos p:BlockPos.m_121940_(bed.m_7918_(-2,-1,-2),bed.m_7918_(2,1,2)))
   if(l.m_8055_(p.m_7495_()).m_60783_(l,p.m_7495_(),Direction.UP)&&free(l,p)&&free(l,p.m_7494_())&&(best==null||p.m_123331_(bed)<best.m_123331_(bed)))best=p.m_7949_();
  return best==null?null:Vec3.m_82539_(best);
 }
 private static boolean free(ServerLevel l,BlockPos p){return l.m_8055_(p).m_60812_(l,p).m_83281_();}
 public void m_11288_(){for(ServerPlayer p:new ArrayList<>(f_11196_))if(p.f_8906_!=null)p.f_8906_.m_9933_();}
 public List<ServerPlayer> m_11314_(){return f_11196_;}
 @Nullable public ServerPlayer m_11259_(UUID id){return f_11197_.get(id);}
 @Nullable public ServerPlayer m_11255_(String n){for(ServerPlayer p:f_11196_)if(p.m_36316_().getName().equalsIgnoreCase(n))return p;return null;}
 public int m_11310_(){return f_11196_.size();}
 /**
  * Fixed at 20 here; Minecraft returns the configured player limit.
  */
 public int m_11309_(){return 20;}
 public int m_11312_(){return f_11193_;}
 public void m_5749_(GameProfile g){ops.add(g.getId());}
 public boolean m_11303_(GameProfile g){return ops.contains(g.getId());}
 public void m_240416_(Component c,boolean overlay){
  if(f_11196_.isEmpty())System.out.println(c.getString());
  for(ServerPlayer p:f_11196_)p.m_240418_(c,overlay);
 }
}
