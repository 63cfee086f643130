// Stand-in for Brigadier's SuggestionsBuilder: gathers completions for the text after a start offset.
package com.mojang.brigadier.suggestion;
import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;
import java.util.*;
import java.util.concurrent.CompletableFuture;
public class SuggestionsBuilder {
  private final String input, lower, remaining, remainingLower; private final int start; private final List<Suggestion> result = new ArrayList<>();
  public SuggestionsBuilder(String input, String lower, int start) { this.input = input; this.lower = lower; this.start = start; remaining = input.substring(start); remainingLower = lower.substring(start); }
  public SuggestionsBuilder(String input, int start) { this(input, input.toLowerCase(Locale.ROOT), start); }
  public String getInput() { return input; }
  public int getStart() { return start; }
  public String getRemaining() { return remaining; }
  public String getRemainingLowerCase() { return remainingLower; }
  public Suggestions build() { return Suggestions.create(input, result); }
  public CompletableFuture<Suggestions> buildFuture() { return CompletableFuture.completedFuture(build()); }
  public SuggestionsBuilder suggest(String text) { if (!text.equals(remaining)) result.add(new Suggestion(StringRange.between(start, input.length()), text)); return this; }
  public SuggestionsBuilder suggest(String text, Message tip) { if (!text.equals(remaining)) result.add(new Suggestion(StringRange.between(start, input.length()), text, tip)); return this; }
  /**
   * Adds a plain Suggestion of the digits, where Brigadier adds an IntegerSuggestion that sorts by
   * value; here build sorts by text, so "10" comes before "9".
   */
  public SuggestionsBuilder suggest(int v) { result.add(new Suggestion(StringRange.between(start, input.length()), Integer.toString(v))); return this; }
  public SuggestionsBuilder add(SuggestionsBuilder o) { result.addAll(o.result); return this; }
  public SuggestionsBuilder createOffset(int s) { return new SuggestionsBuilder(input, lower, s); }
  public SuggestionsBuilder restart() { return createOffset(start); }
}
