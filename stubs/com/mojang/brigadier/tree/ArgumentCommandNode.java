// Stand-in for Brigadier's ArgumentCommandNode: a typed, named argument of a command.
package com.mojang.brigadier.tree;
import com.mojang.brigadier.*;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.*;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.*;
import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
public class ArgumentCommandNode<S, T> extends CommandNode<S> {
  private final String name; private final ArgumentType<T> type; private final SuggestionProvider<S> customSuggestions;
  public ArgumentCommandNode(String name, ArgumentType<T> type, Command<S> command, Predicate<S> requirement, CommandNode<S> redirect, RedirectModifier<S> modifier, boolean forks, SuggestionProvider<S> customSuggestions) {
    super(command, requirement, redirect, modifier, forks); this.name = name; this.type = type; this.customSuggestions = customSuggestions;
  }
  public ArgumentType<T> getType() { return type; }
  public String getName() { return name; }
  public String getUsageText() { return "<" + name + ">"; }
  public SuggestionProvider<S> getCustomSuggestions() { return customSuggestions; }
  public void parse(StringReader reader, CommandContextBuilder<S> b) throws CommandSyntaxException {
    int start = reader.getCursor(); T result = type.parse(reader);
    ParsedArgument<S, T> p = new ParsedArgument<>(start, reader.getCursor(), result);
    b.withArgument(name, p); b.withNode(this, p.getRange());
  }
  public CompletableFuture<Suggestions> listSuggestions(CommandContext<S> c, SuggestionsBuilder b) throws CommandSyntaxException { return customSuggestions == null ? type.listSuggestions(c, b) : customSuggestions.getSuggestions(c, b); }
  public RequiredArgumentBuilder<S, T> createBuilder() {
    RequiredArgumentBuilder<S, T> b = RequiredArgumentBuilder.<S, T>argument(name, type).requires(getRequirement()).forward(getRedirect(), getRedirectModifier(), isFork()).suggests(customSuggestions);
    if (getCommand() != null) b.executes(getCommand());
    return b;
  }
  protected String getSortedKey() { return name; }
  public Collection<String> getExamples() { return type.getExamples(); }
  public String toString() { return "<argument " + name + ":" + type + ">"; }
}
