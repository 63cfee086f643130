// Stand-in for Minecraft's TextColor: an RGB colour, named when it is one of the sixteen.
package net.minecraft.network.chat;
import net.minecraft.ChatFormatting;
public final class TextColor {
  private final int value; private final String name;
  private TextColor(int v, String n) { value = v & 0xFFFFFF; name = n; }
  public static TextColor m_131270_(ChatFormatting f) { Integer c = f.m_126665_(); return c == null ? null : new TextColor(c, f.m_126666_()); }
  /**
   * Named here when it matches one of the sixteen; Minecraft's stays unnamed.
   */
  public static TextColor m_131266_(int rgb) { for (ChatFormatting f : ChatFormatting.values()) if (f.m_126665_() != null && f.m_126665_() == (rgb & 0xFFFFFF)) return m_131270_(f); return new TextColor(rgb, null); }
  public static TextColor m_131268_(String s) { if (s.startsWith("#")) { try { return m_131266_(Integer.parseInt(s.substring(1), 16)); } catch (NumberFormatException e) { return null; } } ChatFormatting f = ChatFormatting.m_126657_(s); return f == null ? null : m_131270_(f); }
  public int m_131265_() { return value; }
  public String m_131274_() { return name != null ? name : String.format("#%06X", value); }
  public boolean equals(Object o) { return o instanceof TextColor t && t.value == value; }
  public int hashCode() { return value; }
  public String toString() { return m_131274_(); }
}
