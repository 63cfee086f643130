// Stand-in for Minecraft's StatsCounter: the values a player has for each statistic.
package net.minecraft.stats;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import net.minecraft.world.entity.player.Player;
public class StatsCounter {
  protected final Object2IntOpenHashMap<Stat<?>> f_13013_ = new Object2IntOpenHashMap<>();
  public void m_13023_(Player p, Stat<?> s, int n) { m_6085_(p, s, (int) Math.min((long) m_13015_(s) + n, Integer.MAX_VALUE)); }
  public void m_6085_(Player p, Stat<?> s, int v) { f_13013_.put(s, v); }
  public int m_13015_(Stat<?> s) { return f_13013_.getInt(s); }
}
