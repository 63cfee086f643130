// Stand-in for Minecraft's ClientboundBossEventPacket: a boss bar's whole state for one player, or its removal (no state).
package net.minecraft.network.protocol.game;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.BossEvent;
public class ClientboundBossEventPacket implements Packet<ClientGamePacketListener> {
  public record Bar(Component name, float progress, BossEvent.BossBarColor color, BossEvent.BossBarOverlay overlay) {}
  /**
   * Minecraft sends one operation per packet, with darken, music and fog flags, while this stub
   * sends name, progress, colour and overlay whole.
   */
  private final UUID id; @Nullable private final Bar bar;
  public ClientboundBossEventPacket(UUID id, @Nullable BossEvent e) { this.id = id; bar = e == null ? null : new Bar(e.m_18861_(), e.m_142717_(), e.m_18862_(), e.m_18863_()); }
  public ClientboundBossEventPacket(FriendlyByteBuf b) { id = b.m_130259_(); bar = b.readBoolean() ? new Bar(b.m_130238_(), b.readFloat(), b.m_130066_(BossEvent.BossBarColor.class), b.m_130066_(BossEvent.BossBarOverlay.class)) : null; }
  public void m_5779_(FriendlyByteBuf b) { b.m_130077_(id); b.writeBoolean(bar != null); if (bar != null) { b.m_130083_(bar.name); b.writeFloat(bar.progress); b.m_130068_(bar.color); b.m_130068_(bar.overlay); } }
  public void m_5797_(ClientGamePacketListener l) { l.handleBossUpdate(this); }
  public UUID id() { return id; }
  @Nullable public Bar bar() { return bar; }
}
