// Stand-in for Minecraft's CombatTracker: remembers the recent hits on a mob to name its death.
package net.minecraft.world.damagesource;
import java.util.*; import net.minecraft.network.chat.Component; import net.minecraft.world.entity.LivingEntity;
public class CombatTracker {
  private final LivingEntity mob; private final List<DamageSource> hits = new ArrayList<>(); private int lastDamageTime;
  public CombatTracker(LivingEntity m) { mob = m; }
  public void m_289194_(DamageSource s, float dmg) { if (mob.f_19797_ - lastDamageTime > 100) hits.clear(); hits.add(s); lastDamageTime = mob.f_19797_; }
  public Component m_19293_() { return hits.isEmpty() ? Component.m_237110_("death.attack.generic", mob.m_5446_()) : hits.get(hits.size() - 1).m_6157_(mob); }
}
