// Stand-in for Brigadier's CommandNode: a node of the command tree with children, command, requirement and redirect.
package com.mojang.brigadier.tree;
import com.mojang.brigadier.*;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.*;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.*;
import java.util.*;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
public abstract class CommandNode<S> implements Comparable<CommandNode<S>> {
  private Map<String, CommandNode<S>> children = new LinkedHashMap<>();
  private final Map<String, LiteralCommandNode<S>> literals = new LinkedHashMap<>();
  private final Map<String, ArgumentCommandNode<S, ?>> arguments = new LinkedHashMap<>();
  private final Predicate<S> requirement; private final CommandNode<S> redirect; private final RedirectModifier<S> modifier; private final boolean forks; private Command<S> command;
  protected CommandNode(Command<S> command, Predicate<S> requirement, CommandNode<S> redirect, RedirectModifier<S> modifier, boolean forks) { this.command = command; this.requirement = requirement; this.redirect = redirect; this.modifier = modifier; this.forks = forks; }
  public Command<S> getCommand() { return command; }
  public Collection<CommandNode<S>> getChildren() { return children.values(); }
  public CommandNode<S> getChild(String name) { return children.get(name); }
  public CommandNode<S> getRedirect() { return redirect; }
  public RedirectModifier<S> getRedirectModifier() { return modifier; }
  public boolean canUse(S source) { return requirement.test(source); }
  public Predicate<S> getRequirement() { return requirement; }
  public boolean isFork() { return forks; }
  public void addChild(CommandNode<S> node) {
    if (node instanceof RootCommandNode) throw new UnsupportedOperationException("Cannot add a RootCommandNode as a child to any other CommandNode");
    CommandNode<S> child = children.get(node.getName());
    if (child != null) {
      if (node.getCommand() != null) child.command = node.getCommand();
      for (CommandNode<S> g : node.getChildren()) child.addChild(g);
    } else {
      children.put(node.getName(), node);
      if (node instanceof LiteralCommandNode<S> l) literals.put(node.getName(), l); else if (node instanceof ArgumentCommandNode<S, ?> a) arguments.put(node.getName(), a);
    }
    List<Map.Entry<String, CommandNode<S>>> es = new ArrayList<>(children.entrySet()); es.sort(Map.Entry.comparingByValue());
    children = new LinkedHashMap<>(); for (Map.Entry<String, CommandNode<S>> e : es) children.put(e.getKey(), e.getValue());
  }
  public Collection<? extends CommandNode<S>> getRelevantNodes(StringReader input) {
    if (literals.isEmpty()) return arguments.values();
    int c = input.getCursor(); while (input.canRead() && input.peek() != ' ') input.skip();
    String text = input.getString().substring(c, input.getCursor()); input.setCursor(c);
    LiteralCommandNode<S> l = literals.get(text);
    return l != null ? List.of(l) : arguments.values();
  }
  public int compareTo(CommandNode<S> o) {
    if (this instanceof LiteralCommandNode == o instanceof LiteralCommandNode) return getSortedKey().compareTo(o.getSortedKey());
    return o instanceof LiteralCommandNode ? 1 : -1;
  }
  public abstract String getName();
  public abstract String getUsageText();
  protected abstract String getSortedKey();
  public abstract void parse(StringReader reader, CommandContextBuilder<S> builder) throws CommandSyntaxException;
  public abstract CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) throws CommandSyntaxException;
  public abstract ArgumentBuilder<S, ?> createBuilder();
  public abstract Collection<String> getExamples();
}
