// Stand-in for Minecraft's KeybindContents: names a key mapping (no keyboard here, so it reads as its translated name).
package net.minecraft.network.chat.contents;
import net.minecraft.network.chat.ComponentContents;
public record KeybindContents(String f_237344_) implements ComponentContents {
  public String text() { return net.minecraft.locale.Language.m_128107_().m_6834_(f_237344_); }
}
