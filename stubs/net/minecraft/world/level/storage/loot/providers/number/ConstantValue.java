// Stand-in for Minecraft's ConstantValue: always the same number.
package net.minecraft.world.level.storage.loot.providers.number;
import net.minecraft.world.level.storage.loot.LootContext;
public record ConstantValue(float f_165690_) implements NumberProvider {
  public static ConstantValue m_165692_(float v) { return new ConstantValue(v); }
  public float m_142688_(LootContext c) { return f_165690_; }
}
