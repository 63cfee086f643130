// Stand-in for Minecraft's PathfinderMob: a mob that walks toward good spots and follows its leash.
package net.minecraft.world.entity;
import net.minecraft.core.BlockPos; import net.minecraft.world.level.Level; import net.minecraft.world.level.LevelReader;
public abstract class PathfinderMob extends Mob {
  protected PathfinderMob(EntityType<? extends PathfinderMob> t, Level l) { super(t, l); }
  public float m_21692_(BlockPos p) { return m_5610_(p, m_9236_()); }
  public float m_5610_(BlockPos p, LevelReader l) { return 0.0F; }
  public void m_8107_() { super.m_8107_(); tickLeash(); }
  /**
   * Unlike Minecraft: no sitting-pet case; within 6 blocks navigation stops rather than walking
   * toward the holder.
   */
  private void tickLeash() {
    Entity h = m_21524_(); if (h == null || h.m_9236_() != m_9236_()) return;
    m_21446_(h.m_20183_(), 5); float d = m_20270_(h);
    if (d > 10.0F) m_21455_(true, true);
    else if (d > 6.0F) { double dx = (h.m_20185_() - m_20185_()) / d, dy = (h.m_20186_() - m_20186_()) / d, dz = (h.m_20189_() - m_20189_()) / d; m_20256_(m_20184_().m_82520_(Math.copySign(dx * dx * 0.4, dx), Math.copySign(dy * dy * 0.4, dy), Math.copySign(dz * dz * 0.4, dz))); }
    else m_21573_().m_26573_();
  }
}
