// Stand-in for Minecraft's ChatFormatting: the sixteen colours and the format codes.
package net.minecraft;
public enum ChatFormatting {
  BLACK("black", '0', 0x000000), DARK_BLUE("dark_blue", '1', 0x0000AA), DARK_GREEN("dark_green", '2', 0x00AA00), DARK_AQUA("dark_aqua", '3', 0x00AAAA),
  DARK_RED("dark_red", '4', 0xAA0000), DARK_PURPLE("dark_purple", '5', 0xAA00AA), GOLD("gold", '6', 0xFFAA00), GRAY("gray", '7', 0xAAAAAA),
  DARK_GRAY("dark_gray", '8', 0x555555), BLUE("blue", '9', 0x5555FF), GREEN("green", 'a', 0x55FF55), AQUA("aqua", 'b', 0x55FFFF),
  RED("red", 'c', 0xFF5555), LIGHT_PURPLE("light_purple", 'd', 0xFF55FF), YELLOW("yellow", 'e', 0xFFFF55), WHITE("white", 'f', 0xFFFFFF),
  OBFUSCATED("obfuscated", 'k', -1), BOLD("bold", 'l', -1), STRIKETHROUGH("strikethrough", 'm', -1), UNDERLINE("underline", 'n', -1), ITALIC("italic", 'o', -1), RESET("reset", 'r', -1);
  private final String name; private final char code; private final int color;
  ChatFormatting(String n, char c, int color) { name = n; code = c; this.color = color; }
  public String m_126666_() { return name; }
  public char m_178510_() { return code; }
  public boolean m_126661_() { return color < 0 && this != RESET; }
  public boolean m_126664_() { return color >= 0; }
  public Integer m_126665_() { return color < 0 ? null : color; }
  /**
   * Names are compared with underscores kept here; the game's lookup lowercases and strips every
   * non-letter from both sides, so darkred finds DARK_RED there but not here.
   */
  public static ChatFormatting m_126657_(String n) { if (n == null) return null; for (ChatFormatting f : values()) if (f.name.equals(n.toLowerCase(java.util.Locale.ROOT))) return f; return null; }
  public static ChatFormatting m_126645_(char c) { char l = Character.toLowerCase(c); for (ChatFormatting f : values()) if (f.code == l) return f; return null; }
  public static String m_126649_(String s) { return s == null ? null : s.replaceAll("(?i)\u00a7[0-9a-fk-or]", ""); }
  public String toString() { return "\u00a7" + code; }
}
