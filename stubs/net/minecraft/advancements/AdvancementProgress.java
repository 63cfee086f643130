// Stand-in for Minecraft's AdvancementProgress: which criteria of an advancement a player has, and whether its requirements are met.
package net.minecraft.advancements;
import java.util.*;
public class AdvancementProgress implements Comparable<AdvancementProgress> {
  private final Map<String, CriterionProgress> criteria = new LinkedHashMap<>(); private String[][] requirements = new String[0][];
  public void m_8198_(Map<String, Criterion> c, String[][] req) {
    criteria.keySet().retainAll(c.keySet());
    for (String k : c.keySet()) criteria.computeIfAbsent(k, x -> new CriterionProgress());
    requirements = req;
  }
  public boolean m_8193_() {
    if (requirements.length == 0) return false;
    for (String[] or : requirements) { boolean any = false; for (String k : or) { CriterionProgress p = criteria.get(k); if (p != null && p.m_8516_()) { any = true; break; } } if (!any) return false; }
    return true;
  }
  public boolean m_8206_() { for (CriterionProgress p : criteria.values()) if (p.m_8516_()) return true; return false; }
  public boolean m_8196_(String k) { CriterionProgress p = criteria.get(k); if (p == null || p.m_8516_()) return false; p.m_8518_(); return true; }
  public boolean m_8209_(String k) { CriterionProgress p = criteria.get(k); if (p == null || !p.m_8516_()) return false; p.m_8519_(); return true; }
  public CriterionProgress m_8214_(String k) { return criteria.get(k); }
  public Iterable<String> m_8219_() { List<String> l = new ArrayList<>(); criteria.forEach((k, p) -> { if (!p.m_8516_()) l.add(k); }); return l; }
  public Iterable<String> m_8220_() { List<String> l = new ArrayList<>(); criteria.forEach((k, p) -> { if (p.m_8516_()) l.add(k); }); return l; }
  public float m_8213_() { if (criteria.isEmpty()) return 0; int done = 0; for (String[] or : requirements) for (String k : or) { CriterionProgress p = criteria.get(k); if (p != null && p.m_8516_()) { done++; break; } } return (float) done / requirements.length; }
  /**
   * Orders by completion here; the game orders by the earliest date any criterion was obtained,
   * with progress lacking dates sorting last.
   */
  public int compareTo(AdvancementProgress o) { return Boolean.compare(m_8193_(), o.m_8193_()); }
  public String toString() { return "AdvancementProgress{criteria=" + criteria.keySet() + ", done=" + m_8193_() + "}"; }
}
