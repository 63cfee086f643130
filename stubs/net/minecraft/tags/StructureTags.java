// Stand-in for Minecraft's StructureTags: the vanilla structure tags the mod reads.
package net.minecraft.tags;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.Structure;
public final class StructureTags {
  public static final TagKey<Structure> f_215889_ = TagLoader.define(Registries.f_256944_, "village", "village_plains", "village_desert", "village_savanna", "village_snowy", "village_taiga");
}
