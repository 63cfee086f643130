// Stand-in for Minecraft's ClientboundSetSubtitleTextPacket: the subtitle text.
package net.minecraft.network.protocol.game;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
public class ClientboundSetSubtitleTextPacket implements Packet<ClientGamePacketListener> {
  private final Component text;
  public ClientboundSetSubtitleTextPacket(Component text) { this.text = text; }
  public ClientboundSetSubtitleTextPacket(FriendlyByteBuf b) { text = b.m_130238_(); }
  public void m_5779_(FriendlyByteBuf b) { b.m_130083_(text); }
  public void m_5797_(ClientGamePacketListener l) { l.m_142442_(this); }
  public Component m_178805_() { return text; }
}
