// Stand-in for Minecraft's ClientboundAddEntityPacket: tells the client an entity appeared (id, uuid, type, place, look).
package net.minecraft.network.protocol.game;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.*;
import java.util.UUID;
public class ClientboundAddEntityPacket implements Packet<ClientGamePacketListener> {
  /**
   * Minecraft's packet also carries velocity and head yaw and packs each angle into a byte, while
   * this stub sends both angles as floats and no motion.
   */
  private final int id, data; private final UUID uuid; private final EntityType<?> type; private final double x, y, z; private final float xRot, yRot;
  public ClientboundAddEntityPacket(Entity e) { this(e, 0); }
  public ClientboundAddEntityPacket(Entity e, int data) { id = e.m_19879_(); uuid = e.m_20148_(); type = e.m_6095_(); x = e.m_20185_(); y = e.m_20186_(); z = e.m_20189_(); xRot = e.m_146909_(); yRot = e.m_146908_(); this.data = data; }
  public ClientboundAddEntityPacket(FriendlyByteBuf b) { id = b.m_130242_(); uuid = b.m_130259_(); type = BuiltInRegistries.f_256780_.m_7942_(b.m_130242_()); x = b.readDouble(); y = b.readDouble(); z = b.readDouble(); xRot = b.readFloat(); yRot = b.readFloat(); data = b.m_130242_(); }
  public void m_5779_(FriendlyByteBuf b) { b.m_130130_(id); b.m_130077_(uuid); b.m_130130_(BuiltInRegistries.f_256780_.m_7447_(type)); b.writeDouble(x); b.writeDouble(y); b.writeDouble(z); b.writeFloat(xRot); b.writeFloat(yRot); b.m_130130_(data); }
  public void m_5797_(ClientGamePacketListener l) { l.m_6771_(this); }
  public int m_131496_() { return id; }
  public UUID m_131499_() { return uuid; }
  public EntityType<?> m_131508_() { return type; }
  public double m_131500_() { return x; }
  public double m_131501_() { return y; }
  public double m_131502_() { return z; }
  public int m_131509_() { return data; }
}
