// Stand-in for Minecraft's SetEnchantmentsFunction: sets given enchantment levels (a book becomes an enchanted book).
package net.minecraft.world.level.storage.loot.functions;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;
public record SetEnchantmentsFunction(Map<Enchantment, NumberProvider> f_165332_) implements LootItemFunction {
  public ItemStack apply(ItemStack s, LootContext c) {
    boolean book = s.m_150930_(Items.f_42517_); ItemStack out = book ? new ItemStack(Items.f_42690_) : s;
    // Minecraft replaces the stack's existing enchantments with the map, or adds to their levels
    // via its add flag; this stub only appends.
    f_165332_.forEach((e, n) -> { if (book) EnchantedBookItem.m_41153_(out, new EnchantmentInstance(e, n.m_142683_(c))); else out.m_41663_(e, n.m_142683_(c)); });
    return out;
  }
  public static class Builder implements LootItemFunction.Builder {
    private final Map<Enchantment, NumberProvider> enchantments = new LinkedHashMap<>();
    public Builder m_165374_(Enchantment e, NumberProvider n) { enchantments.put(e, n); return this; }
    public LootItemFunction m_7453_() { return new SetEnchantmentsFunction(Map.copyOf(enchantments)); }
  }
}
