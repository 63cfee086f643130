// Stand-in for Minecraft's DamageTypeTags: the vanilla damage type tags the mod reads.
package net.minecraft.tags;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.damagesource.DamageType;
public final class DamageTypeTags {
  static TagKey<DamageType> t(String id, String... e) { return TagLoader.define(Registries.f_268580_, id, e); }
  public static final TagKey<DamageType> f_268745_ = t("is_fire", "in_fire", "on_fire", "lava", "hot_floor", "unattributed_fireball", "fireball"),
    f_268415_ = t("is_explosion", "explosion", "player_explosion", "fireworks", "bad_respawn_point"),
    f_268524_ = t("is_projectile", "arrow", "trident", "mob_projectile", "unattributed_fireball", "fireball", "wither_skull", "thrown"),
    f_268549_ = t("is_fall", "fall"),
    f_268581_ = t("is_drowning", "drown"),
    f_268419_ = t("is_freezing", "freeze"),
    f_268738_ = t("bypasses_armor", "on_fire", "in_wall", "cramming", "drown", "fly_into_wall", "generic", "wither", "dragon_breath", "starve", "fall", "freeze", "stalagmite", "magic", "indirect_magic", "out_of_world", "generic_kill", "sonic_boom", "outside_border"),
    f_276146_ = t("bypasses_shield", "#bypasses_armor", "falling_anvil", "falling_stalactite");
}
