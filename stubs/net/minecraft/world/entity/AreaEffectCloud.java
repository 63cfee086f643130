// Stand-in for Minecraft's AreaEffectCloud: a lingering cloud that gives its effects to living entities inside its radius.
package net.minecraft.world.entity;
import java.util.*; import net.minecraft.core.particles.ParticleOptions; import net.minecraft.core.particles.ParticleTypes; import net.minecraft.nbt.*; import net.minecraft.network.syncher.*;
import net.minecraft.server.level.ServerLevel; import net.minecraft.util.Mth; import net.minecraft.world.effect.MobEffectInstance; import net.minecraft.world.level.Level;
/**
 * Holds a list of effects and, on every fifth tick after its wait time, applies them to living
 * entities within its radius, growing or shrinking as set.
 */
public class AreaEffectCloud extends Entity {
  private static final EntityDataAccessor<Float> DATA_RADIUS = SynchedEntityData.m_135353_(AreaEffectCloud.class, EntityDataSerializers.f_135029_);
  private static final EntityDataAccessor<Integer> DATA_COLOR = SynchedEntityData.m_135353_(AreaEffectCloud.class, EntityDataSerializers.f_135028_);
  private static final EntityDataAccessor<Boolean> DATA_WAITING = SynchedEntityData.m_135353_(AreaEffectCloud.class, EntityDataSerializers.f_135035_);
  private final List<MobEffectInstance> effects = new ArrayList<>(); private final Map<Entity, Integer> victims = new HashMap<>();
  private int duration = 600, waitTime = 20, reapplicationDelay = 20, durationOnUse; private float radiusOnUse, radiusPerTick; private boolean fixedColor;
  private ParticleOptions particle = ParticleTypes.f_123811_; private LivingEntity owner; private UUID ownerUUID;
  public AreaEffectCloud(EntityType<? extends AreaEffectCloud> t, Level l) { super(t, l); f_19794_ = true; }
  public AreaEffectCloud(Level l, double x, double y, double z) { this(EntityType.f_20476_, l); m_6034_(x, y, z); }
  protected void m_8097_() { f_19804_.m_135372_(DATA_COLOR, 0); f_19804_.m_135372_(DATA_RADIUS, 3.0F); f_19804_.m_135372_(DATA_WAITING, false); }
  public void m_19712_(float r) { if (!m_9236_().m_5776_()) f_19804_.m_135381_(DATA_RADIUS, Mth.m_14036_(r, 0.0F, 32.0F)); }
  public void m_6210_() { double x = m_20185_(), y = m_20186_(), z = m_20189_(); super.m_6210_(); m_6034_(x, y, z); }
  public float m_19743_() { return f_19804_.m_135370_(DATA_RADIUS); }
  /**
   * Sets the colour to the newest effect's colour, whereas Minecraft blends the colours of all
   * effects and the potion.
   */
  public void m_19716_(MobEffectInstance i) { effects.add(i); if (!fixedColor) f_19804_.m_135381_(DATA_COLOR, i.m_19544_().m_19484_()); }
  public int m_19744_() { return f_19804_.m_135370_(DATA_COLOR); }
  public void m_19714_(int c) { fixedColor = true; f_19804_.m_135381_(DATA_COLOR, c); }
  public void m_19724_(ParticleOptions p) { particle = p; }
  protected void m_19730_(boolean w) { f_19804_.m_135381_(DATA_WAITING, w); }
  public boolean m_19747_() { return f_19804_.m_135370_(DATA_WAITING); }
  public void m_19734_(int d) { duration = d; }
  public void m_19740_(int w) { waitTime = w; }
  public void m_19732_(float r) { radiusOnUse = r; }
  public void m_19738_(float r) { radiusPerTick = r; }
  public void m_19718_(LivingEntity o) { owner = o; ownerUUID = o == null ? null : o.m_20148_(); }
  public LivingEntity m_19749_() { if (owner == null && ownerUUID != null && m_9236_() instanceof ServerLevel sl && sl.m_8791_(ownerUUID) instanceof LivingEntity l) owner = l; return owner; }
  public EntityDimensions m_6972_(Pose p) { return EntityDimensions.m_20398_(m_19743_() * 2.0F, 0.5F); }
  public void m_7350_(EntityDataAccessor<?> k) { if (DATA_RADIUS.equals(k)) m_6210_(); super.m_7350_(k); }
  /**
   * Runs on the server only, with no potion and no particles, whereas Minecraft also spawns the
   * cloud's particles on the client and applies its potion's effects.
   */
  public void m_8119_() {
    super.m_8119_(); if (m_9236_().m_5776_()) return;
    if (f_19797_ >= waitTime + duration) { m_146870_(); return; }
    boolean w = f_19797_ < waitTime; if (m_19747_() != w) m_19730_(w); if (w) return;
    float r = m_19743_();
    if (radiusPerTick != 0) { r += radiusPerTick; if (r < 0.5F) { m_146870_(); return; } m_19712_(r); }
    if (f_19797_ % 5 != 0) return;
    victims.entrySet().removeIf(e -> f_19797_ >= e.getValue());
    if (effects.isEmpty()) { victims.clear(); return; }
    for (LivingEntity e : m_9236_().m_45976_(LivingEntity.class, m_20191_())) {
      if (victims.containsKey(e) || !e.m_5801_()) continue;
      double dx = e.m_20185_() - m_20185_(), dz = e.m_20189_() - m_20189_(); if (dx * dx + dz * dz > r * r) continue;
      victims.put(e, f_19797_ + reapplicationDelay);
      for (MobEffectInstance i : effects) { if (i.m_19544_().m_8093_()) i.m_19544_().m_19461_(this, m_19749_(), e, i.m_19564_(), 0.5); else e.m_147207_(new MobEffectInstance(i), this); }
      if (radiusOnUse != 0) { r += radiusOnUse; if (r < 0.5F) { m_146870_(); return; } m_19712_(r); }
      if (durationOnUse != 0) { duration += durationOnUse; if (duration <= 0) { m_146870_(); return; } }
    }
  }
  protected void m_7378_(CompoundTag t) {
    f_19797_ = t.m_128451_("Age"); duration = t.m_128451_("Duration"); waitTime = t.m_128451_("WaitTime"); reapplicationDelay = t.m_128451_("ReapplicationDelay"); durationOnUse = t.m_128451_("DurationOnUse");
    radiusOnUse = t.m_128457_("RadiusOnUse"); radiusPerTick = t.m_128457_("RadiusPerTick"); m_19712_(t.m_128457_("Radius")); if (t.m_128403_("Owner")) ownerUUID = t.m_128342_("Owner");
    if (t.m_128425_("Color", 99)) m_19714_(t.m_128451_("Color"));
    if (t.m_128425_("Effects", 9)) { ListTag l = t.m_128437_("Effects", 10); effects.clear(); for (int i = 0; i < l.size(); i++) { MobEffectInstance e = MobEffectInstance.m_19560_(l.m_128728_(i)); if (e != null) m_19716_(e); } }
  }
  /**
   * Neither Particle nor Potion is saved or loaded here, unlike Minecraft.
   */
  protected void m_7380_(CompoundTag t) {
    t.m_128405_("Age", f_19797_); t.m_128405_("Duration", duration); t.m_128405_("WaitTime", waitTime); t.m_128405_("ReapplicationDelay", reapplicationDelay); t.m_128405_("DurationOnUse", durationOnUse);
    t.m_128350_("RadiusOnUse", radiusOnUse); t.m_128350_("RadiusPerTick", radiusPerTick); t.m_128350_("Radius", m_19743_()); if (ownerUUID != null) t.m_128362_("Owner", ownerUUID);
    if (fixedColor) t.m_128405_("Color", m_19744_());
    if (!effects.isEmpty()) { ListTag l = new ListTag(); for (MobEffectInstance i : effects) l.add(i.m_19555_(new CompoundTag())); t.m_128365_("Effects", l); }
  }
}
