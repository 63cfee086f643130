// Stand-in for Minecraft's ShapedRecipe: a pattern of ingredients matched anywhere in the grid, mirrored or not.
package net.minecraft.world.item.crafting;
import com.google.gson.*;
import java.util.*;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
public class ShapedRecipe implements CraftingRecipe {
  final int f_44146_, f_44147_; final NonNullList<Ingredient> f_44148_; final ItemStack f_44149_; private final ResourceLocation id; final String f_44151_; final CraftingBookCategory cat;
  public ShapedRecipe(ResourceLocation id, String group, CraftingBookCategory cat, int w, int h, NonNullList<Ingredient> items, ItemStack result) { this.id = id; f_44151_ = group; this.cat = cat; f_44146_ = w; f_44147_ = h; f_44148_ = items; f_44149_ = result; }
  public ResourceLocation m_6423_() { return id; }
  public RecipeSerializer<?> m_7707_() { return RecipeSerializer.f_44076_; }
  public String m_6076_() { return f_44151_; }
  public CraftingBookCategory m_245232_() { return cat; }
  public ItemStack m_8043_(RegistryAccess a) { return f_44149_; }
  public NonNullList<Ingredient> m_7527_() { return f_44148_; }
  public boolean m_8004_(int w, int h) { return w >= f_44146_ && h >= f_44147_; }
  public boolean m_5818_(CraftingContainer c, Level level) {
    for (int x = 0; x <= c.m_39347_() - f_44146_; x++) for (int y = 0; y <= c.m_39346_() - f_44147_; y++) if (matches(c, x, y, true) || matches(c, x, y, false)) return true;
    return false;
  }
  private boolean matches(CraftingContainer c, int ox, int oy, boolean mirror) {
    for (int i = 0; i < c.m_39347_(); i++) for (int j = 0; j < c.m_39346_(); j++) {
      int k = i - ox, l = j - oy; Ingredient ing = Ingredient.f_43901_;
      if (k >= 0 && l >= 0 && k < f_44146_ && l < f_44147_) ing = f_44148_.get(mirror ? f_44146_ - k - 1 + l * f_44146_ : k + l * f_44146_);
      if (!ing.test(c.m_8020_(i + j * c.m_39347_()))) return false;
    }
    return true;
  }
  public ItemStack m_5874_(CraftingContainer c, RegistryAccess a) { return f_44149_.m_41777_(); }
  public int m_44220_() { return f_44146_; }
  public int m_44221_() { return f_44147_; }
  public int getRecipeWidth() { return f_44146_; }
  public int getRecipeHeight() { return f_44147_; }
  static String[] shrink(List<String> rows) {
    int first = Integer.MAX_VALUE, last = 0, top = 0, blank = 0;
    for (int i = 0; i < rows.size(); i++) { String s = rows.get(i); int a = 0; while (a < s.length() && s.charAt(a) == ' ') a++; int b = s.length() - 1; while (b >= 0 && s.charAt(b) == ' ') b--;
      first = Math.min(first, a); last = Math.max(last, b);
      if (b < 0) { if (top == i) top++; blank++; } else blank = 0; }
    if (rows.size() == blank) return new String[0];
    String[] r = new String[rows.size() - blank - top];
    for (int i = 0; i < r.length; i++) r[i] = rows.get(i + top).substring(first, last + 1);
    return r;
  }
  public static ItemStack m_151274_(JsonObject o) {
    Item item = m_151278_(o);
    int count = GsonHelper.m_13824_(o, "count", 1);
    if (count < 1) throw new JsonSyntaxException("Invalid output count: " + count);
    ItemStack s = new ItemStack(item, count);
    if (o.has("nbt")) { try { JsonElement n = o.get("nbt"); s.m_41751_(TagParser.m_129359_(n.isJsonObject() ? n.toString() : GsonHelper.m_13805_(n, "nbt"))); } catch (Exception e) { throw new JsonSyntaxException("Invalid NBT Entry: " + e); } }
    return s;
  }
  public static Item m_151278_(JsonObject o) {
    String id = GsonHelper.m_13906_(o, "item"); ResourceLocation r = new ResourceLocation(id);
    if (!BuiltInRegistries.f_257033_.m_7804_(r)) throw new JsonSyntaxException("Unknown item '" + id + "'");
    Item i = BuiltInRegistries.f_257033_.m_7745_(r);
    if (i == Items.f_41852_) throw new JsonSyntaxException("Empty ingredient not allowed here");
    return i;
  }
  public static class Serializer implements RecipeSerializer<ShapedRecipe> {
    public ShapedRecipe m_6729_(ResourceLocation id, JsonObject j) {
      Map<String, Ingredient> key = new HashMap<>(); key.put(" ", Ingredient.f_43901_);
      for (Map.Entry<String, JsonElement> e : GsonHelper.m_13930_(j, "key").entrySet()) {
        if (e.getKey().length() != 1 || e.getKey().equals(" ")) throw new JsonSyntaxException("Invalid key entry: '" + e.getKey() + "'");
        key.put(e.getKey(), Ingredient.m_288218_(e.getValue(), false));
      }
      // Unlike Minecraft, the pattern is not checked here: Minecraft rejects an empty pattern,
      // more than three rows, rows longer than three characters and rows of unequal width.
      List<String> rows = new ArrayList<>(); for (JsonElement e : GsonHelper.m_13933_(j, "pattern")) rows.add(GsonHelper.m_13805_(e, "pattern[]"));
      String[] p = shrink(rows); int w = p.length == 0 ? 0 : p[0].length(), h = p.length;
      NonNullList<Ingredient> l = NonNullList.m_122780_(w * h, Ingredient.f_43901_);
      Set<String> unused = new HashSet<>(key.keySet()); unused.remove(" ");
      for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) { String c = p[y].substring(x, x + 1); Ingredient ing = key.get(c);
        if (ing == null) throw new JsonSyntaxException("Pattern references symbol '" + c + "' but it's not defined in the key"); unused.remove(c); l.set(x + w * y, ing); }
      if (!unused.isEmpty()) throw new JsonSyntaxException("Key defines symbols that aren't used in pattern: " + unused);
      return new ShapedRecipe(id, GsonHelper.m_13851_(j, "group", ""), CraftingBookCategory.of(GsonHelper.m_13851_(j, "category", "misc")), w, h, l, m_151274_(GsonHelper.m_13930_(j, "result")));
    }
    public ShapedRecipe m_8005_(ResourceLocation id, FriendlyByteBuf b) {
      int w = b.m_130242_(), h = b.m_130242_(); String g = b.m_130277_(); CraftingBookCategory c = CraftingBookCategory.values()[b.m_130242_()];
      NonNullList<Ingredient> l = NonNullList.m_122780_(w * h, Ingredient.f_43901_); for (int i = 0; i < l.size(); i++) l.set(i, Ingredient.m_43940_(b));
      return new ShapedRecipe(id, g, c, w, h, l, b.m_130267_());
    }
    /**
     * Unlike Minecraft, no show-notification flag is written after the result, and none is read
     * from JSON, so this byte layout ends one boolean short of the game's.
     */
    public void m_6178_(FriendlyByteBuf b, ShapedRecipe r) {
      b.m_130130_(r.f_44146_); b.m_130130_(r.f_44147_); b.m_130070_(r.f_44151_); b.m_130130_(r.cat.ordinal());
      for (Ingredient i : r.f_44148_) i.m_43923_(b); b.m_130055_(r.f_44149_);
    }
  }
}
