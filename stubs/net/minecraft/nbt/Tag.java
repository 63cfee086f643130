// Stand-in for Minecraft's Tag: an NBT value with its type id, binary write, copy and SNBT text.
package net.minecraft.nbt;
import java.io.*;
public interface Tag {
  byte TAG_END = 0, TAG_BYTE = 1, TAG_SHORT = 2, TAG_INT = 3, TAG_LONG = 4, TAG_FLOAT = 5, TAG_DOUBLE = 6, TAG_BYTE_ARRAY = 7, TAG_STRING = 8,
    TAG_LIST = 9, TAG_COMPOUND = 10, TAG_INT_ARRAY = 11, TAG_LONG_ARRAY = 12, TAG_ANY_NUMERIC = 99;
  void m_6434_(DataOutput out) throws IOException;
  byte m_7060_();
  Tag m_6426_();
  String m_7916_();
  static String quote(String s) {
    StringBuilder b = new StringBuilder("\"");
    for (char c : s.toCharArray()) { if (c == '"' || c == '\\') b.append('\\'); b.append(c); }
    return b.append('"').toString();
  }
}
