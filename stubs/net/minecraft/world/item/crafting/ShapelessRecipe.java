// Stand-in for Minecraft's ShapelessRecipe: the grid holds exactly its ingredients in any order.
package net.minecraft.world.item.crafting;
import com.google.gson.*;
import java.util.*;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
public class ShapelessRecipe implements CraftingRecipe {
  private final ResourceLocation id; final String f_44220_; final CraftingBookCategory cat; final ItemStack f_44221_; final NonNullList<Ingredient> f_44222_;
  public ShapelessRecipe(ResourceLocation id, String group, CraftingBookCategory cat, ItemStack result, NonNullList<Ingredient> items) { this.id = id; f_44220_ = group; this.cat = cat; f_44221_ = result; f_44222_ = items; }
  public ResourceLocation m_6423_() { return id; }
  public RecipeSerializer<?> m_7707_() { return RecipeSerializer.f_44077_; }
  public String m_6076_() { return f_44220_; }
  public CraftingBookCategory m_245232_() { return cat; }
  public ItemStack m_8043_(RegistryAccess a) { return f_44221_; }
  public NonNullList<Ingredient> m_7527_() { return f_44222_; }
  public boolean m_5818_(CraftingContainer c, Level level) {
    List<ItemStack> in = new ArrayList<>(); for (int i = 0; i < c.m_6643_(); i++) if (!c.m_8020_(i).m_41619_()) in.add(c.m_8020_(i));
    return in.size() == f_44222_.size() && assign(in, new boolean[in.size()], 0);
  }
  private boolean assign(List<ItemStack> in, boolean[] used, int k) {
    if (k == f_44222_.size()) return true;
    for (int i = 0; i < in.size(); i++) if (!used[i] && f_44222_.get(k).test(in.get(i))) { used[i] = true; if (assign(in, used, k + 1)) return true; used[i] = false; }
    return false;
  }
  public ItemStack m_5874_(CraftingContainer c, RegistryAccess a) { return f_44221_.m_41777_(); }
  public boolean m_8004_(int w, int h) { return w * h >= f_44222_.size(); }
  public static class Serializer implements RecipeSerializer<ShapelessRecipe> {
    public ShapelessRecipe m_6729_(ResourceLocation id, JsonObject j) {
      NonNullList<Ingredient> l = NonNullList.m_122779_();
      for (JsonElement e : GsonHelper.m_13933_(j, "ingredients")) { Ingredient i = Ingredient.m_288218_(e, false); if (!i.m_43947_()) l.add(i); }
      if (l.isEmpty()) throw new JsonParseException("No ingredients for shapeless recipe");
      if (l.size() > 9) throw new JsonParseException("Too many ingredients for shapeless recipe");
      return new ShapelessRecipe(id, GsonHelper.m_13851_(j, "group", ""), CraftingBookCategory.of(GsonHelper.m_13851_(j, "category", "misc")), ShapedRecipe.m_151274_(GsonHelper.m_13930_(j, "result")), l);
    }
    public ShapelessRecipe m_8005_(ResourceLocation id, FriendlyByteBuf b) {
      String g = b.m_130277_(); CraftingBookCategory c = CraftingBookCategory.values()[b.m_130242_()]; int n = b.m_130242_();
      NonNullList<Ingredient> l = NonNullList.m_122780_(n, Ingredient.f_43901_); for (int i = 0; i < n; i++) l.set(i, Ingredient.m_43940_(b));
      return new ShapelessRecipe(id, g, c, b.m_130267_(), l);
    }
    public void m_6178_(FriendlyByteBuf b, ShapelessRecipe r) { b.m_130070_(r.f_44220_); b.m_130130_(r.cat.ordinal()); b.m_130130_(r.f_44222_.size()); for (Ingredient i : r.f_44222_) i.m_43923_(b); b.m_130055_(r.f_44221_); }
  }
}
