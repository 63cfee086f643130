// Stand-in for Minecraft's Connection: a player's network link; here packets are encoded to bytes, decoded and handed to the client-side listener in the same process.
package net.minecraft.network;
import io.netty.buffer.Unpooled;
import net.minecraft.network.protocol.Packet;
public class Connection {
  private PacketListener listener;
  public void m_129505_(PacketListener l) { listener = l; }
  public PacketListener m_129538_() { return listener; }
  @SuppressWarnings({"unchecked", "rawtypes"})
  public void m_129512_(Packet<?> p) {
    if (listener == null) return;
    FriendlyByteBuf b = new FriendlyByteBuf(Unpooled.buffer()); p.m_5779_(b);
    Packet<?> q = p;
    try { q = p.getClass().getConstructor(FriendlyByteBuf.class).newInstance(b); } catch (ReflectiveOperationException ignored) {}
    ((Packet)q).m_5797_(listener);
  }
}
