// Stand-in for Brigadier's RequiredArgumentBuilder: builds an argument node.
package com.mojang.brigadier.builder;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.tree.*;
public class RequiredArgumentBuilder<S, T> extends ArgumentBuilder<S, RequiredArgumentBuilder<S, T>> {
  private final String name; private final ArgumentType<T> type; private SuggestionProvider<S> suggestionsProvider;
  private RequiredArgumentBuilder(String name, ArgumentType<T> type) { this.name = name; this.type = type; }
  public static <S, T> RequiredArgumentBuilder<S, T> argument(String name, ArgumentType<T> type) { return new RequiredArgumentBuilder<>(name, type); }
  public RequiredArgumentBuilder<S, T> suggests(SuggestionProvider<S> p) { suggestionsProvider = p; return this; }
  public SuggestionProvider<S> getSuggestionsProvider() { return suggestionsProvider; }
  protected RequiredArgumentBuilder<S, T> getThis() { return this; }
  public ArgumentType<T> getType() { return type; }
  public String getName() { return name; }
  public ArgumentCommandNode<S, T> build() {
    ArgumentCommandNode<S, T> r = new ArgumentCommandNode<>(name, type, getCommand(), getRequirement(), getRedirect(), getRedirectModifier(), isFork(), suggestionsProvider);
    for (CommandNode<S> a : getArguments()) r.addChild(a);
    return r;
  }
}
