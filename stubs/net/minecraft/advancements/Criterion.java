// Stand-in for Minecraft's Criterion: a named condition of an advancement, kept as its trigger id and raw conditions.
package net.minecraft.advancements;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.*;
import net.minecraft.advancements.critereon.DeserializationContext;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
public class Criterion {
  private final CriterionTriggerInstance trigger; private final JsonObject conditions;
  public Criterion(CriterionTriggerInstance t) { this(t, new JsonObject()); }
  private Criterion(CriterionTriggerInstance t, JsonObject c) { trigger = t; conditions = c; }
  public Criterion() { this(null); }
  public CriterionTriggerInstance m_11416_() { return trigger; }
  public JsonObject conditions() { return conditions; }
  public static Criterion m_11417_(JsonObject j, DeserializationContext ctx) {
    ResourceLocation id = new ResourceLocation(GsonHelper.m_13906_(j, "trigger"));
    // Any trigger id is kept with raw conditions here; the game throws on an unknown trigger and
    // parses conditions through it.
    return new Criterion(() -> id, j.has("conditions") ? GsonHelper.m_13930_(j, "conditions") : new JsonObject());
  }
  public static Map<String, Criterion> m_11426_(JsonObject j, DeserializationContext ctx) { Map<String, Criterion> m = new LinkedHashMap<>(); for (Map.Entry<String, JsonElement> e : j.entrySet()) m.put(e.getKey(), m_11417_(GsonHelper.m_13918_(e.getValue(), "criterion"), ctx)); return m; }
}
