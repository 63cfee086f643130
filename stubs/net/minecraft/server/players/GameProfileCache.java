// Stand-in for Minecraft's GameProfileCache: profiles of players seen on this server, by name and UUID.
package net.minecraft.server.players;
import com.mojang.authlib.GameProfile;
import java.util.*;
public class GameProfileCache {
 private final Map<UUID,GameProfile> byId=new HashMap<>();
 public void m_10991_(GameProfile p){byId.put(p.getId(),p);}
 public Optional<GameProfile> m_11002_(UUID id){return Optional.ofNullable(byId.get(id));}
}
