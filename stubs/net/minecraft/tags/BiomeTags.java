// Stand-in for Minecraft's BiomeTags: the vanilla biome tags the mod reads.
package net.minecraft.tags;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.Biome;
public final class BiomeTags {
  /**
   * is_overworld holds only three biomes here, while the vanilla tag lists every overworld biome.
   */
  public static final TagKey<Biome> f_207602_ = TagLoader.define(Registries.f_256952_, "is_deep_ocean", "deep_frozen_ocean", "deep_cold_ocean", "deep_ocean", "deep_lukewarm_ocean"),
    f_207603_ = TagLoader.define(Registries.f_256952_, "is_ocean", "#is_deep_ocean", "frozen_ocean", "ocean", "cold_ocean", "lukewarm_ocean", "warm_ocean"),
    f_207605_ = TagLoader.define(Registries.f_256952_, "is_river", "river", "frozen_river"),
    f_215817_ = TagLoader.define(Registries.f_256952_, "is_overworld", "plains", "mushroom_fields", "deep_dark");
}
