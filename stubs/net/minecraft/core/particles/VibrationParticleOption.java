// Stand-in for Minecraft's VibrationParticleOption: a vibration travelling to a position source.
package net.minecraft.core.particles;
import net.minecraft.world.level.gameevent.PositionSource;
public class VibrationParticleOption implements ParticleOptions {
  private final PositionSource dest; private final int ticks;
  public VibrationParticleOption(PositionSource dest, int ticks) { this.dest = dest; this.ticks = ticks; }
  public ParticleType<VibrationParticleOption> m_6012_() { return ParticleTypes.f_175820_; }
  public PositionSource m_235978_() { return dest; }
  public int m_235979_() { return ticks; }
}
