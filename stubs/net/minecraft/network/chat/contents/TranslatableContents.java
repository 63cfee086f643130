// Stand-in for Minecraft's TranslatableContents: a language key with arguments, resolved through Language.
package net.minecraft.network.chat.contents;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.*;
import java.util.Arrays;
public class TranslatableContents implements ComponentContents {
  private static final java.util.regex.Pattern FORMAT = java.util.regex.Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");
  private final String key, fallback; private final Object[] args;
  public TranslatableContents(String key, String fallback, Object[] args) { this.key = key; this.fallback = fallback; this.args = args; }
  public String m_237508_() { return key; }
  public String m_264577_() { return fallback; }
  public Object[] m_237523_() { return args; }
  public String text() {
    String f = fallback != null ? Language.m_128107_().m_118919_(key, fallback) : Language.m_128107_().m_6834_(key);
    StringBuilder b = new StringBuilder(); int next = 0, last = 0;
    java.util.regex.Matcher m = FORMAT.matcher(f);
    while (m.find()) {
      b.append(f, last, m.start()); last = m.end();
      if ("%".equals(m.group(2))) { b.append('%'); continue; }
      // Minecraft treats other specifiers and out-of-range indexes as errors and shows the raw
      // translated string, while this stub keeps the specifier or drops the argument.
      if (!"s".equals(m.group(2))) { b.append(m.group()); continue; }
      int idx = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
      if (idx >= 0 && idx < args.length) b.append(args[idx] instanceof Component cc ? cc.getString() : String.valueOf(args[idx]));
    }
    b.append(f.substring(last));
    return b.toString();
  }
  public boolean equals(Object o) { return o instanceof TranslatableContents t && t.key.equals(key) && Arrays.equals(t.args, args); }
  public int hashCode() { return key.hashCode() * 31 + Arrays.hashCode(args); }
  public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
