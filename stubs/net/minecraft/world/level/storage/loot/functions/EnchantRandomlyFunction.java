// Stand-in for Minecraft's EnchantRandomlyFunction: one random fitting enchantment at a random level (books become enchanted books).
package net.minecraft.world.level.storage.loot.functions;
import java.util.*;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.level.storage.loot.LootContext;
public record EnchantRandomlyFunction(List<Enchantment> f_80417_) implements LootItemFunction {
  public ItemStack apply(ItemStack s, LootContext c) {
    RandomSource r = c.m_230907_(); boolean book = s.m_150930_(Items.f_42517_); List<Enchantment> l = new ArrayList<>();
    if (f_80417_.isEmpty()) { for (Enchantment e : BuiltInRegistries.f_256876_) if (e.m_6592_() && (book || e.m_6081_(s))) l.add(e); } else l.addAll(f_80417_);
    // Minecraft logs a warning before returning the stack unchanged when no enchantment fits; this
    // stub is silent.
    if (l.isEmpty()) return s;
    Enchantment e = l.get(r.m_188503_(l.size())); int lv = e.m_44702_() + r.m_188503_(e.m_6586_() - e.m_44702_() + 1);
    if (book) { ItemStack b = new ItemStack(Items.f_42690_); EnchantedBookItem.m_41153_(b, new EnchantmentInstance(e, lv)); return b; }
    s.m_41663_(e, lv); return s;
  }
  public static LootItemFunction.Builder m_80440_() { return () -> new EnchantRandomlyFunction(List.of()); }
}
