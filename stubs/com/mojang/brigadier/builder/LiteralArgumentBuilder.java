// Stand-in for Brigadier's LiteralArgumentBuilder: builds a literal node.
package com.mojang.brigadier.builder;
import com.mojang.brigadier.tree.*;
public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
  private final String literal;
  protected LiteralArgumentBuilder(String literal) { this.literal = literal; }
  public static <S> LiteralArgumentBuilder<S> literal(String name) { return new LiteralArgumentBuilder<>(name); }
  protected LiteralArgumentBuilder<S> getThis() { return this; }
  public String getLiteral() { return literal; }
  public LiteralCommandNode<S> build() {
    LiteralCommandNode<S> r = new LiteralCommandNode<>(literal, getCommand(), getRequirement(), getRedirect(), getRedirectModifier(), isFork());
    for (CommandNode<S> a : getArguments()) r.addChild(a);
    return r;
  }
}
