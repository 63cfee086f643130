// Stand-in for Brigadier's StringReader: a cursor over a command line with number, word, quoted-string and boolean reads.
package com.mojang.brigadier;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
public class StringReader implements ImmutableStringReader {
  private final String string; private int cursor;
  public StringReader(StringReader other) { string = other.string; cursor = other.cursor; }
  public StringReader(String s) { string = s; }
  public String getString() { return string; }
  public void setCursor(int c) { cursor = c; }
  public int getRemainingLength() { return string.length() - cursor; }
  public int getTotalLength() { return string.length(); }
  public int getCursor() { return cursor; }
  public String getRead() { return string.substring(0, cursor); }
  public String getRemaining() { return string.substring(cursor); }
  public boolean canRead(int n) { return cursor + n <= string.length(); }
  public boolean canRead() { return canRead(1); }
  public char peek() { return string.charAt(cursor); }
  public char peek(int o) { return string.charAt(cursor + o); }
  public char read() { return string.charAt(cursor++); }
  public void skip() { cursor++; }
  public static boolean isAllowedNumber(char c) { return c >= '0' && c <= '9' || c == '.' || c == '-'; }
  public static boolean isQuotedStringStart(char c) { return c == '"' || c == '\''; }
  public static boolean isAllowedInUnquotedString(char c) { return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_' || c == '-' || c == '.' || c == '+'; }
  public void skipWhitespace() { while (canRead() && Character.isWhitespace(peek())) skip(); }
  private String number() { int s = cursor; while (canRead() && isAllowedNumber(peek())) skip(); return string.substring(s, cursor); }
  public int readInt() throws CommandSyntaxException {
    int s = cursor; String n = number();
    if (n.isEmpty()) throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.readerExpectedInt().createWithContext(this);
    try { return Integer.parseInt(n); } catch (NumberFormatException e) { cursor = s; throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.readerInvalidInt().createWithContext(this, n); }
  }
  public long readLong() throws CommandSyntaxException {
    int s = cursor; String n = number();
    if (n.isEmpty()) throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.readerExpectedLong().createWithContext(this);
    try { return Long.parseLong(n); } catch (NumberFormatException e) { cursor = s; throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.readerInvalidLong().createWithContext(this, n); }
  }
  public double readDouble() throws CommandSyntaxException {
    int s = cursor; String n = number();
    if (n.isEmpty()) throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.readerExpectedDouble().createWithContext(this);
    try { return Double.parseDouble(n); } catch (NumberFormatException e) { cursor = s; throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.readerInvalidDouble().createWithContext(this, n); }
  }
  public float readFloat() throws CommandSyntaxException {
    int s = cursor; String n = number();
    if (n.isEmpty()) throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.readerExpectedFloat().createWithContext(this);
    try { return Float.parseFloat(n); } catch (NumberFormatException e) { cursor = s; throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.readerInvalidFloat().createWithContext(this, n); }
  }
  public String readUnquotedString() { int s = cursor; while (canRead() && isAllowedInUnquotedString(peek())) skip(); return string.substring(s, cursor); }
  public String readQuotedString() throws CommandSyntaxException {
    if (!canRead()) return "";
    char q = peek();
    if (!isQuotedStringStart(q)) throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.readerExpectedStartOfQuote().createWithContext(this);
    skip(); return readStringUntil(q);
  }
  public String readStringUntil(char end) throws CommandSyntaxException {
    StringBuilder b = new StringBuilder(); boolean esc = false;
    while (canRead()) {
      char c = read();
      if (esc) { if (c == end || c == '\\') { b.append(c); esc = false; } else { setCursor(cursor - 1); throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.readerInvalidEscape().createWithContext(this, String.valueOf(c)); } }
      else if (c == '\\') esc = true;
      else if (c == end) return b.toString();
      else b.append(c);
    }
    throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.readerExpectedEndOfQuote().createWithContext(this);
  }
  public String readString() throws CommandSyntaxException {
    if (!canRead()) return "";
    char c = peek();
    if (isQuotedStringStart(c)) { skip(); return readStringUntil(c); }
    return readUnquotedString();
  }
  public boolean readBoolean() throws CommandSyntaxException {
    int s = cursor; String v = readString();
    if (v.isEmpty()) throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.readerExpectedBool().createWithContext(this);
    if (v.equals("true")) return true;
    if (v.equals("false")) return false;
    cursor = s; throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.readerInvalidBool().createWithContext(this, v);
  }
  public void expect(char c) throws CommandSyntaxException {
    if (!canRead() || peek() != c) throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.readerExpectedSymbol().createWithContext(this, String.valueOf(c));
    skip();
  }
}
