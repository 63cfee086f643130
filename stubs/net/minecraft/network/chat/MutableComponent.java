// Stand-in for Minecraft's MutableComponent: a component whose style and siblings can be changed.
package net.minecraft.network.chat;
import net.minecraft.ChatFormatting;
import java.util.*;
import java.util.function.UnaryOperator;
public class MutableComponent implements Component {
  private final ComponentContents contents; private final List<Component> siblings; private Style style;
  MutableComponent(ComponentContents c, List<Component> s, Style st) { contents = c; siblings = s; style = st; }
  public static MutableComponent m_237204_(ComponentContents c) { return new MutableComponent(c, new ArrayList<>(), Style.f_131099_); }
  public ComponentContents m_214077_() { return contents; }
  public List<Component> m_7360_() { return siblings; }
  public Style m_7383_() { return style; }
  public MutableComponent m_6270_(Style s) { style = s; return this; }
  public MutableComponent m_7220_(Component c) { siblings.add(c); return this; }
  public MutableComponent m_130946_(String s) { return m_7220_(Component.m_237113_(s)); }
  public MutableComponent m_130938_(UnaryOperator<Style> f) { return m_6270_(f.apply(style)); }
  public MutableComponent m_130948_(Style s) { return m_6270_(s.m_131146_(style)); }
  public MutableComponent m_130940_(ChatFormatting f) { return m_6270_(style.m_131157_(f)); }
  public MutableComponent m_130944_(ChatFormatting... fs) { return m_6270_(style.m_131152_(fs)); }
  public boolean equals(Object o) { return o instanceof MutableComponent m && m.contents.equals(contents) && m.style.equals(style) && m.siblings.equals(siblings); }
  public int hashCode() { return Objects.hash(contents, style, siblings); }
  public String toString() { return contents + (style.m_131179_() ? "" : ", style=" + style) + (siblings.isEmpty() ? "" : ", siblings=" + siblings); }
}
