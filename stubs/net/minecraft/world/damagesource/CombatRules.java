// Stand-in for Minecraft's CombatRules: damage left after armour and protection.
package net.minecraft.world.damagesource;
public class CombatRules {
  public static float m_19272_(float dmg, float armor, float tough) { float f = 2 + tough / 4, g = Math.max(armor * 0.2F, Math.min(20, armor - dmg / f)); return dmg * (1 - g / 25); }
  public static float m_19269_(float dmg, float prot) { return dmg * (1 - Math.max(0, Math.min(20, prot)) / 25); }
}
