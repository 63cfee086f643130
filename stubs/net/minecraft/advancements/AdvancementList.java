// Stand-in for Minecraft's AdvancementList: every loaded advancement, with parents linked (those whose parent is missing are dropped); loadFromData reads data/<ns>/advancements.
package net.minecraft.advancements;
import java.util.*;
import net.minecraft.advancements.critereon.DeserializationContext;
import net.minecraft.resources.ResourceLocation;
public class AdvancementList {
  private final Map<ResourceLocation, Advancement> advancements = new LinkedHashMap<>(); private final Set<Advancement> roots = new LinkedHashSet<>();
  public void m_139333_(Map<ResourceLocation, Advancement.Builder> in) {
    Map<ResourceLocation, Advancement.Builder> left = new LinkedHashMap<>(in);
    boolean progress = true;
    while (!left.isEmpty() && progress) {
      progress = false;
      for (Iterator<Map.Entry<ResourceLocation, Advancement.Builder>> it = left.entrySet().iterator(); it.hasNext(); ) {
        Map.Entry<ResourceLocation, Advancement.Builder> e = it.next();
        if (e.getValue().m_138392_(advancements::get)) {
          Advancement a = e.getValue().m_138403_(e.getKey()); advancements.put(e.getKey(), a);
          // The game also tells its registered listener about each root and task added; this stub
          // has no listener.
          if (a.m_138319_() == null) roots.add(a);
          it.remove(); progress = true;
        }
      }
    }
    left.keySet().forEach(id -> System.err.println("Couldn't load advancement " + id + ": its parent is missing"));
  }
  public Advancement m_139337_(ResourceLocation id) { return advancements.get(id); }
  public Collection<Advancement> m_139344_() { return advancements.values(); }
  public Iterable<Advancement> m_139343_() { return roots; }
  public static AdvancementList loadFromData() {
    AdvancementList l = new AdvancementList(); Map<ResourceLocation, Advancement.Builder> m = new LinkedHashMap<>();
    DataFiles.scan("advancements").forEach((id, j) -> { try { m.put(id, Advancement.Builder.m_138380_(j.getAsJsonObject(), new DeserializationContext(id, null))); } catch (RuntimeException e) { System.err.println("Parsing error loading custom advancement " + id + ": " + e.getMessage()); } });
    l.m_139333_(m); return l;
  }
}
