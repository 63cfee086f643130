// Stand-in for Minecraft's ItemCooldowns: per-item use cooldowns counted in ticks.
package net.minecraft.world.item;
import java.util.*;
/**
 * Unlike the game, this runs no hooks when cooldowns start or end.
 */
public class ItemCooldowns {
  private final Map<Item, int[]> cooldowns = new HashMap<>(); private int tickCount;
  public boolean m_41519_(Item i) { return m_41521_(i, 0.0F) > 0.0F; }
  public float m_41521_(Item i, float partial) { int[] c = cooldowns.get(i); if (c == null) return 0.0F; float total = c[1] - c[0]; float left = c[1] - (tickCount + partial); return Math.max(0.0F, Math.min(1.0F, left / total)); }
  public void m_41518_() { tickCount++; cooldowns.values().removeIf(c -> c[1] <= tickCount); }
  public void m_41524_(Item i, int ticks) { cooldowns.put(i, new int[]{tickCount, tickCount + ticks}); }
  public void m_41527_(Item i) { cooldowns.remove(i); }
}
