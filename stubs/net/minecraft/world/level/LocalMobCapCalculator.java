// Stand-in for Minecraft's LocalMobCapCalculator: per-player mob counts for the chunks around each player.
package net.minecraft.world.level;
import java.util.*;
import net.minecraft.server.level.*;
import net.minecraft.world.entity.MobCategory;
public class LocalMobCapCalculator {
 private final Map<ServerPlayer,EnumMap<MobCategory,Integer>> counts=new HashMap<>();private final ChunkMap f_186496_;
 public LocalMobCapCalculator(ChunkMap m){f_186496_=m;}
 public void m_186512_(ChunkPos p,MobCategory c){for(ServerPlayer pl:f_186496_.m_183888_(p))counts.computeIfAbsent(pl,k->new EnumMap<>(MobCategory.class)).merge(c,1,Integer::sum);}
 public boolean m_186504_(MobCategory c,ChunkPos p){
  for(ServerPlayer pl:f_186496_.m_183888_(p)){EnumMap<MobCategory,Integer> m=counts.get(pl);if(m==null||m.getOrDefault(c,0)<c.m_21608_())return true;}
  return false;
 }
}
