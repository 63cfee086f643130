// Stand-in for Minecraft's Ingredient: a set of items (listed or by tag) a recipe slot accepts; read from JSON or a buffer.
package net.minecraft.world.item.crafting;
import com.google.gson.*;
import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
public class Ingredient implements Predicate<ItemStack> {
  public static final Ingredient f_43901_ = new Ingredient(Stream.empty());
  private final Value[] values; private ItemStack[] items;
  protected Ingredient(Stream<? extends Value> v) { values = v.toArray(Value[]::new); }
  /**
   * Kept after the first call; Forge rebuilds it when tags reload.
   */
  public ItemStack[] m_43908_() { if (items == null) items = Arrays.stream(values).flatMap(v -> v.m_6223_().stream()).distinct().toArray(ItemStack[]::new); return items; }
  public boolean test(ItemStack s) {
    if (s == null) return false;
    if (m_43947_()) return s.m_41619_();
    for (ItemStack i : m_43908_()) if (s.m_150930_(i.m_41720_())) return true;
    return false;
  }
  public boolean m_43947_() { return values.length == 0; }
  public void m_43923_(FriendlyByteBuf b) { ItemStack[] it = m_43908_(); b.m_130130_(it.length); for (ItemStack s : it) b.m_130055_(s); }
  /**
   * A count of -1 is not special here; Forge reads a custom ingredient after it.
   */
  public static Ingredient m_43940_(FriendlyByteBuf b) { int n = b.m_130242_(); List<ItemStack> l = new ArrayList<>(); for (int i = 0; i < n; i++) l.add(b.m_130267_()); return m_43921_(l.stream()); }
  public JsonElement m_43942_() { if (values.length == 1) return values[0].m_6544_(); JsonArray a = new JsonArray(); for (Value v : values) a.add(v.m_6544_()); return a; }
  public static Ingredient m_43938_(Stream<? extends Value> v) { Ingredient i = new Ingredient(v); return i.values.length == 0 ? f_43901_ : i; }
  public static Ingredient m_151265_() { return f_43901_; }
  public static Ingredient m_43929_(ItemLike... items) { return m_43921_(Arrays.stream(items).map(ItemStack::new)); }
  public static Ingredient m_43927_(ItemStack... s) { return m_43921_(Arrays.stream(s)); }
  public static Ingredient m_43921_(Stream<ItemStack> s) { return m_43938_(s.filter(x -> !x.m_41619_()).map(ItemValue::new)); }
  public static Ingredient m_204132_(TagKey<Item> t) { return m_43938_(Stream.of(new TagValue(t))); }
  public static Ingredient m_43917_(JsonElement e) { return m_288218_(e, true); }
  public static Ingredient m_288218_(JsonElement e, boolean canBeEmpty) {
    if (e == null || e.isJsonNull()) throw new JsonSyntaxException("Item cannot be null");
    if (e.isJsonObject()) return m_43938_(Stream.of(m_43919_(e.getAsJsonObject())));
    if (e.isJsonArray()) {
      JsonArray a = e.getAsJsonArray();
      if (a.size() == 0 && !canBeEmpty) throw new JsonSyntaxException("Item array cannot be empty, at least one item must be defined");
      List<Value> l = new ArrayList<>(); for (JsonElement x : a) l.add(m_43919_(GsonHelper.m_13918_(x, "item"))); return m_43938_(l.stream());
    }
    throw new JsonSyntaxException("Expected item to be object or array of objects");
  }
  public static Value m_43919_(JsonObject o) {
    if (o.has("item") && o.has("tag")) throw new JsonParseException("An ingredient entry is either a tag or an item, not both");
    if (o.has("item")) return new ItemValue(new ItemStack(ShapedRecipe.m_151278_(o)));
    if (o.has("tag")) return new TagValue(TagKey.m_203882_(Registries.f_256913_, new ResourceLocation(GsonHelper.m_13906_(o, "tag"))));
    throw new JsonParseException("An ingredient entry needs either a tag or an item");
  }
  public interface Value { Collection<ItemStack> m_6223_(); JsonObject m_6544_(); }
  public static class ItemValue implements Value {
    private final ItemStack item;
    public ItemValue(ItemStack s) { item = s; }
    public Collection<ItemStack> m_6223_() { return Collections.singleton(item); }
    public JsonObject m_6544_() { JsonObject o = new JsonObject(); o.addProperty("item", BuiltInRegistries.f_257033_.m_7981_(item.m_41720_()).toString()); return o; }
  }
  public static class TagValue implements Value {
    private final TagKey<Item> tag;
    public TagValue(TagKey<Item> t) { tag = t; }
    /**
     * An empty tag gives no stacks; Forge gives a barrier placeholder instead.
     */
    public Collection<ItemStack> m_6223_() { List<ItemStack> l = new ArrayList<>(); for (Holder<Item> h : BuiltInRegistries.f_257033_.m_206058_(tag)) l.add(new ItemStack(h)); return l; }
    public JsonObject m_6544_() { JsonObject o = new JsonObject(); o.addProperty("tag", tag.f_203868_().toString()); return o; }
  }
}
