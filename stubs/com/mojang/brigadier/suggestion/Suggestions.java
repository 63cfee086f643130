// Stand-in for Brigadier's Suggestions: the completions for one span.
package com.mojang.brigadier.suggestion;
import com.mojang.brigadier.context.StringRange;
import java.util.*;
import java.util.concurrent.CompletableFuture;
public class Suggestions {
  private static final Suggestions EMPTY = new Suggestions(StringRange.at(0), List.of());
  private final StringRange range; private final List<Suggestion> list;
  public Suggestions(StringRange range, List<Suggestion> list) { this.range = range; this.list = list; }
  public StringRange getRange() { return range; }
  public List<Suggestion> getList() { return list; }
  public boolean isEmpty() { return list.isEmpty(); }
  public static CompletableFuture<Suggestions> empty() { return CompletableFuture.completedFuture(EMPTY); }
  public static Suggestions create(String command, Collection<Suggestion> all) {
    if (all.isEmpty()) return EMPTY;
    int s = Integer.MAX_VALUE, e = Integer.MIN_VALUE;
    for (Suggestion x : all) { s = Math.min(s, x.getRange().getStart()); e = Math.max(e, x.getRange().getEnd()); }
    StringRange r = new StringRange(s, e); Set<Suggestion> out = new LinkedHashSet<>();
    for (Suggestion x : all) out.add(new Suggestion(r, command.substring(s, x.getRange().getStart()) + x.getText() + command.substring(x.getRange().getEnd(), e), x.getTooltip()));
    List<Suggestion> l = new ArrayList<>(out); l.sort(Comparator.comparing(x -> x.getText().toLowerCase(Locale.ROOT))); return new Suggestions(r, l);
  }
  public String toString() { return "Suggestions{range=" + range + ", suggestions=" + list + "}"; }
}
