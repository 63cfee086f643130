// Stand-in for Minecraft's ClientboundSetTitlesAnimationPacket: title fade in / stay / fade out ticks.
package net.minecraft.network.protocol.game;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
public class ClientboundSetTitlesAnimationPacket implements Packet<ClientGamePacketListener> {
  private final int in, stay, out;
  public ClientboundSetTitlesAnimationPacket(int in, int stay, int out) { this.in = in; this.stay = stay; this.out = out; }
  public ClientboundSetTitlesAnimationPacket(FriendlyByteBuf b) { this(b.readInt(), b.readInt(), b.readInt()); }
  public void m_5779_(FriendlyByteBuf b) { b.writeInt(in); b.writeInt(stay); b.writeInt(out); }
  public void m_5797_(ClientGamePacketListener l) { l.m_142185_(this); }
  public int m_179415_() { return in; }
  public int m_179416_() { return stay; }
  public int m_179417_() { return out; }
}
