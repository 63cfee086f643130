// Stand-in for Minecraft's InstantenousMobEffect: an effect applied at once (healing, harming).
package net.minecraft.world.effect;
public class InstantenousMobEffect extends MobEffect {
  public InstantenousMobEffect(MobEffectCategory c, int color) { super(c, color); }
  public boolean m_8093_() { return true; }
  public boolean m_6584_(int dur, int amp) { return dur >= 1; }
}
