// Stand-in for Minecraft's ClientboundSetTitleTextPacket: the big title text.
package net.minecraft.network.protocol.game;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
public class ClientboundSetTitleTextPacket implements Packet<ClientGamePacketListener> {
  private final Component text;
  public ClientboundSetTitleTextPacket(Component text) { this.text = text; }
  public ClientboundSetTitleTextPacket(FriendlyByteBuf b) { text = b.m_130238_(); }
  public void m_5779_(FriendlyByteBuf b) { b.m_130083_(text); }
  public void m_5797_(ClientGamePacketListener l) { l.m_142471_(this); }
  public Component m_178786_() { return text; }
}
