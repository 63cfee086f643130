// Stand-in for Minecraft's TagParser: reads SNBT text ({a:1b,b:"x",c:[I;1,2]}) into tags.
package net.minecraft.nbt;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.*;
import net.minecraft.network.chat.Component;
import java.util.*;
public class TagParser {
  private static final SimpleCommandExceptionType TRAILING = new SimpleCommandExceptionType(Component.m_237115_("argument.nbt.trailing"));
  private static final SimpleCommandExceptionType EXPECTED_VALUE = new SimpleCommandExceptionType(Component.m_237115_("argument.nbt.expected.value"));
  private static final SimpleCommandExceptionType EXPECTED_KEY = new SimpleCommandExceptionType(Component.m_237115_("argument.nbt.expected.key"));
  private final StringReader r;
  public TagParser(StringReader r) { this.r = r; }
  public static CompoundTag m_129359_(String s) throws CommandSyntaxException {
    TagParser p = new TagParser(new StringReader(s)); CompoundTag t = p.m_129373_(); p.r.skipWhitespace();
    if (p.r.canRead()) throw TRAILING.createWithContext(p.r);
    return t;
  }
  public CompoundTag m_129373_() throws CommandSyntaxException {
    r.skipWhitespace(); r.expect('{'); CompoundTag c = new CompoundTag(); r.skipWhitespace();
    while (r.canRead() && r.peek() != '}') {
      int start = r.getCursor(); String k = r.readString();
      if (k.isEmpty()) { r.setCursor(start); throw EXPECTED_KEY.createWithContext(r); }
      r.skipWhitespace(); r.expect(':'); c.m_128365_(k, m_129371_());
      r.skipWhitespace(); if (!r.canRead() || r.peek() != ',') break; r.skip(); r.skipWhitespace();
    }
    r.expect('}'); return c;
  }
  public Tag m_129371_() throws CommandSyntaxException {
    r.skipWhitespace(); if (!r.canRead()) throw EXPECTED_VALUE.createWithContext(r);
    char c = r.peek();
    if (c == '{') return m_129373_();
    if (c == '[') return list();
    if (StringReader.isQuotedStringStart(c)) return StringTag.m_129297_(r.readQuotedString());
    String s = r.readUnquotedString();
    if (s.isEmpty()) throw EXPECTED_VALUE.createWithContext(r);
    return scalar(s);
  }
  private Tag list() throws CommandSyntaxException {
    r.expect('['); r.skipWhitespace();
    if (r.canRead(2) && r.peek(1) == ';' && "BIL".indexOf(r.peek()) >= 0) {
      char k = r.read(); r.skip(); List<Number> ns = new ArrayList<>(); r.skipWhitespace();
      // Any numeric element is accepted and narrowed, so [B;300] or [L;1,2] parse here; the game
      // requires each element to carry the array's own type suffix and rejects the rest.
      while (r.canRead() && r.peek() != ']') { Tag t = m_129371_(); if (!(t instanceof NumericTag n)) throw EXPECTED_VALUE.createWithContext(r); ns.add(n.m_8103_()); r.skipWhitespace(); if (r.canRead() && r.peek() == ',') { r.skip(); r.skipWhitespace(); } else break; }
      r.expect(']');
      if (k == 'B') { byte[] a = new byte[ns.size()]; for (int i = 0; i < a.length; i++) a[i] = ns.get(i).byteValue(); return new ByteArrayTag(a); }
      return k == 'I' ? new IntArrayTag(ns) : new LongArrayTag(ns);
    }
    ListTag l = new ListTag();
    // Mixed element types end in ListTag's UnsupportedOperationException, not in the
    // CommandSyntaxException with cursor context that the game throws.
    while (r.canRead() && r.peek() != ']') { l.add(m_129371_()); r.skipWhitespace(); if (r.canRead() && r.peek() == ',') { r.skip(); r.skipWhitespace(); } else break; }
    r.expect(']'); return l;
  }
  private static Tag scalar(String s) {
    try {
      char last = Character.toLowerCase(s.charAt(s.length() - 1)); String body = s.substring(0, s.length() - 1);
      if (s.matches("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?[fFdDbBsSlL]") ) switch (last) {
        case 'b': return ByteTag.m_128266_(Byte.parseByte(body));
        case 's': return ShortTag.m_129258_(Short.parseShort(body));
        case 'l': return LongTag.m_128882_(Long.parseLong(body));
        case 'f': return FloatTag.m_128566_(Float.parseFloat(body));
        case 'd': return DoubleTag.m_128500_(Double.parseDouble(body));
      }
      if (s.matches("[-+]?(?:0|[1-9][0-9]*)")) return IntTag.m_128679_(Integer.parseInt(s));
      if (s.matches("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?")) return DoubleTag.m_128500_(Double.parseDouble(s));
    } catch (NumberFormatException ignored) {}
    // Only lowercase true and false become bytes here; the game matches them ignoring case.
    if (s.equals("true")) return ByteTag.f_128260_;
    if (s.equals("false")) return ByteTag.f_128259_;
    return StringTag.m_129297_(s);
  }
}
