// Stand-in for Minecraft's DamageSource: a damage type with the entities and place behind a hit.
package net.minecraft.world.damagesource;
import net.minecraft.core.Holder; import net.minecraft.network.chat.Component; import net.minecraft.resources.ResourceKey; import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity; import net.minecraft.world.entity.LivingEntity; import net.minecraft.world.entity.player.Player; import net.minecraft.world.item.ItemStack; import net.minecraft.world.phys.Vec3;
public class DamageSource {
  private final Holder<DamageType> type; private final Entity causing, direct; private final Vec3 pos;
  public DamageSource(Holder<DamageType> t, Entity direct, Entity causing, Vec3 pos) { type = t; this.direct = direct; this.causing = causing; this.pos = pos; }
  public DamageSource(Holder<DamageType> t, Entity direct, Entity causing) { this(t, direct, causing, null); }
  public DamageSource(Holder<DamageType> t, Vec3 pos) { this(t, null, null, pos); }
  public DamageSource(Holder<DamageType> t, Entity e) { this(t, e, e); }
  public DamageSource(Holder<DamageType> t) { this(t, null, null, null); }
  public Entity m_7640_() { return direct; }
  public Entity m_7639_() { return causing; }
  public Vec3 m_7270_() { return pos != null ? pos : direct != null ? direct.m_20182_() : null; }
  public String m_19385_() { return type.m_203334_().msgId(); }
  public float m_19377_() { return type.m_203334_().exhaustion(); }
  /**
   * Always applies the living-non-player rule; Minecraft reads the damage type's scaling setting,
   * which may instead be never or always.
   */
  public boolean m_7986_() { return causing instanceof LivingEntity && !(causing instanceof Player); }
  public boolean m_269065_() { return causing instanceof Player p && p.m_150110_().f_35937_; }
  public boolean m_269533_(TagKey<DamageType> t) { return type.m_203656_(t); }
  public boolean m_276093_(ResourceKey<DamageType> k) { return type.m_203565_(k); }
  public Component m_6157_(LivingEntity victim) {
    String id = "death.attack." + m_19385_();
    if (causing == null && direct == null) { LivingEntity k = victim.m_21232_(); return k != null ? Component.m_237110_(id + ".player", victim.m_5446_(), k.m_5446_()) : Component.m_237110_(id, victim.m_5446_()); }
    Component who = causing == null ? direct.m_5446_() : causing.m_5446_(); ItemStack held = causing instanceof LivingEntity l ? l.m_21205_() : ItemStack.f_41583_;
    return !held.m_41619_() && held.m_41788_() ? Component.m_237110_(id + ".item", victim.m_5446_(), who, held.m_41611_()) : Component.m_237110_(id, victim.m_5446_(), who);
  }
  public String toString() { return "DamageSource (" + m_19385_() + ")"; }
}
