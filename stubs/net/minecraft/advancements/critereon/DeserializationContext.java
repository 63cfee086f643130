// Stand-in for Minecraft's DeserializationContext: the advancement being read (and the loot data its predicates may use).
package net.minecraft.advancements.critereon;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.loot.LootDataManager;
public class DeserializationContext {
  private final ResourceLocation id; private final LootDataManager loot;
  public DeserializationContext(ResourceLocation id, LootDataManager loot) { this.id = id; this.loot = loot; }
  public ResourceLocation m_25873_() { return id; }
}
