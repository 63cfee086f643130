// Stand-in for Minecraft's SmithingTransformRecipe: template + base + addition gives the result carrying the base's tag.
package net.minecraft.world.item.crafting;
import com.google.gson.JsonObject;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
public class SmithingTransformRecipe implements SmithingRecipe {
  private final ResourceLocation id; final Ingredient f_265949_, f_265888_, f_265907_; final ItemStack f_266098_;
  public SmithingTransformRecipe(ResourceLocation id, Ingredient template, Ingredient base, Ingredient addition, ItemStack result) { this.id = id; f_265949_ = template; f_265888_ = base; f_265907_ = addition; f_266098_ = result; }
  public boolean m_5818_(Container c, Level level) { return f_265949_.test(c.m_8020_(0)) && f_265888_.test(c.m_8020_(1)) && f_265907_.test(c.m_8020_(2)); }
  public ItemStack m_5874_(Container c, RegistryAccess a) { ItemStack r = f_266098_.m_41777_(); CompoundTag t = c.m_8020_(1).m_41783_(); if (t != null) r.m_41751_(t.m_6426_()); return r; }
  public ItemStack m_8043_(RegistryAccess a) { return f_266098_; }
  public boolean m_266166_(ItemStack s) { return f_265949_.test(s); }
  public boolean m_266253_(ItemStack s) { return f_265907_.test(s); }
  public boolean m_266343_(ItemStack s) { return f_265888_.test(s); }
  public ResourceLocation m_6423_() { return id; }
  public RecipeSerializer<?> m_7707_() { return RecipeSerializer.f_266093_; }
  public boolean m_142505_() { return f_265949_.m_43947_() || f_265888_.m_43947_() || f_265907_.m_43947_(); }
  public static class Serializer implements RecipeSerializer<SmithingTransformRecipe> {
    public SmithingTransformRecipe m_6729_(ResourceLocation id, JsonObject j) {
      return new SmithingTransformRecipe(id, Ingredient.m_43917_(GsonHelper.m_289747_(j, "template")), Ingredient.m_43917_(GsonHelper.m_289747_(j, "base")), Ingredient.m_43917_(GsonHelper.m_289747_(j, "addition")), ShapedRecipe.m_151274_(GsonHelper.m_13930_(j, "result")));
    }
    public SmithingTransformRecipe m_8005_(ResourceLocation id, FriendlyByteBuf b) { return new SmithingTransformRecipe(id, Ingredient.m_43940_(b), Ingredient.m_43940_(b), Ingredient.m_43940_(b), b.m_130267_()); }
    public void m_6178_(FriendlyByteBuf b, SmithingTransformRecipe r) { r.f_265949_.m_43923_(b); r.f_265888_.m_43923_(b); r.f_265907_.m_43923_(b); b.m_130055_(r.f_266098_); }
  }
}
