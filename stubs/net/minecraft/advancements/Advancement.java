// Stand-in for Minecraft's Advancement: id, parent, display, criteria and requirements, built from its JSON.
package net.minecraft.advancements;
import com.google.gson.*;
import java.util.*;
import java.util.function.Function;
import net.minecraft.advancements.critereon.DeserializationContext;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
public class Advancement {
  private final ResourceLocation id; private final Advancement parent; private final DisplayInfo display; private final Map<String, Criterion> criteria; private final String[][] requirements; private final AdvancementRewards rewards; private final Set<Advancement> children = new LinkedHashSet<>();
  public Advancement(ResourceLocation id, Advancement parent, DisplayInfo display, AdvancementRewards rewards, Map<String, Criterion> criteria, String[][] requirements, boolean telemetry) {
    // Map.copyOf here keeps no iteration order, while the game's ImmutableMap copy keeps it; the
    // telemetry flag is also dropped, though the game stores it.
    this.id = id; this.parent = parent; this.display = display; this.rewards = rewards; this.criteria = Map.copyOf(criteria); this.requirements = requirements;
    if (parent != null) parent.children.add(this);
  }
  public ResourceLocation m_138327_() { return id; }
  public Advancement m_138319_() { return parent; }
  public DisplayInfo m_138320_() { return display; }
  public AdvancementRewards m_138321_() { return rewards; }
  public Map<String, Criterion> m_138325_() { return criteria; }
  public String[][] m_138329_() { return requirements; }
  public int m_138328_() { return requirements.length; }
  public Iterable<Advancement> m_138322_() { return children; }
  public String toString() { return "SimpleAdvancement{id=" + id + ", parent=" + (parent == null ? "null" : parent.id) + ", display=" + display + "}"; }
  public static class Builder {
    private ResourceLocation parentId; private Advancement parent; private DisplayInfo display; private AdvancementRewards rewards = AdvancementRewards.f_9978_; private Map<String, Criterion> criteria = new LinkedHashMap<>(); private String[][] requirements;
    public static Builder m_138353_() { return new Builder(); }
    public Builder m_138396_(ResourceLocation p) { parentId = p; return this; }
    public Builder m_138398_(Advancement p) { parent = p; return this; }
    public Builder m_138358_(DisplayInfo d) { display = d; return this; }
    public Builder m_138386_(String k, Criterion c) { criteria.put(k, c); return this; }
    public boolean m_138392_(Function<ResourceLocation, Advancement> lookup) {
      if (parentId == null) return true;
      if (parent == null) parent = lookup.apply(parentId);
      return parent != null;
    }
    public Advancement m_138403_(ResourceLocation id) {
      if (!m_138392_(x -> null)) throw new IllegalStateException("Tried to build incomplete advancement!");
      String[][] req = requirements;
      if (req == null) { req = new String[criteria.size()][]; int i = 0; for (String k : criteria.keySet()) req[i++] = new String[]{k}; }
      return new Advancement(id, parent, display, rewards, criteria, req, false);
    }
    public static Builder m_138380_(JsonObject j, DeserializationContext ctx) {
      Builder b = new Builder();
      if (j.has("parent")) b.parentId = new ResourceLocation(GsonHelper.m_13906_(j, "parent"));
      if (j.has("display")) b.display = DisplayInfo.m_14981_(GsonHelper.m_13930_(j, "display"));
      if (j.has("rewards")) b.rewards = AdvancementRewards.m_10005_(GsonHelper.m_13930_(j, "rewards"));
      b.criteria = Criterion.m_11426_(GsonHelper.m_13930_(j, "criteria"), ctx);
      if (b.criteria.isEmpty()) throw new JsonSyntaxException("Advancement criteria cannot be empty");
      JsonArray r = GsonHelper.m_13832_(j, "requirements", new JsonArray());
      // The game also rejects requirements naming unknown criteria and criteria missing from every
      // requirement group, and reads sends_telemetry_event; this stub does neither.
      if (r.size() > 0) { b.requirements = new String[r.size()][]; for (int i = 0; i < r.size(); i++) { JsonArray or = GsonHelper.m_13924_(r.get(i), "requirements[" + i + "]"); b.requirements[i] = new String[or.size()]; for (int k = 0; k < or.size(); k++) b.requirements[i][k] = GsonHelper.m_13805_(or.get(k), "requirements[" + i + "][" + k + "]"); } }
      return b;
    }
  }
}
