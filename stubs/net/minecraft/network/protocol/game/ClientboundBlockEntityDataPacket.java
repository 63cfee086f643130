// Stand-in for Minecraft's ClientboundBlockEntityDataPacket: a block entity's update tag for the client.
package net.minecraft.network.protocol.game;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;
public class ClientboundBlockEntityDataPacket implements Packet<ClientGamePacketListener> {
  /**
   * Minecraft's packet also carries the block entity's type, while this stub writes only the
   * position and the tag.
   */
  private final BlockPos pos; private final CompoundTag tag;
  private ClientboundBlockEntityDataPacket(BlockPos pos, CompoundTag tag) { this.pos = pos; this.tag = tag; }
  public ClientboundBlockEntityDataPacket(FriendlyByteBuf b) { this(b.m_130135_(), b.m_130260_()); }
  public static ClientboundBlockEntityDataPacket m_195640_(BlockEntity be) { CompoundTag t = be.m_5995_(); return new ClientboundBlockEntityDataPacket(be.m_58899_(), t.m_128456_() ? null : t); }
  public void m_5779_(FriendlyByteBuf b) { b.m_130064_(pos); b.m_130079_(tag); }
  public void m_5797_(ClientGamePacketListener l) { l.m_5998_(this); }
  public BlockPos m_131708_() { return pos; }
  public CompoundTag m_131711_() { return tag; }
}
