// Stand-in for Minecraft's FriendlyByteBuf: a netty ByteBuf (big-endian, via a double byte-order swap) with the game's var-int, string, NBT, item and id codecs.
package net.minecraft.network;
import io.netty.buffer.*;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.*;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import java.io.*;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
public class FriendlyByteBuf extends SwappedByteBuf {
  public FriendlyByteBuf(ByteBuf source) { super(source.order(ByteOrder.LITTLE_ENDIAN)); }
  public FriendlyByteBuf m_130130_(int v) { while ((v & -128) != 0) { writeByte(v & 127 | 128); v >>>= 7; } writeByte(v); return this; }
  public int m_130242_() { int v = 0, n = 0; byte b; do { b = readByte(); v |= (b & 127) << n++ * 7; if (n > 5) throw new RuntimeException("VarInt too big"); } while ((b & 128) != 0); return v; }
  public FriendlyByteBuf m_130103_(long v) { while ((v & -128L) != 0L) { writeByte((int)(v & 127L) | 128); v >>>= 7; } writeByte((int)v); return this; }
  public long m_130258_() { long v = 0; int n = 0; byte b; do { b = readByte(); v |= (long)(b & 127) << n++ * 7; if (n > 10) throw new RuntimeException("VarLong too big"); } while ((b & 128) != 0); return v; }
  public FriendlyByteBuf m_130070_(String s) { return m_130072_(s, 32767); }
  public FriendlyByteBuf m_130072_(String s, int max) {
    // Only the char count is checked, with an IllegalStateException; the game throws
    // EncoderException and also limits the UTF-8 byte length to three times max.
    if (s.length() > max) throw new IllegalStateException("String too big (was " + s.length() + " characters, max " + max + ")");
    byte[] b = s.getBytes(StandardCharsets.UTF_8); m_130130_(b.length); writeBytes(b); return this;
  }
  public String m_130277_() { return m_130136_(32767); }
  public String m_130136_(int max) {
    int n = m_130242_(); if (n > max * 3) throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + n + " > " + max * 3 + ")");
    String s = toString(readerIndex(), n, StandardCharsets.UTF_8); readerIndex(readerIndex() + n);
    if (s.length() > max) throw new IllegalStateException("The received string length is longer than maximum allowed (" + s.length() + " > " + max + ")");
    return s;
  }
  public FriendlyByteBuf m_130085_(ResourceLocation l) { return m_130070_(l.toString()); }
  public ResourceLocation m_130281_() { return new ResourceLocation(m_130136_(32767)); }
  public FriendlyByteBuf m_130064_(BlockPos p) { writeLong(p.m_121878_()); return this; }
  public BlockPos m_130135_() { return BlockPos.m_122022_(readLong()); }
  public FriendlyByteBuf m_130077_(UUID u) { writeLong(u.getMostSignificantBits()); writeLong(u.getLeastSignificantBits()); return this; }
  public UUID m_130259_() { return new UUID(readLong(), readLong()); }
  public FriendlyByteBuf m_130068_(Enum<?> e) { return m_130130_(e.ordinal()); }
  public <T extends Enum<T>> T m_130066_(Class<T> c) { return c.getEnumConstants()[m_130242_()]; }
  public FriendlyByteBuf m_130083_(Component c) { return m_130072_(Component.Serializer.m_130703_(c), 262144); }
  public Component m_130238_() { return Component.Serializer.m_130701_(m_130136_(262144)); }
  public FriendlyByteBuf m_130079_(CompoundTag t) {
    if (t == null) { writeByte(0); return this; }
    try { NbtIo.m_128941_(t, new ByteBufOutputStream(this)); } catch (IOException e) { throw new IllegalStateException(e); }
    return this;
  }
  public CompoundTag m_130260_() {
    int at = readerIndex(); if (readByte() == 0) return null; readerIndex(at);
    // No size limit applies here, while the game reads network NBT with a 2 MiB accounting cap.
    try { return NbtIo.m_128928_(new ByteBufInputStream(this)); } catch (IOException e) { throw new IllegalStateException(e); }
  }
  public FriendlyByteBuf m_130055_(ItemStack s) {
    if (s.m_41619_()) { writeBoolean(false); return this; }
    // The item's tag is always written here; the game sends it only for damageable items or items
    // that opt to share their NBT.
    writeBoolean(true); m_130130_(BuiltInRegistries.f_257033_.m_7447_(s.m_41720_())); writeByte(s.m_41613_()); m_130079_(s.m_41783_()); return this;
  }
  public ItemStack m_130267_() {
    if (!readBoolean()) return ItemStack.f_41583_;
    ItemStack s = new ItemStack(BuiltInRegistries.f_257033_.m_7942_(m_130242_()), readByte()); s.m_41751_(m_130260_()); return s;
  }
  public <T> java.util.List<T> m_236845_(Reader<T> r) { int n = m_130242_(); java.util.List<T> l = new java.util.ArrayList<>(n); for (int i = 0; i < n; i++) l.add(r.apply(this)); return l; }
  public <T> void m_236828_(java.util.Collection<T> c, Writer<T> w) { m_130130_(c.size()); for (T t : c) w.accept(this, t); }
  @FunctionalInterface public interface Reader<T> extends java.util.function.Function<FriendlyByteBuf, T> {}
  @FunctionalInterface public interface Writer<T> extends java.util.function.BiConsumer<FriendlyByteBuf, T> {}
  /**
   * The length prefix is not checked against the readable bytes here, unlike the game, which
   * rejects a length larger than what remains.
   */
  public byte[] m_130052_() { byte[] b = new byte[m_130242_()]; readBytes(b); return b; }
  public FriendlyByteBuf m_130087_(byte[] b) { m_130130_(b.length); writeBytes(b); return this; }
}
