// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's link to the server; ticks the player and hands packets to its Connection (none for the console player).
package net.minecraft.server.network;
import java.util.*;
import javax.annotation.Nullable;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.RelativeMovement;
public class ServerGamePacketListenerImpl {
 @Nullable public final Connection f_9742_;public ServerPlayer f_9743_;private final MinecraftServer f_9745_;
 public ServerGamePacketListenerImpl(MinecraftServer s,@Nullable Connection c,ServerPlayer p){f_9745_=s;f_9742_=c;f_9743_=p;p.f_8906_=this;}
 public void m_9933_(){f_9743_.m_9240_();}
 public void m_9829_(Packet<?> p){if(f_9742_!=null)f_9742_.m_129512_(p);}
 /**
  * Moves the player at once; Minecraft sends a position packet and waits for the client to confirm
  * it.
  */
 public void m_9780_(double x,double y,double z,float yr,float xr,Set<RelativeMovement> rel){
  double nx=rel.contains(RelativeMovement.X)?f_9743_.m_20185_()+x:x,ny=rel.contains(RelativeMovement.Y)?f_9743_.m_20186_()+y:y,nz=rel.contains(RelativeMovement.Z)?f_9743_.m_20189_()+z:z;
  float ny2=rel.contains(RelativeMovement.Y_ROT)?f_9743_.m_146908_()+yr:yr,nx2=rel.contains(RelativeMovement.X_ROT)?f_9743_.m_146909_()+xr:xr;
  f_9743_.m_19890_(nx,ny,nz,ny2,nx2);
 }
}
