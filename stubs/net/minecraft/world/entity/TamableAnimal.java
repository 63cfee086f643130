// Stand-in for Minecraft's TamableAnimal: an animal with an owner that can sit on command.
package net.minecraft.world.entity;
import java.util.*; import net.minecraft.nbt.CompoundTag; import net.minecraft.network.syncher.*; import net.minecraft.world.entity.animal.Animal; import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
public abstract class TamableAnimal extends Animal implements OwnableEntity {
  protected static final EntityDataAccessor<Byte> f_21798_ = SynchedEntityData.m_135353_(TamableAnimal.class, EntityDataSerializers.f_135027_);
  protected static final EntityDataAccessor<Optional<UUID>> f_21799_ = SynchedEntityData.m_135353_(TamableAnimal.class, EntityDataSerializers.f_135041_);
  private boolean orderedToSit;
  protected TamableAnimal(EntityType<? extends TamableAnimal> t, Level l) { super(t, l); }
  protected void m_8097_() { super.m_8097_(); f_19804_.m_135372_(f_21798_, (byte) 0); f_19804_.m_135372_(f_21799_, Optional.empty()); }
  public void m_7380_(CompoundTag t) { super.m_7380_(t); if (m_21805_() != null) t.m_128362_("Owner", m_21805_()); t.m_128379_("Sitting", orderedToSit); }
  public void m_7378_(CompoundTag t) {
    super.m_7378_(t);
    // Unlike Minecraft, an Owner saved as a player name string is not converted to a UUID, so the
    // animal stays untamed.
    if (t.m_128403_("Owner")) { m_21816_(t.m_128342_("Owner")); m_7105_(true); }
    orderedToSit = t.m_128471_("Sitting"); m_21837_(orderedToSit);
  }
  public boolean m_21824_() { return (f_19804_.m_135370_(f_21798_) & 4) != 0; }
  public void m_7105_(boolean v) { flag(4, v); m_5849_(); }
  protected void m_5849_() {}
  public boolean m_21825_() { return (f_19804_.m_135370_(f_21798_) & 1) != 0; }
  public void m_21837_(boolean v) { flag(1, v); }
  private void flag(int f, boolean v) { byte b = f_19804_.m_135370_(f_21798_); f_19804_.m_135381_(f_21798_, (byte) (v ? b | f : b & ~f)); }
  public UUID m_21805_() { return f_19804_.m_135370_(f_21799_).orElse(null); }
  public void m_21816_(UUID u) { f_19804_.m_135381_(f_21799_, Optional.ofNullable(u)); }
  /**
   * Unlike Minecraft, taming here fires no tame-animal advancement trigger for a server player.
   */
  public void m_21828_(Player p) { m_7105_(true); m_21816_(p.m_20148_()); }
  public LivingEntity m_269323_() { UUID u = m_21805_(); return u == null ? null : m_9236_().m_46003_(u); }
  public boolean m_21830_(LivingEntity e) { return e == m_269323_(); }
  public boolean m_21827_() { return orderedToSit; }
  public void m_21839_(boolean v) { orderedToSit = v; }
  public boolean m_6779_(LivingEntity t) { return !m_21830_(t) && super.m_6779_(t); }
  public boolean m_7307_(Entity e) { if (m_21824_()) { LivingEntity o = m_269323_(); if (e == o) return true; if (o != null) return o.m_7307_(e); } return super.m_7307_(e); }
}
