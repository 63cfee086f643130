// Stand-in for Minecraft's LootPoolSingletonContainer: an entry giving one stack, with weight, quality and functions.
package net.minecraft.world.level.storage.loot.entries;
import java.util.*;
import java.util.function.Consumer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
public abstract class LootPoolSingletonContainer extends LootPoolEntryContainer {
  protected final int f_79675_, f_79676_; protected final List<LootItemFunction> f_79677_;
  protected LootPoolSingletonContainer(int weight, int quality, List<LootItemCondition> conds, List<LootItemFunction> fns) { super(conds); f_79675_ = weight; f_79676_ = quality; f_79677_ = fns; }
  protected abstract void m_6948_(Consumer<ItemStack> out, LootContext c);
  public int weight(float luck) { return Math.max((int) Math.floor(f_79675_ + f_79676_ * luck), 0); }
  public void createItemStack(Consumer<ItemStack> out, LootContext c) { m_6948_(s -> { for (LootItemFunction f : f_79677_) s = f.apply(s, c); out.accept(s); }, c); }
  public interface EntryConstructor { LootPoolSingletonContainer m_79726_(int weight, int quality, List<LootItemCondition> conds, List<LootItemFunction> fns); }
  protected static Builder<?> m_79687_(EntryConstructor k) { return new DummyBuilder(k); }
  static class DummyBuilder extends Builder<DummyBuilder> {
    private final EntryConstructor k;
    DummyBuilder(EntryConstructor k) { this.k = k; }
    protected DummyBuilder m_6897_() { return this; }
    public LootPoolEntryContainer m_7512_() { return k.m_79726_(weight, quality, List.copyOf(conditions), List.copyOf(functions)); }
  }
  public abstract static class Builder<T extends Builder<T>> extends LootPoolEntryContainer.Builder<T> {
    protected int weight = 1, quality; protected final List<LootItemFunction> functions = new ArrayList<>();
    public T m_79078_(LootItemFunction.Builder f) { functions.add(f.m_7453_()); return m_6897_(); }
    public T m_79707_(int w) { weight = w; return m_6897_(); }
    public T m_79711_(int q) { quality = q; return m_6897_(); }
  }
}
