// Stand-in for Minecraft's EntityTypeTags: the vanilla entity type tags the mod reads.
package net.minecraft.tags;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
public final class EntityTypeTags {
  public static final TagKey<EntityType<?>> f_144294_ = TagLoader.define(Registries.f_256939_, "freeze_immune_entity_types", "stray", "polar_bear", "snow_golem", "wither");
}
