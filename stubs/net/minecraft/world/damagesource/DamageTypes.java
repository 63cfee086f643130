// Stand-in for Minecraft's DamageTypes: the keys of the vanilla damage types.
package net.minecraft.world.damagesource;
import net.minecraft.core.registries.Registries; import net.minecraft.resources.ResourceKey; import net.minecraft.resources.ResourceLocation;
public interface DamageTypes {
  /**
   * Only 31 keys are declared; Minecraft's DamageTypes has more, such as cramming, fly_into_wall,
   * sonic_boom and trident.
   */
  ResourceKey<DamageType> f_268468_ = k("in_fire"), f_268450_ = k("lightning_bolt"), f_268631_ = k("on_fire"), f_268546_ = k("lava"), f_268576_ = k("hot_floor"),
    f_268612_ = k("in_wall"), f_268641_ = k("drown"), f_268513_ = k("starve"), f_268585_ = k("cactus"), f_268671_ = k("fall"), f_268724_ = k("out_of_world"),
    f_268433_ = k("generic"), f_268515_ = k("magic"), f_268526_ = k("wither"), f_268469_ = k("sweet_berry_bush"), f_268444_ = k("freeze"),
    f_268714_ = k("falling_block"), f_268591_ = k("falling_anvil"), f_268481_ = k("falling_stalactite"), f_268566_ = k("mob_attack"), f_268464_ = k("player_attack"),
    f_268739_ = k("arrow"), f_268511_ = k("mob_projectile"), f_268752_ = k("fireball"), f_268425_ = k("unattributed_fireball"), f_268656_ = k("thrown"),
    f_268530_ = k("indirect_magic"), f_268440_ = k("thorns"), f_268565_ = k("explosion"), f_268448_ = k("player_explosion"), f_286979_ = k("generic_kill");
  private static ResourceKey<DamageType> k(String id) { return ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation(id)); }
}
