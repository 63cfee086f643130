// Stand-in for Minecraft's UniformGenerator: a number drawn evenly between two bounds.
package net.minecraft.world.level.storage.loot.providers.number;
import net.minecraft.world.level.storage.loot.LootContext;
public record UniformGenerator(NumberProvider f_165774_, NumberProvider f_165775_) implements NumberProvider {
  public static UniformGenerator m_165780_(float min, float max) { return new UniformGenerator(ConstantValue.m_165692_(min), ConstantValue.m_165692_(max)); }
  /**
   * Minecraft has no a >= b case: floats then land between b and a, and ints throw.
   */
  public float m_142688_(LootContext c) { float a = f_165774_.m_142688_(c), b = f_165775_.m_142688_(c); return a >= b ? a : a + c.m_230907_().m_188501_() * (b - a); }
  public int m_142683_(LootContext c) { int a = f_165774_.m_142683_(c), b = f_165775_.m_142683_(c); return a >= b ? a : a + c.m_230907_().m_188503_(b - a + 1); }
}
