// Stand-in for Minecraft's DustParticleOptions: coloured redstone-dust particle.
package net.minecraft.core.particles;
import org.joml.Vector3f;
public class DustParticleOptions implements ParticleOptions {
  private final Vector3f color; private final float scale;
  /**
   * Scale is stored as given, unlike Minecraft, which clamps it to 0.01–4.
   */
  public DustParticleOptions(Vector3f color, float scale) { this.color = color; this.scale = scale; }
  public ParticleType<DustParticleOptions> m_6012_() { return ParticleTypes.f_123790_; }
  public Vector3f m_252837_() { return color; }
  public float m_175813_() { return scale; }
}
