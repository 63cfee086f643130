// Stand-in for Brigadier's RootCommandNode: the tree's root.
package com.mojang.brigadier.tree;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.*;
import com.mojang.brigadier.suggestion.*;
import java.util.*;
import java.util.concurrent.CompletableFuture;
public class RootCommandNode<S> extends CommandNode<S> {
  /**
   * Gives the root a null redirect modifier, unlike Brigadier, whose root modifier returns the
   * context's source alone.
   */
  public RootCommandNode() { super(null, s -> true, null, null, false); }
  public String getName() { return ""; }
  public String getUsageText() { return ""; }
  protected String getSortedKey() { return ""; }
  public void parse(StringReader r, CommandContextBuilder<S> b) {}
  public CompletableFuture<Suggestions> listSuggestions(CommandContext<S> c, SuggestionsBuilder b) { return Suggestions.empty(); }
  public ArgumentBuilder<S, ?> createBuilder() { throw new IllegalStateException("Cannot convert root into a builder"); }
  public Collection<String> getExamples() { return List.of(); }
  public String toString() { return "<root>"; }
}
