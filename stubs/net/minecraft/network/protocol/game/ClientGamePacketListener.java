// Stand-in for Minecraft's ClientGamePacketListener: the client's handlers for the packets the mod and the server's boss bars and sounds send.
package net.minecraft.network.protocol.game;
import net.minecraft.network.PacketListener;
public interface ClientGamePacketListener extends PacketListener {
  /**
   * These do nothing by default; Minecraft's methods are abstract.
   */
  default void m_6771_(ClientboundAddEntityPacket p) {}
  default void m_5998_(ClientboundBlockEntityDataPacket p) {}
  default void m_142442_(ClientboundSetSubtitleTextPacket p) {}
  default void m_142471_(ClientboundSetTitleTextPacket p) {}
  default void m_142185_(ClientboundSetTitlesAnimationPacket p) {}
  default void m_5582_(ClientboundSoundPacket p) {}
  default void handleBossUpdate(ClientboundBossEventPacket p) {}
}
