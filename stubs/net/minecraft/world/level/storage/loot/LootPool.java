// Stand-in for Minecraft's LootPool: rolls its number of times, each roll picking one entry by weight (luck-adjusted).
package net.minecraft.world.level.storage.loot;
import java.util.*;
import java.util.function.Consumer;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;
public class LootPool {
  private final String name; final List<LootPoolEntryContainer> f_79023_; final List<LootItemCondition> f_79024_; final List<LootItemFunction> f_79026_; NumberProvider f_79028_, f_79029_;
  LootPool(List<LootPoolEntryContainer> entries, List<LootItemCondition> conds, List<LootItemFunction> fns, NumberProvider rolls, NumberProvider bonus, String name) { f_79023_ = entries; f_79024_ = conds; f_79026_ = fns; f_79028_ = rolls; f_79029_ = bonus; this.name = name; }
  public String getName() { return name; }
  public NumberProvider getRolls() { return f_79028_; }
  /**
   * No freeze check here; Forge's LootPool throws when the rolls of a frozen pool are changed.
   */
  public void setRolls(NumberProvider n) { f_79028_ = n; }
  private void addRandomItem(Consumer<ItemStack> out, LootContext c) {
    List<LootPoolEntryContainer> ok = new ArrayList<>(); int total = 0;
    for (LootPoolEntryContainer e : f_79023_) if (e.passes(c)) { int w = e.weight(c.m_78945_()); if (w > 0) { ok.add(e); total += w; } }
    if (ok.isEmpty()) return;
    if (ok.size() == 1) { ok.get(0).createItemStack(out, c); return; }
    int k = c.m_230907_().m_188503_(total);
    for (LootPoolEntryContainer e : ok) { k -= e.weight(c.m_78945_()); if (k < 0) { e.createItemStack(out, c); return; } }
  }
  public void m_79053_(Consumer<ItemStack> out, LootContext c) {
    for (LootItemCondition k : f_79024_) if (!k.test(c)) return;
    Consumer<ItemStack> f = s -> { for (LootItemFunction fn : f_79026_) s = fn.apply(s, c); out.accept(s); };
    int n = f_79028_.m_142683_(c) + Mth.m_14143_(f_79029_.m_142688_(c) * c.m_78945_());
    for (int i = 0; i < n; i++) addRandomItem(f, c);
  }
  public static Builder m_79043_() { return new Builder(); }
  public static class Builder {
    private final List<LootPoolEntryContainer> entries = new ArrayList<>(); private final List<LootItemCondition> conds = new ArrayList<>(); private final List<LootItemFunction> fns = new ArrayList<>();
    private NumberProvider rolls = ConstantValue.m_165692_(1.0F), bonus = ConstantValue.m_165692_(0.0F); private String name;
    public Builder m_165133_(NumberProvider n) { rolls = n; return this; }
    public Builder m_165135_(NumberProvider n) { bonus = n; return this; }
    public Builder m_79076_(LootPoolEntryContainer.Builder<?> e) { entries.add(e.m_7512_()); return this; }
    public Builder m_79080_(LootItemCondition.Builder c) { conds.add(c.m_6409_()); return this; }
    public Builder m_79078_(LootItemFunction.Builder f) { fns.add(f.m_7453_()); return this; }
    public Builder name(String n) { name = n; return this; }
    public LootPool m_79082_() { return new LootPool(List.copyOf(entries), List.copyOf(conds), List.copyOf(fns), rolls, bonus, name); }
  }
}
