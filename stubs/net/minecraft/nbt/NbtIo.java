// Stand-in for Minecraft's NbtIo: the NBT binary format, plain or gzipped, to streams and files.
package net.minecraft.nbt;
import java.io.*;
import java.util.*;
import java.util.zip.*;
public class NbtIo {
  public static CompoundTag m_128939_(InputStream in) throws IOException { try (DataInputStream d = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)))) { return m_128928_(d); } }
  public static CompoundTag m_128937_(File f) throws IOException { try (InputStream in = new FileInputStream(f)) { return m_128939_(in); } }
  public static void m_128947_(CompoundTag t, OutputStream out) throws IOException { try (DataOutputStream d = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)))) { m_128941_(t, d); } }
  public static void m_128944_(CompoundTag t, File f) throws IOException { try (OutputStream out = new FileOutputStream(f)) { m_128947_(t, out); } }
  public static void m_128955_(CompoundTag t, File f) throws IOException { try (DataOutputStream d = new DataOutputStream(new FileOutputStream(f))) { m_128941_(t, d); } }
  public static CompoundTag m_128953_(File f) throws IOException { if (!f.exists()) return null; try (DataInputStream d = new DataInputStream(new FileInputStream(f))) { return m_128928_(d); } }
  public static void m_128941_(CompoundTag t, DataOutput out) throws IOException { m_128950_(t, out); }
  public static void m_128950_(Tag t, DataOutput out) throws IOException { out.writeByte(t.m_7060_()); if (t.m_7060_() != 0) { out.writeUTF(""); t.m_6434_(out); } }
  public static CompoundTag m_128928_(DataInput in) throws IOException { Tag t = m_128930_(in); if (t instanceof CompoundTag c) return c; throw new IOException("Root tag must be a named compound tag"); }
  public static Tag m_128930_(DataInput in) throws IOException { byte type = in.readByte(); if (type == 0) return EndTag.f_128534_; in.readUTF(); return read(type, in, 0); }
  static Tag read(byte type, DataInput in, int depth) throws IOException {
    if (depth > 512) throw new IOException("Tried to read NBT tag with too high complexity, depth > 512");
    switch (type) {
      case 0: return EndTag.f_128534_;
      case 1: return ByteTag.m_128266_(in.readByte());
      case 2: return ShortTag.m_129258_(in.readShort());
      case 3: return IntTag.m_128679_(in.readInt());
      case 4: return LongTag.m_128882_(in.readLong());
      case 5: return FloatTag.m_128566_(in.readFloat());
      case 6: return DoubleTag.m_128500_(in.readDouble());
      case 7: { byte[] a = new byte[in.readInt()]; in.readFully(a); return new ByteArrayTag(a); }
      case 8: return StringTag.m_129297_(in.readUTF());
      // An element type of 0 with a nonzero count fails here only when ListTag.add throws
      // UnsupportedOperationException, while the game rejects such a header at once with a
      // "Missing type on ListTag" error.
      case 9: { byte et = in.readByte(); int n = in.readInt(); ListTag l = new ListTag(); for (int i = 0; i < n; i++) l.add(read(et, in, depth + 1)); return l; }
      case 10: { CompoundTag c = new CompoundTag(); byte t; while ((t = in.readByte()) != 0) { String k = in.readUTF(); c.m_128365_(k, read(t, in, depth + 1)); } return c; }
      case 11: { int[] a = new int[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readInt(); return new IntArrayTag(a); }
      case 12: { long[] a = new long[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readLong(); return new LongArrayTag(a); }
      default: throw new IOException("Invalid tag id: " + type);
    }
  }
}
