// Stand-in for Minecraft's ExperienceOrb: experience points lying in the world, drawn to and taken by a nearby player.
package net.minecraft.world.entity;
import net.minecraft.nbt.CompoundTag; import net.minecraft.server.level.ServerLevel; import net.minecraft.world.entity.player.Player; import net.minecraft.world.level.Level; import net.minecraft.world.phys.Vec3;
public class ExperienceOrb extends Entity {
  private int age, health = 5, value, count = 1; private Player followingPlayer;
  public ExperienceOrb(Level l, double x, double y, double z, int v) { this(EntityType.f_20570_, l); m_6034_(x, y, z); m_146922_((float) (f_19796_.m_188500_() * 360)); m_20334_((f_19796_.m_188500_() * 0.2 - 0.1) * 2, f_19796_.m_188500_() * 0.2 * 2, (f_19796_.m_188500_() * 0.2 - 0.1) * 2); value = v; }
  public ExperienceOrb(EntityType<? extends ExperienceOrb> t, Level l) { super(t, l); }
  protected void m_8097_() {}
  /**
   * Each share spawns a new orb here, whereas Minecraft first tries to merge it into an existing
   * orb nearby.
   */
  public static void m_147082_(ServerLevel l, Vec3 p, int amount) { while (amount > 0) { int v = m_20782_(amount); amount -= v; l.m_7967_(new ExperienceOrb(l, p.f_82479_, p.f_82480_, p.f_82481_, v)); } }
  public static int m_20782_(int v) { int[] steps = {2477, 1237, 617, 307, 149, 73, 37, 17, 7, 3}; for (int s : steps) if (v >= s) return s; return 1; }
  public void m_8119_() {
    super.m_8119_();
    if (!m_20068_()) m_20256_(m_20184_().m_82520_(0, -0.03, 0));
    if (f_19797_ % 20 == 1 && (followingPlayer == null || followingPlayer.m_20280_(this) > 64)) followingPlayer = m_9236_().m_45930_(this, 8.0);
    if (followingPlayer != null && (followingPlayer.m_5833_() || followingPlayer.m_21224_())) followingPlayer = null;
    if (followingPlayer != null) { Vec3 d = new Vec3(followingPlayer.m_20185_() - m_20185_(), followingPlayer.m_20186_() + followingPlayer.m_20192_() / 2 - m_20186_(), followingPlayer.m_20189_() - m_20189_()); double len = d.m_82556_();
      if (len < 64) { double f = 1 - Math.sqrt(len) / 8; m_20256_(m_20184_().m_82549_(d.m_82541_().m_82490_(f * f * 0.1))); } }
    m_6478_(MoverType.SELF, m_20184_()); float fr = m_20096_() ? 0.6F * 0.98F : 0.98F; m_20256_(m_20184_().m_82542_(fr, 0.98, fr));
    if (m_20096_()) m_20256_(m_20184_().m_82542_(1, -0.9, 1));
    if (!m_9236_().m_5776_()) for (Player p : m_9236_().m_6443_(Player.class, m_20191_().m_82400_(0.5), p -> !p.m_5833_())) { m_6123_(p); if (m_213877_()) return; }
    if (++age >= 6000) m_146870_();
  }
  /**
   * Unlike Minecraft, no Forge pickup event is posted and no Mending repair takes a share of the
   * value, so the player gets all of it.
   */
  public void m_6123_(Player p) {
    if (m_9236_().m_5776_() || p.f_36101_ != 0) return;
    p.f_36101_ = 2; p.m_7938_(this, 1); p.m_6756_(value); if (--count == 0) m_146870_();
  }
  public boolean m_6469_(net.minecraft.world.damagesource.DamageSource s, float a) { if (m_6673_(s) || m_9236_().m_5776_()) return false; m_5834_(); health = (int) (health - a); if (health <= 0) m_146870_(); return true; }
  public int m_20801_() { return value; }
  public boolean m_6097_() { return false; }
  protected void m_7380_(CompoundTag t) { t.m_128376_("Health", (short) health); t.m_128376_("Age", (short) age); t.m_128376_("Value", (short) value); t.m_128405_("Count", count); }
  protected void m_7378_(CompoundTag t) { health = t.m_128448_("Health"); age = t.m_128448_("Age"); value = t.m_128448_("Value"); count = Math.max(t.m_128451_("Count"), 1); }
}
