// Stand-in for Minecraft's NumberProvider: a number drawn for a loot roll.
package net.minecraft.world.level.storage.loot.providers.number;
import net.minecraft.world.level.storage.loot.LootContext;
public interface NumberProvider {
  float m_142688_(LootContext c);
  default int m_142683_(LootContext c) { return Math.round(m_142688_(c)); }
}
