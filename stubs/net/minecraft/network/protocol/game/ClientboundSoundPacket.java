// Stand-in for Minecraft's ClientboundSoundPacket: a sound at a position for one player (one the registry lacks travels by its id alone).
package net.minecraft.network.protocol.game;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.sounds.*;
public class ClientboundSoundPacket implements Packet<ClientGamePacketListener> {
  private final Holder<SoundEvent> sound; private final SoundSource source; private final double x, y, z; private final float volume, pitch; private final long seed;
  public ClientboundSoundPacket(Holder<SoundEvent> sound, SoundSource src, double x, double y, double z, float vol, float pitch, long seed) { this.sound = sound; source = src; this.x = x; this.y = y; this.z = z; volume = vol; this.pitch = pitch; this.seed = seed; }
  public ClientboundSoundPacket(FriendlyByteBuf b) { this(sound(b.m_130281_()), b.m_130066_(SoundSource.class), b.readDouble(), b.readDouble(), b.readDouble(), b.readFloat(), b.readFloat(), b.readLong()); }
  private static Holder<SoundEvent> sound(net.minecraft.resources.ResourceLocation id) { SoundEvent e = BuiltInRegistries.f_256894_.m_7745_(id); return e != null ? BuiltInRegistries.f_256894_.m_263177_(e) : Holder.m_205709_(SoundEvent.m_262824_(id)); }
  /**
   * Minecraft sends a registered sound by network id and the position in eighths of a block, while
   * this stub always writes the sound's location and exact doubles.
   */
  public void m_5779_(FriendlyByteBuf b) { b.m_130085_(sound.m_203334_().m_11660_()); b.m_130068_(source); b.writeDouble(x); b.writeDouble(y); b.writeDouble(z); b.writeFloat(volume); b.writeFloat(pitch); b.writeLong(seed); }
  public void m_5797_(ClientGamePacketListener l) { l.m_5582_(this); }
  public Holder<SoundEvent> m_263229_() { return sound; }
  public SoundSource m_132136_() { return source; }
  public double m_132137_() { return x; }
  public double m_132138_() { return y; }
  public double m_132139_() { return z; }
  public float m_132140_() { return volume; }
  public float m_132141_() { return pitch; }
  public long seed() { return seed; }
}
