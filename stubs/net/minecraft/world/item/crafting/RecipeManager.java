// Stand-in for Minecraft's RecipeManager: the recipes of data/<ns>/recipes on the classpath, read through their registered serializers (Forge conditions honoured).
package net.minecraft.world.item.crafting;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.*;
import java.util.stream.Collectors;
import net.minecraft.advancements.DataFiles;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.crafting.CraftingHelper;
import net.minecraftforge.common.crafting.conditions.ICondition;
public class RecipeManager {
  private Map<ResourceLocation, Recipe<?>> byName;
  /**
   * Recipes load lazily here on the first query, from recipe files found on the classpath;
   * Minecraft's manager fills its maps when data packs are reloaded.
   */
  private Map<ResourceLocation, Recipe<?>> all() {
    if (byName == null) {
      byName = new LinkedHashMap<>();
      for (Map.Entry<ResourceLocation, JsonElement> e : DataFiles.scan("recipes").entrySet()) {
        try {
          JsonObject j = GsonHelper.m_13918_(e.getValue(), "top element");
          if (j.has("conditions") && !CraftingHelper.processConditions(j, "conditions", ICondition.IContext.EMPTY)) continue;
          byName.put(e.getKey(), m_44045_(e.getKey(), j));
        } catch (RuntimeException ex) { System.err.println("Parsing error loading recipe " + e.getKey() + ": " + ex.getMessage()); }
      }
    }
    return byName;
  }
  public static Recipe<?> m_44045_(ResourceLocation id, JsonObject j) {
    String type = GsonHelper.m_13906_(j, "type");
    RecipeSerializer<?> s = BuiltInRegistries.f_256769_.m_6612_(new ResourceLocation(type)).orElseThrow(() -> new com.google.gson.JsonSyntaxException("Invalid or unsupported recipe type '" + type + "'"));
    return s.fromJson(id, j, ICondition.IContext.EMPTY);
  }
  @SuppressWarnings("unchecked")
  public <C extends Container, T extends Recipe<C>> Optional<T> m_44015_(RecipeType<T> type, C c, Level level) { return all().values().stream().filter(r -> r.m_6671_() == type).map(r -> (T) r).filter(r -> r.m_5818_(c, level)).findFirst(); }
  @SuppressWarnings("unchecked")
  public <C extends Container, T extends Recipe<C>> List<T> m_44013_(RecipeType<T> type) { return all().values().stream().filter(r -> r.m_6671_() == type).map(r -> (T) r).collect(Collectors.toList()); }
  /**
   * The matches stay in loading order here, while Minecraft sorts them by the description id of
   * each result item.
   */
  public <C extends Container, T extends Recipe<C>> List<T> m_44056_(RecipeType<T> type, C c, Level level) { return m_44013_(type).stream().filter(r -> r.m_5818_(c, level)).collect(Collectors.toList()); }
  public Optional<? extends Recipe<?>> m_44043_(ResourceLocation id) { return Optional.ofNullable(all().get(id)); }
  public Collection<Recipe<?>> m_44051_() { return all().values(); }
  public void m_44024_(Iterable<Recipe<?>> rs) { byName = new LinkedHashMap<>(); for (Recipe<?> r : rs) byName.put(r.m_6423_(), r); }
}
