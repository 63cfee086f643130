// Stand-in for Minecraft's Packet: a message that writes itself to a buffer and is handled by a listener.
package net.minecraft.network.protocol;
import net.minecraft.network.*;
public interface Packet<T extends PacketListener> {
  void m_5779_(FriendlyByteBuf buf);
  void m_5797_(T listener);
}
