// Stand-in for Minecraft's BinomialDistributionGenerator: successes in n trials of chance p.
package net.minecraft.world.level.storage.loot.providers.number;
import net.minecraft.world.level.storage.loot.LootContext;
public record BinomialDistributionGenerator(NumberProvider f_165654_, NumberProvider f_165655_) implements NumberProvider {
  public static BinomialDistributionGenerator m_165659_(int n, float p) { return new BinomialDistributionGenerator(ConstantValue.m_165692_(n), ConstantValue.m_165692_(p)); }
  public float m_142688_(LootContext c) { return m_142683_(c); }
  public int m_142683_(LootContext c) { int n = f_165654_.m_142683_(c), k = 0; float p = f_165655_.m_142688_(c); for (int i = 0; i < n; i++) if (c.m_230907_().m_188501_() < p) k++; return k; }
}
