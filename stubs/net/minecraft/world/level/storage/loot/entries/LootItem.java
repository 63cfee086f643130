// Stand-in for Minecraft's LootItem: an entry that gives one item.
package net.minecraft.world.level.storage.loot.entries;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
public class LootItem extends LootPoolSingletonContainer {
  final Item f_79564_;
  LootItem(Item item, int weight, int quality, List<LootItemCondition> conds, List<LootItemFunction> fns) { super(weight, quality, conds, fns); f_79564_ = item; }
  public void m_6948_(Consumer<ItemStack> out, LootContext c) { out.accept(new ItemStack(f_79564_)); }
  public static LootPoolSingletonContainer.Builder<?> m_79579_(ItemLike i) {
    return m_79687_((w, q, c, f) -> new LootItem(i.m_5456_(), w, q, c, f));
  }
}
