// Stand-in for Minecraft's NeutralMob: mobs that get angry at an attacker for a while.
package net.minecraft.world.entity;
import java.util.UUID; import net.minecraft.nbt.CompoundTag; import net.minecraft.world.level.Level;
public interface NeutralMob {
  int m_6784_(); void m_7870_(int t); UUID m_6120_(); void m_6925_(UUID u); void m_6825_();
  LivingEntity m_5448_(); void m_6710_(LivingEntity e); void m_6703_(LivingEntity e);
  default void m_21678_(CompoundTag t) { t.m_128405_("AngerTime", m_6784_()); if (m_6120_() != null) t.m_128362_("AngryAt", m_6120_()); }
  /**
   * The level is ignored. Minecraft also restores the attacker.
   */
  default void m_147285_(Level l, CompoundTag t) { m_7870_(t.m_128451_("AngerTime")); if (t.m_128403_("AngryAt")) m_6925_(t.m_128342_("AngryAt")); }
  default boolean m_21660_() { return m_6784_() > 0; }
}
