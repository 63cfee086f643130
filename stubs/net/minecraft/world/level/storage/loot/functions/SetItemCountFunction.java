// Stand-in for Minecraft's SetItemCountFunction: sets (or adds to) the stack size.
package net.minecraft.world.level.storage.loot.functions;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;
public record SetItemCountFunction(NumberProvider f_165404_, boolean f_165405_) implements LootItemFunction {
  /**
   * Minecraft clamps the new count to 0 through the max stack size; this stub does not.
   */
  public ItemStack apply(ItemStack s, LootContext c) { s.m_41764_((f_165405_ ? s.m_41613_() : 0) + f_165404_.m_142683_(c)); return s; }
  public static LootItemFunction.Builder m_165412_(NumberProvider n) { return () -> new SetItemCountFunction(n, false); }
  public static LootItemFunction.Builder m_165414_(NumberProvider n, boolean add) { return () -> new SetItemCountFunction(n, add); }
}
