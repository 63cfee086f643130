// Stand-in for Minecraft's ServerBossEvent: a boss bar shown to a set of players (no packets; the set is kept).
package net.minecraft.server.level;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import java.util.*;
public class ServerBossEvent extends BossEvent {
  private final Set<ServerPlayer> players = new LinkedHashSet<>(); private boolean visible = true;
  public ServerBossEvent(Component name, BossBarColor c, BossBarOverlay o) { super(Mth.m_14002_(), name, c, o); }
  public void m_6543_(ServerPlayer p) { players.add(p); }
  public void m_6539_(ServerPlayer p) { players.remove(p); }
  public void m_7706_() { players.clear(); }
  public Collection<ServerPlayer> m_8324_() { return Collections.unmodifiableCollection(players); }
  public boolean m_8323_() { return visible; }
  public void m_8321_(boolean v) { visible = v; }
}
