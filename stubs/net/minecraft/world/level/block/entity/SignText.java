// Stand-in for Minecraft's SignText: four lines of a sign side, colour and glow; immutable.
package net.minecraft.world.level.block.entity;
import net.minecraft.nbt.*;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;
public class SignText {
  private final Component[] messages; private final DyeColor color; private final boolean glowing;
  public SignText() { this(new Component[]{Component.m_237119_(), Component.m_237119_(), Component.m_237119_(), Component.m_237119_()}, DyeColor.BLACK, false); }
  public SignText(Component[] m, DyeColor c, boolean g) { messages = m; color = c; glowing = g; }
  /**
   * Ignores the filtered flag and always gives the unfiltered line; Minecraft's SignText keeps
   * separate filtered lines and returns those when the flag is true.
   */
  public Component m_277138_(int line, boolean filtered) { return messages[line]; }
  public SignText m_276913_(int line, Component c) { Component[] m = messages.clone(); m[line] = c; return new SignText(m, color, glowing); }
  CompoundTag save() { CompoundTag t = new CompoundTag(); ListTag l = new ListTag(); for (Component c : messages) l.add(StringTag.m_129297_(Component.Serializer.m_130703_(c))); t.m_128365_("messages", l); t.m_128359_("color", color.m_41065_()); t.m_128379_("has_glowing_text", glowing); return t; }
  static SignText load(CompoundTag t) {
    ListTag l = t.m_128437_("messages", 8); Component[] m = new Component[4];
    for (int i = 0; i < 4; i++) { Component c = i < l.size() ? Component.Serializer.m_130701_(l.m_128778_(i)) : null; m[i] = c == null ? Component.m_237119_() : c; }
    return new SignText(m, DyeColor.m_41057_(t.m_128461_("color"), DyeColor.BLACK), t.m_128471_("has_glowing_text"));
  }
}
