// Stand-in for Minecraft's Component: styled text with siblings; plain text via getString, JSON via Serializer.
package net.minecraft.network.chat;
import com.google.gson.*;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.contents.*;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import java.util.*;
public interface Component extends com.mojang.brigadier.Message {
  Style m_7383_();
  ComponentContents m_214077_();
  List<Component> m_7360_();
  default String getString() { StringBuilder b = new StringBuilder(m_214077_().text()); for (Component c : m_7360_()) b.append(c.getString()); return b.toString(); }
  default MutableComponent m_6879_() { return MutableComponent.m_237204_(m_214077_()); }
  default MutableComponent m_6881_() { return new MutableComponent(m_214077_(), new ArrayList<>(m_7360_()), m_7383_()); }
  default FormattedCharSequence m_7532_() {
    List<FormattedCharSequence> parts = new ArrayList<>(); flatten(this, Style.f_131099_, parts);
    return sink -> { for (FormattedCharSequence p : parts) if (!p.accept(sink)) return false; return true; };
  }
  private static void flatten(Component c, Style parent, List<FormattedCharSequence> out) { Style s = c.m_7383_().m_131146_(parent); out.add(FormattedCharSequence.m_13714_(c.m_214077_().text(), s)); for (Component k : c.m_7360_()) flatten(k, s, out); }
  static MutableComponent m_237113_(String s) { return MutableComponent.m_237204_(new LiteralContents(s)); }
  static MutableComponent m_237115_(String key) { return MutableComponent.m_237204_(new TranslatableContents(key, null, new Object[0])); }
  static MutableComponent m_237110_(String key, Object... args) { return MutableComponent.m_237204_(new TranslatableContents(key, null, args)); }
  static MutableComponent m_264568_(String key, String fallback, Object... args) { return MutableComponent.m_237204_(new TranslatableContents(key, fallback, args)); }
  static MutableComponent m_237119_() { return MutableComponent.m_237204_(ComponentContents.f_237124_); }
  static MutableComponent m_237117_(String key) { return MutableComponent.m_237204_(new KeybindContents(key)); }
  static Component m_130674_(String s) { return s != null ? m_237113_(s) : CommonComponents.f_237098_; }
  class Serializer {
    public static String m_130703_(Component c) { return m_130716_(c).toString(); }
    public static JsonElement m_130716_(Component c) {
      JsonObject o = new JsonObject(); ComponentContents k = c.m_214077_();
      if (k instanceof TranslatableContents t) {
        o.addProperty("translate", t.m_237508_());
        if (t.m_264577_() != null) o.addProperty("fallback", t.m_264577_());
        if (t.m_237523_().length > 0) { JsonArray w = new JsonArray(); for (Object a : t.m_237523_()) w.add(a instanceof Component ac ? m_130716_(ac) : new JsonPrimitive(String.valueOf(a))); o.add("with", w); }
      } else if (k instanceof KeybindContents kb) o.addProperty("keybind", kb.f_237344_());
      else o.addProperty("text", k.text());
      Style s = c.m_7383_();
      if (s.color != null) o.addProperty("color", s.color.m_131274_());
      if (s.bold != null) o.addProperty("bold", s.bold);
      if (s.italic != null) o.addProperty("italic", s.italic);
      if (s.underlined != null) o.addProperty("underlined", s.underlined);
      if (s.strikethrough != null) o.addProperty("strikethrough", s.strikethrough);
      if (s.obfuscated != null) o.addProperty("obfuscated", s.obfuscated);
      if (s.insertion != null) o.addProperty("insertion", s.insertion);
      if (s.font != null) o.addProperty("font", s.font.toString());
      if (s.click != null) { JsonObject e = new JsonObject(); e.addProperty("action", s.click.m_130622_().m_130648_()); e.addProperty("value", s.click.m_130623_()); o.add("clickEvent", e); }
      // Only show_text hover events are written here; the game also writes show_item and
      // show_entity.
      if (s.hover != null && s.hover.m_130823_(HoverEvent.Action.f_130831_) != null) { JsonObject e = new JsonObject(); e.addProperty("action", "show_text"); e.add("contents", m_130716_(s.hover.m_130823_(HoverEvent.Action.f_130831_))); o.add("hoverEvent", e); }
      if (!c.m_7360_().isEmpty()) { JsonArray x = new JsonArray(); for (Component sib : c.m_7360_()) x.add(m_130716_(sib)); o.add("extra", x); }
      return o;
    }
    public static MutableComponent m_130701_(String json) { return json == null ? null : m_130691_(JsonParser.parseString(json)); }
    public static MutableComponent m_130691_(JsonElement e) {
      if (e == null || e.isJsonNull()) return null;
      if (e.isJsonPrimitive()) return m_237113_(e.getAsString());
      // An empty JSON array gives an empty component here, while the game rejects it with a
      // JsonParseException.
      if (e.isJsonArray()) { MutableComponent r = null; for (JsonElement x : e.getAsJsonArray()) { MutableComponent c = m_130691_(x); if (r == null) r = c; else r.m_7220_(c); } return r == null ? m_237119_() : r; }
      JsonObject o = e.getAsJsonObject(); MutableComponent c;
      if (o.has("text")) c = m_237113_(o.get("text").getAsString());
      else if (o.has("translate")) {
        List<Object> args = new ArrayList<>();
        if (o.has("with")) for (JsonElement w : o.getAsJsonArray("with")) { MutableComponent a = m_130691_(w); args.add(a.m_214077_() instanceof LiteralContents l && a.m_7360_().isEmpty() && a.m_7383_().m_131179_() ? l.f_237368_() : a); }
        c = m_264568_(o.get("translate").getAsString(), o.has("fallback") ? o.get("fallback").getAsString() : null, args.toArray());
      } else if (o.has("keybind")) c = m_237117_(o.get("keybind").getAsString());
      else throw new JsonParseException("Don't know how to turn " + e + " into a Component");
      Style s = Style.f_131099_;
      if (o.has("color")) s = s.m_131148_(TextColor.m_131268_(o.get("color").getAsString()));
      if (o.has("bold")) s = s.m_131136_(o.get("bold").getAsBoolean());
      if (o.has("italic")) s = s.m_131155_(o.get("italic").getAsBoolean());
      if (o.has("underlined")) s = s.m_131162_(o.get("underlined").getAsBoolean());
      if (o.has("strikethrough")) s = s.m_178522_(o.get("strikethrough").getAsBoolean());
      if (o.has("obfuscated")) s = s.m_178524_(o.get("obfuscated").getAsBoolean());
      if (o.has("insertion")) s = s.m_131138_(o.get("insertion").getAsString());
      if (o.has("font")) s = s.m_131150_(new ResourceLocation(o.get("font").getAsString()));
      if (o.has("clickEvent")) { JsonObject ce = o.getAsJsonObject("clickEvent"); ClickEvent.Action a = ClickEvent.Action.m_130645_(ce.get("action").getAsString()); if (a != null) s = s.m_131142_(new ClickEvent(a, ce.get("value").getAsString())); }
      if (o.has("hoverEvent")) { JsonObject he = o.getAsJsonObject("hoverEvent"); if ("show_text".equals(he.get("action").getAsString())) s = s.m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, m_130691_(he.has("contents") ? he.get("contents") : he.get("value")))); }
      c.m_6270_(s);
      if (o.has("extra")) for (JsonElement x : o.getAsJsonArray("extra")) c.m_7220_(m_130691_(x));
      return c;
    }
  }
}
