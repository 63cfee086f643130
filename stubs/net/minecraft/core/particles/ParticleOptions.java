// Stand-in for Minecraft's ParticleOptions: a particle kind with its parameters.
package net.minecraft.core.particles;
public interface ParticleOptions {
  ParticleType<?> m_6012_();
  default String m_5942_() { return String.valueOf(net.minecraft.core.registries.BuiltInRegistries.f_257034_.m_7981_(m_6012_())); }
}
