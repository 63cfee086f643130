// Stand-in for Minecraft's LootItemRandomChanceCondition: passes with a fixed chance.
package net.minecraft.world.level.storage.loot.predicates;
import net.minecraft.world.level.storage.loot.LootContext;
public record LootItemRandomChanceCondition(float f_81921_) implements LootItemCondition {
  public boolean test(LootContext c) { return c.m_230907_().m_188501_() < f_81921_; }
  public static LootItemCondition.Builder m_81927_(float p) { return () -> new LootItemRandomChanceCondition(p); }
}
