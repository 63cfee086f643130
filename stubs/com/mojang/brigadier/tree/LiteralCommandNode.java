// Stand-in for Brigadier's LiteralCommandNode: a fixed word of a command.
package com.mojang.brigadier.tree;
import com.mojang.brigadier.*;
import com.mojang.brigadier.builder.*;
import com.mojang.brigadier.context.*;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.*;
import java.util.*;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
/**
 * Unlike Brigadier's LiteralCommandNode, this class does not override equals or hashCode by its
 * literal.
 */
public class LiteralCommandNode<S> extends CommandNode<S> {
  private final String literal;
  public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement, CommandNode<S> redirect, RedirectModifier<S> modifier, boolean forks) { super(command, requirement, redirect, modifier, forks); this.literal = literal; }
  public String getLiteral() { return literal; }
  public String getName() { return literal; }
  public void parse(StringReader reader, CommandContextBuilder<S> b) throws CommandSyntaxException {
    int start = reader.getCursor();
    if (reader.canRead(literal.length()) && reader.getString().startsWith(literal, start)) {
      int end = start + literal.length();
      if (end == reader.getTotalLength() || reader.getString().charAt(end) == ' ') { reader.setCursor(end); b.withNode(this, StringRange.between(start, end)); return; }
    }
    throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.literalIncorrect().createWithContext(reader, literal);
  }
  public CompletableFuture<Suggestions> listSuggestions(CommandContext<S> c, SuggestionsBuilder b) {
    return literal.toLowerCase(Locale.ROOT).startsWith(b.getRemainingLowerCase()) ? b.suggest(literal).buildFuture() : Suggestions.empty();
  }
  public String getUsageText() { return literal; }
  protected String getSortedKey() { return literal; }
  public LiteralArgumentBuilder<S> createBuilder() {
    LiteralArgumentBuilder<S> b = LiteralArgumentBuilder.<S>literal(literal).requires(getRequirement()).forward(getRedirect(), getRedirectModifier(), isFork());
    if (getCommand() != null) b.executes(getCommand());
    return b;
  }
  public Collection<String> getExamples() { return List.of(literal); }
  public String toString() { return "<literal " + literal + ">"; }
}
