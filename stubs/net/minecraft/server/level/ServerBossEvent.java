// Stand-in for Minecraft's ServerBossEvent: a boss bar shown to a set of players; each shown player's connection is sent the bar when it is added, changed, hidden or removed.
package net.minecraft.server.level;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import java.util.*;
public class ServerBossEvent extends BossEvent {
  private final Set<ServerPlayer> players = new LinkedHashSet<>(); private boolean visible = true;
  public ServerBossEvent(Component name, BossBarColor c, BossBarOverlay o) { super(Mth.m_14002_(), name, c, o); }
  private void send(ServerPlayer p, boolean shown) { if (p.f_8906_ != null) p.f_8906_.m_9829_(new ClientboundBossEventPacket(m_18860_(), shown ? this : null)); }
  private void changed(boolean same) { if (!same && visible) for (ServerPlayer p : players) send(p, true); }
  public void m_6543_(ServerPlayer p) { if (players.add(p) && visible) send(p, true); }
  public void m_6539_(ServerPlayer p) { if (players.remove(p) && visible) send(p, false); }
  public void m_7706_() { for (ServerPlayer p : List.copyOf(players)) m_6539_(p); }
  public Collection<ServerPlayer> m_8324_() { return Collections.unmodifiableCollection(players); }
  public boolean m_8323_() { return visible; }
  public void m_8321_(boolean v) { if (v != visible) { visible = v; for (ServerPlayer p : players) send(p, v); } }
  public void m_6456_(Component n) { boolean same = n.equals(f_18840_); super.m_6456_(n); changed(same); }
  public void m_142711_(float p) { boolean same = p == f_146638_; super.m_142711_(p); changed(same); }
  public void m_6451_(BossBarColor c) { boolean same = c == f_18842_; super.m_6451_(c); changed(same); }
  /**
   * Minecraft's class also sends updates when the darken-screen, boss-music or fog flags change;
   * this stub does not override those setters, so such changes reach no player.
   */
  public void m_5648_(BossBarOverlay o) { boolean same = o == f_18843_; super.m_5648_(o); changed(same); }
}
