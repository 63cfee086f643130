// Stand-in for Minecraft's EmptyLootItem: a weighted entry that gives nothing.
package net.minecraft.world.level.storage.loot.entries;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
public class EmptyLootItem extends LootPoolSingletonContainer {
  EmptyLootItem(int weight, int quality, List<LootItemCondition> conds, List<LootItemFunction> fns) { super(weight, quality, conds, fns); }
  public void m_6948_(Consumer<ItemStack> out, LootContext c) {}
  public static LootPoolSingletonContainer.Builder<?> m_79533_() {
    return m_79687_((w, q, c, f) -> new EmptyLootItem(w, q, c, f));
  }
}
