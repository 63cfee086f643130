// Stand-in for Minecraft's ListTag: a list of NBT values of one type.
package net.minecraft.nbt;
import java.io.*;
import java.util.*;
public class ListTag extends CollectionTag<Tag> {
  private final List<Tag> list; private byte type;
  public ListTag() { this(new ArrayList<>(), (byte)0); }
  ListTag(List<Tag> l, byte type) { list = l; this.type = type; }
  private void check(Tag t) { if (t.m_7060_() == 0) throw new UnsupportedOperationException("Can't add an end tag to a list"); if (type == 0) type = t.m_7060_(); else if (type != t.m_7060_()) throw new UnsupportedOperationException("Trying to add tag of type " + t.m_7060_() + " to list of " + type); }
  public Tag get(int i) { return list.get(i); }
  public Tag set(int i, Tag t) { check(t); return list.set(i, t); }
  public void add(int i, Tag t) { check(t); list.add(i, t); }
  public Tag remove(int i) { Tag t = list.remove(i); if (list.isEmpty()) type = 0; return t; }
  public int size() { return list.size(); }
  public void clear() { list.clear(); type = 0; }
  public byte m_7264_() { return type; }
  public boolean m_7615_(int i, Tag t) { try { set(i, t); return true; } catch (UnsupportedOperationException e) { return false; } }
  public boolean m_7614_(int i, Tag t) { try { add(i, t); return true; } catch (UnsupportedOperationException e) { return false; } }
  public CompoundTag m_128728_(int i) { return i >= 0 && i < size() && get(i) instanceof CompoundTag c ? c : new CompoundTag(); }
  public ListTag m_128744_(int i) { return i >= 0 && i < size() && get(i) instanceof ListTag l ? l : new ListTag(); }
  public String m_128778_(int i) { return i >= 0 && i < size() ? (get(i) instanceof StringTag s ? s.m_7916_() : get(i).toString()) : ""; }
  public int m_128763_(int i) { return i >= 0 && i < size() && get(i) instanceof IntTag n ? n.m_7046_() : 0; }
  public int[] m_128767_(int i) { return i >= 0 && i < size() && get(i) instanceof IntArrayTag a ? a.m_128648_() : new int[0]; }
  public long[] m_177991_(int i) { return i >= 0 && i < size() && get(i) instanceof LongArrayTag a ? a.m_128851_() : new long[0]; }
  public double m_128772_(int i) { return i >= 0 && i < size() && get(i) instanceof DoubleTag n ? n.m_7061_() : 0; }
  public float m_128775_(int i) { return i >= 0 && i < size() && get(i) instanceof FloatTag n ? n.m_7057_() : 0; }
  public short m_128757_(int i) { return i >= 0 && i < size() && get(i) instanceof ShortTag n ? n.m_7053_() : 0; }
  public void m_6434_(DataOutput o) throws IOException { o.writeByte(list.isEmpty() ? 0 : type); o.writeInt(list.size()); for (Tag t : list) t.m_6434_(o); }
  public byte m_7060_() { return 9; }
  public ListTag m_6426_() { List<Tag> c = new ArrayList<>(); for (Tag t : list) c.add(t.m_6426_()); return new ListTag(c, type); }
  public String m_7916_() { StringJoiner j = new StringJoiner(",", "[", "]"); for (Tag t : list) j.add(t.toString()); return j.toString(); }
  public String toString() { return m_7916_(); }
  public boolean equals(Object o) { return o instanceof ListTag l && l.list.equals(list); }
  public int hashCode() { return list.hashCode(); }
}
