// Stand-in for Minecraft's LootPoolEntryContainer: one weighted entry of a pool.
package net.minecraft.world.level.storage.loot.entries;
import java.util.*;
import java.util.function.Consumer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
public abstract class LootPoolEntryContainer {
  protected final List<LootItemCondition> f_79636_;
  protected LootPoolEntryContainer(List<LootItemCondition> conds) { f_79636_ = conds; }
  public boolean passes(LootContext c) { for (LootItemCondition k : f_79636_) if (!k.test(c)) return false; return true; }
  public abstract int weight(float luck);
  public abstract void createItemStack(Consumer<ItemStack> out, LootContext c);
  public abstract static class Builder<T extends Builder<T>> {
    protected final List<LootItemCondition> conditions = new ArrayList<>();
    protected abstract T m_6897_();
    public T m_79080_(LootItemCondition.Builder b) { conditions.add(b.m_6409_()); return m_6897_(); }
    public abstract LootPoolEntryContainer m_7512_();
  }
}
