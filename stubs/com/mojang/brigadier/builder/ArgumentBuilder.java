// Stand-in for Brigadier's ArgumentBuilder: fluent building of a command node and its children.
package com.mojang.brigadier.builder;
import com.mojang.brigadier.*;
import com.mojang.brigadier.tree.*;
import java.util.*;
import java.util.function.Predicate;
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
  private final RootCommandNode<S> arguments = new RootCommandNode<>();
  private Command<S> command; private Predicate<S> requirement = s -> true; private CommandNode<S> target; private RedirectModifier<S> modifier; private boolean forks;
  protected abstract T getThis();
  public T then(ArgumentBuilder<S, ?> argument) { if (target != null) throw new IllegalStateException("Cannot add children to a redirected node"); arguments.addChild(argument.build()); return getThis(); }
  public T then(CommandNode<S> argument) { if (target != null) throw new IllegalStateException("Cannot add children to a redirected node"); arguments.addChild(argument); return getThis(); }
  public Collection<CommandNode<S>> getArguments() { return arguments.getChildren(); }
  public T executes(Command<S> c) { command = c; return getThis(); }
  public Command<S> getCommand() { return command; }
  public T requires(Predicate<S> r) { requirement = r; return getThis(); }
  public Predicate<S> getRequirement() { return requirement; }
  public T redirect(CommandNode<S> t) { return forward(t, null, false); }
  public T redirect(CommandNode<S> t, SingleRedirectModifier<S> m) { return forward(t, m == null ? null : c -> Collections.singleton(m.apply(c)), false); }
  public T fork(CommandNode<S> t, RedirectModifier<S> m) { return forward(t, m, true); }
  public T forward(CommandNode<S> t, RedirectModifier<S> m, boolean fork) {
    if (!arguments.getChildren().isEmpty()) throw new IllegalStateException("Cannot forward a node with children");
    target = t; modifier = m; forks = fork; return getThis();
  }
  public CommandNode<S> getRedirect() { return target; }
  public RedirectModifier<S> getRedirectModifier() { return modifier; }
  public boolean isFork() { return forks; }
  public abstract CommandNode<S> build();
}
