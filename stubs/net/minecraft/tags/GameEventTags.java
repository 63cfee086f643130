// Stand-in for Minecraft's GameEventTags: the vanilla game event tags the mod reads.
package net.minecraft.tags;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.gameevent.GameEvent;
public final class GameEventTags {
  public static final TagKey<GameEvent> f_144303_ = TagLoader.define(Registries.f_256827_, "ignore_vibrations_sneaking", "hit_ground", "projectile_shoot", "step", "swim", "item_interact_start", "item_interact_finish");
}
