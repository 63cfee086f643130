// Stand-in for Minecraft's Style: colour, formats and click/hover events of a text piece.
package net.minecraft.network.chat;
import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;
import java.util.Objects;
public class Style {
  public static final Style f_131099_ = new Style(null, null, null, null, null, null, null, null, null, null);
  final TextColor color; final Boolean bold, italic, underlined, strikethrough, obfuscated; final ClickEvent click; final HoverEvent hover; final String insertion; final ResourceLocation font;
  Style(TextColor c, Boolean b, Boolean i, Boolean u, Boolean s, Boolean o, ClickEvent ce, HoverEvent he, String ins, ResourceLocation f) { color = c; bold = b; italic = i; underlined = u; strikethrough = s; obfuscated = o; click = ce; hover = he; insertion = ins; font = f; }
  public TextColor m_131135_() { return color; }
  public boolean m_131154_() { return bold == Boolean.TRUE; }
  public boolean m_131161_() { return italic == Boolean.TRUE; }
  public boolean m_131171_() { return underlined == Boolean.TRUE; }
  public boolean m_131168_() { return strikethrough == Boolean.TRUE; }
  public boolean m_131176_() { return obfuscated == Boolean.TRUE; }
  public boolean m_131179_() { return this.equals(f_131099_); }
  public ClickEvent m_131182_() { return click; }
  public HoverEvent m_131186_() { return hover; }
  public String m_131187_() { return insertion; }
  public Style m_131148_(TextColor c) { return new Style(c, bold, italic, underlined, strikethrough, obfuscated, click, hover, insertion, font); }
  public Style m_131140_(ChatFormatting f) { return m_131148_(f == null ? null : TextColor.m_131270_(f)); }
  public Style m_178520_(int rgb) { return m_131148_(TextColor.m_131266_(rgb)); }
  public Style m_131136_(Boolean v) { return new Style(color, v, italic, underlined, strikethrough, obfuscated, click, hover, insertion, font); }
  public Style m_131155_(Boolean v) { return new Style(color, bold, v, underlined, strikethrough, obfuscated, click, hover, insertion, font); }
  public Style m_131162_(Boolean v) { return new Style(color, bold, italic, v, strikethrough, obfuscated, click, hover, insertion, font); }
  public Style m_178522_(Boolean v) { return new Style(color, bold, italic, underlined, v, obfuscated, click, hover, insertion, font); }
  public Style m_178524_(Boolean v) { return new Style(color, bold, italic, underlined, strikethrough, v, click, hover, insertion, font); }
  public Style m_131142_(ClickEvent e) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, e, hover, insertion, font); }
  public Style m_131144_(HoverEvent e) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, click, e, insertion, font); }
  public Style m_131138_(String s) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, click, hover, s, font); }
  public Style m_131150_(ResourceLocation f) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, click, hover, insertion, f); }
  public Style m_131157_(ChatFormatting f) {
    return switch (f) {
      case BOLD -> m_131136_(true); case ITALIC -> m_131155_(true); case UNDERLINE -> m_131162_(true); case STRIKETHROUGH -> m_178522_(true); case OBFUSCATED -> m_178524_(true);
      case RESET -> f_131099_; default -> m_131140_(f);
    };
  }
  public Style m_131152_(ChatFormatting... fs) { Style s = this; for (ChatFormatting f : fs) s = s.m_131157_(f); return s; }
  public Style m_131146_(Style p) {
    if (this == f_131099_) return p;
    return new Style(color != null ? color : p.color, bold != null ? bold : p.bold, italic != null ? italic : p.italic, underlined != null ? underlined : p.underlined,
      strikethrough != null ? strikethrough : p.strikethrough, obfuscated != null ? obfuscated : p.obfuscated, click != null ? click : p.click, hover != null ? hover : p.hover,
      insertion != null ? insertion : p.insertion, font != null ? font : p.font);
  }
  public boolean equals(Object o) {
    return o instanceof Style s && Objects.equals(s.color, color) && Objects.equals(s.bold, bold) && Objects.equals(s.italic, italic) && Objects.equals(s.underlined, underlined)
      && Objects.equals(s.strikethrough, strikethrough) && Objects.equals(s.obfuscated, obfuscated) && Objects.equals(s.click, click) && Objects.equals(s.hover, hover) && Objects.equals(s.insertion, insertion) && Objects.equals(s.font, font);
  }
  public int hashCode() { return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, click, hover, insertion); }
  public String toString() { return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + ", clickEvent=" + click + ", hoverEvent=" + hover + "}"; }
}
