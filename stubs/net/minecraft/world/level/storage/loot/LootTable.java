// Stand-in for Minecraft's LootTable: pools rolled together into stacks, or into a container's random slots; Forge's named pools.
package net.minecraft.world.level.storage.loot;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.*;
import java.util.function.Consumer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
public class LootTable {
  public static final LootTable f_79105_ = new LootTable(LootContextParamSets.f_81410_, List.of(), List.of());
  private final LootContextParamSet paramSet; private final List<LootPool> f_79109_; private final List<LootItemFunction> f_79110_;
  LootTable(LootContextParamSet set, List<LootPool> pools, List<LootItemFunction> fns) { paramSet = set; f_79109_ = new ArrayList<>(pools); f_79110_ = fns; }
  public void m_79131_(LootContext c, Consumer<ItemStack> out) {
    Consumer<ItemStack> f = s -> { for (LootItemFunction fn : f_79110_) s = fn.apply(s, c); out.accept(s); };
    for (LootPool p : f_79109_) p.m_79053_(f, c);
  }
  /**
   * Minecraft's splitter also drops stacks whose item is not enabled by the level's feature flags;
   * this stub checks no features.
   */
  public void m_79148_(LootContext c, Consumer<ItemStack> out) { m_79131_(c, s -> { while (s.m_41613_() > s.m_41741_()) out.accept(s.m_41620_(s.m_41741_())); if (!s.m_41619_()) out.accept(s); }); }
  public ObjectArrayList<ItemStack> m_287195_(LootParams p) { return m_230922_(new LootContext.Builder(p).m_287259_(null)); }
  public ObjectArrayList<ItemStack> m_287214_(LootParams p, long seed) { return m_230922_(new LootContext.Builder(p).m_287241_(seed).m_287259_(null)); }
  private ObjectArrayList<ItemStack> m_230922_(LootContext c) { ObjectArrayList<ItemStack> l = new ObjectArrayList<>(); m_79148_(c, l::add); return l; }
  public LootContextParamSet m_79122_() { return paramSet; }
  public void m_287188_(Container c, LootParams p, long seed) {
    LootContext ctx = new LootContext.Builder(p).m_287241_(seed).m_287259_(null); RandomSource r = ctx.m_230907_();
    List<Integer> free = new ArrayList<>(); for (int i = 0; i < c.m_6643_(); i++) if (c.m_8020_(i).m_41619_()) free.add(i);
    Collections.shuffle(free, new Random(r.m_188505_()));
    // Each stack goes whole into one slot and running out of slots stops silently; Minecraft
    // splits stacks across free slots at random and logs a warning on over-fill.
    for (ItemStack s : m_230922_(ctx)) { if (free.isEmpty()) break; c.m_6836_(free.remove(free.size() - 1), s); }
  }
  public LootPool getPool(String name) { for (LootPool p : f_79109_) if (name.equals(p.getName())) return p; return null; }
  public void addPool(LootPool p) { if (this == f_79105_) throw new RuntimeException("Attempted to modify the empty LootTable"); if (p.getName() != null && getPool(p.getName()) != null) throw new RuntimeException("Attempted to add a duplicate pool to loot table: " + p.getName()); f_79109_.add(p); }
  public LootPool removePool(String name) { LootPool p = getPool(name); if (p != null) f_79109_.remove(p); return p; }
  public static Builder m_79147_() { return new Builder(); }
  public static class Builder {
    private final List<LootPool> pools = new ArrayList<>(); private final List<LootItemFunction> fns = new ArrayList<>(); private LootContextParamSet set = LootContextParamSets.f_81420_;
    public Builder m_79161_(LootPool.Builder p) { pools.add(p.m_79082_()); return this; }
    public Builder m_79165_(LootContextParamSet s) { set = s; return this; }
    public Builder m_79078_(LootItemFunction.Builder f) { fns.add(f.m_7453_()); return this; }
    public LootTable m_79167_() { return new LootTable(set, pools, List.copyOf(fns)); }
  }
}
