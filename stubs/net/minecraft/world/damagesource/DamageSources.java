// Stand-in for Minecraft's DamageSources: makes the damage sources of the vanilla damage types.
package net.minecraft.world.damagesource;
import net.minecraft.core.Registry; import net.minecraft.core.RegistryAccess; import net.minecraft.core.registries.Registries; import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity; import net.minecraft.world.entity.LivingEntity; import net.minecraft.world.entity.player.Player; import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.phys.Vec3; import static net.minecraft.world.damagesource.DamageTypes.*;
public class DamageSources {
  private final Registry<DamageType> types;
  public DamageSources(RegistryAccess ra) { types = ra.m_175515_(Registries.f_268580_); }
  public DamageSource m_269079_(ResourceKey<DamageType> k) { return new DamageSource(types.m_246971_(k)); }
  public DamageSource m_268998_(ResourceKey<DamageType> k, Entity e) { return new DamageSource(types.m_246971_(k), e); }
  public DamageSource m_269298_(ResourceKey<DamageType> k, Entity direct, Entity cause) { return new DamageSource(types.m_246971_(k), direct, cause); }
  /**
   * Each of these no-entity getters builds a new DamageSource per call; Minecraft builds one per
   * type in its constructor and returns that same instance.
   */
  public DamageSource m_269387_() { return m_269079_(f_268468_); }
  public DamageSource m_269548_() { return m_269079_(f_268450_); }
  public DamageSource m_269549_() { return m_269079_(f_268631_); }
  public DamageSource m_269233_() { return m_269079_(f_268546_); }
  public DamageSource m_269047_() { return m_269079_(f_268576_); }
  public DamageSource m_269318_() { return m_269079_(f_268612_); }
  public DamageSource m_269063_() { return m_269079_(f_268641_); }
  public DamageSource m_269064_() { return m_269079_(f_268513_); }
  public DamageSource m_269325_() { return m_269079_(f_268585_); }
  public DamageSource m_268989_() { return m_269079_(f_268671_); }
  public DamageSource m_269341_() { return m_269079_(f_268724_); }
  public DamageSource m_269264_() { return m_269079_(f_268433_); }
  public DamageSource m_269425_() { return m_269079_(f_268515_); }
  public DamageSource m_269251_() { return m_269079_(f_268526_); }
  public DamageSource m_287172_() { return m_269079_(f_286979_); }
  public DamageSource m_269333_(LivingEntity e) { return m_268998_(f_268566_, e); }
  public DamageSource m_269075_(Player p) { return m_268998_(f_268464_, p); }
  public DamageSource m_269418_(AbstractArrow a, Entity owner) { return m_269298_(f_268739_, a, owner); }
  public DamageSource m_269299_(Entity p, LivingEntity owner) { return m_269298_(f_268511_, p, owner); }
  public DamageSource m_269390_(Entity p, Entity owner) { return m_269298_(f_268656_, p, owner); }
  public DamageSource m_269104_(Entity p, Entity owner) { return m_269298_(f_268530_, p, owner); }
  public DamageSource m_269036_(Entity direct, Entity cause) { return m_269298_(cause != null && direct != null ? f_268448_ : f_268565_, direct, cause); }
  public DamageSource m_269453_(Entity direct, Entity cause) { return cause == null ? m_269298_(f_268425_, direct, direct) : m_269298_(f_268752_, direct, cause); }
}
