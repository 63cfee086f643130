// Stand-in for Brigadier's Suggestion: a completion text for a span of the input.
package com.mojang.brigadier.suggestion;
import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;
public class Suggestion implements Comparable<Suggestion> {
  private final StringRange range; private final String text; private final Message tooltip;
  public Suggestion(StringRange range, String text) { this(range, text, null); }
  public Suggestion(StringRange range, String text, Message tooltip) { this.range = range; this.text = text; this.tooltip = tooltip; }
  public StringRange getRange() { return range; }
  public String getText() { return text; }
  public Message getTooltip() { return tooltip; }
  public String apply(String input) { return input.substring(0, range.getStart()) + text + input.substring(range.getEnd()); }
  public int compareTo(Suggestion o) { return text.compareTo(o.text); }
  /**
   * Equality ignores the tooltip, unlike Brigadier, where two suggestions with the same range and
   * text but different tooltips are not equal.
   */
  public boolean equals(Object o) { return o instanceof Suggestion s && s.range.equals(range) && s.text.equals(text); }
  public int hashCode() { return range.hashCode() * 31 + text.hashCode(); }
  public String toString() { return "Suggestion{range=" + range + ", text='" + text + "'}"; }
}
