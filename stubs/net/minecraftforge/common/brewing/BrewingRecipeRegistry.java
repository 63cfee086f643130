// Stand-in for Forge's BrewingRecipeRegistry: vanilla brewing first, then the brewing recipes mods add.
package net.minecraftforge.common.brewing;
import java.util.*;
import net.minecraft.world.item.ItemStack;
public class BrewingRecipeRegistry {
    private static final List<IBrewingRecipe> recipes = new ArrayList<>(List.of(new VanillaBrewingRecipe()));
    public static boolean addRecipe(IBrewingRecipe recipe) { return recipes.add(recipe); }
    public static List<IBrewingRecipe> getRecipes() { return Collections.unmodifiableList(recipes); }
    public static ItemStack getOutput(ItemStack input, ItemStack ingredient) {
        if (input.m_41619_() || input.m_41613_() != 1 || ingredient.m_41619_()) return ItemStack.f_41583_;
        for (IBrewingRecipe recipe : recipes) {
            ItemStack output = recipe.getOutput(input, ingredient);
            if (!output.m_41619_()) return output;
        }
        return ItemStack.f_41583_;
    }
    public static boolean hasOutput(ItemStack input, ItemStack ingredient) { return !getOutput(input, ingredient).m_41619_(); }
    public static boolean isValidIngredient(ItemStack stack) { return !stack.m_41619_() && recipes.stream().anyMatch(r -> r.isIngredient(stack)); }
    public static boolean isValidInput(ItemStack stack) { return stack.m_41613_() == 1 && recipes.stream().anyMatch(r -> r.isInput(stack)); }
}
