// Stand-in for Brigadier's CommandContext: the source, parsed arguments and nodes of one parsed command.
package com.mojang.brigadier.context;
import com.mojang.brigadier.*;
import com.mojang.brigadier.tree.CommandNode;
import java.util.*;
/**
 * Unlike Brigadier's CommandContext, this stub overrides neither equals nor hashCode, so two
 * contexts are equal only when they are the same object.
 */
public class CommandContext<S> {
  private static final Map<Class<?>, Class<?>> BOXED = Map.of(boolean.class, Boolean.class, byte.class, Byte.class, short.class, Short.class, char.class, Character.class, int.class, Integer.class, long.class, Long.class, float.class, Float.class, double.class, Double.class);
  private final S source; private final String input; private final Command<S> command; private final Map<String, ParsedArgument<S, ?>> arguments; private final CommandNode<S> rootNode;
  private final List<ParsedCommandNode<S>> nodes; private final StringRange range; private final CommandContext<S> child; private final RedirectModifier<S> modifier; private final boolean forks;
  public CommandContext(S source, String input, Map<String, ParsedArgument<S, ?>> arguments, Command<S> command, CommandNode<S> rootNode, List<ParsedCommandNode<S>> nodes, StringRange range, CommandContext<S> child, RedirectModifier<S> modifier, boolean forks) {
    this.source = source; this.input = input; this.arguments = arguments; this.command = command; this.rootNode = rootNode; this.nodes = nodes; this.range = range; this.child = child; this.modifier = modifier; this.forks = forks;
  }
  public CommandContext<S> copyFor(S s) { return s == source ? this : new CommandContext<>(s, input, arguments, command, rootNode, nodes, range, child, modifier, forks); }
  public CommandContext<S> getChild() { return child; }
  public CommandContext<S> getLastChild() { CommandContext<S> r = this; while (r.child != null) r = r.child; return r; }
  public Command<S> getCommand() { return command; }
  public S getSource() { return source; }
  @SuppressWarnings("unchecked")
  public <V> V getArgument(String name, Class<V> clazz) {
    ParsedArgument<S, ?> a = arguments.get(name);
    if (a == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
    Object r = a.getResult();
    if (BOXED.getOrDefault(clazz, clazz).isAssignableFrom(r.getClass())) return (V)r;
    throw new IllegalArgumentException("Argument '" + name + "' is defined as " + r.getClass().getSimpleName() + ", not " + clazz);
  }
  public RedirectModifier<S> getRedirectModifier() { return modifier; }
  public StringRange getRange() { return range; }
  public String getInput() { return input; }
  public CommandNode<S> getRootNode() { return rootNode; }
  public List<ParsedCommandNode<S>> getNodes() { return nodes; }
  public boolean hasNodes() { return !nodes.isEmpty(); }
  public boolean isForked() { return forks; }
}
