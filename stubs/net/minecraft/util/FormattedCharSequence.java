// Stand-in for Minecraft's FormattedCharSequence: a line of laid-out text fed char by char to a sink.
package net.minecraft.util;
import net.minecraft.network.chat.Style;
public interface FormattedCharSequence {
  FormattedCharSequence f_13691_ = s -> true;
  boolean accept(FormattedCharSink sink);
  static FormattedCharSequence m_13714_(String text, Style style) {
    return s -> { int i = 0; for (int cp : text.codePoints().toArray()) { if (!s.accept(i++, style, cp)) return false; } return true; };
  }
}
