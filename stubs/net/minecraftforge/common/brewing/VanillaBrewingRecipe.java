// Stand-in for Forge's VanillaBrewingRecipe: vanilla potion brewing (PotionBrewing) as a brewing recipe.
package net.minecraftforge.common.brewing;
import net.minecraft.world.item.*;
import net.minecraft.world.item.alchemy.PotionBrewing;
public class VanillaBrewingRecipe implements IBrewingRecipe {
    @Override public boolean isInput(ItemStack stack) {
        return stack.m_150930_(Items.f_42589_) || stack.m_150930_(Items.f_42736_) || stack.m_150930_(Items.f_42739_) || stack.m_150930_(Items.f_42590_);
    }
    @Override public boolean isIngredient(ItemStack stack) { return PotionBrewing.m_43506_(stack); }
    @Override public ItemStack getOutput(ItemStack input, ItemStack ingredient) {
        if (input.m_41619_() || ingredient.m_41619_() || !isIngredient(ingredient)) return ItemStack.f_41583_;
        ItemStack result = PotionBrewing.m_43508_(input, ingredient) ? PotionBrewing.m_43529_(ingredient, input.m_41777_()) : ItemStack.f_41583_;
        return result == input ? ItemStack.f_41583_ : result;
    }
}
