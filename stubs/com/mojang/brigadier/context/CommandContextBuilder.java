// Stand-in for Brigadier's CommandContextBuilder: collects what the parser matched, then builds a CommandContext.
package com.mojang.brigadier.context;
import com.mojang.brigadier.*;
import com.mojang.brigadier.tree.CommandNode;
import java.util.*;
public class CommandContextBuilder<S> {
  private final Map<String, ParsedArgument<S, ?>> arguments = new LinkedHashMap<>(); private final CommandNode<S> rootNode; private final List<ParsedCommandNode<S>> nodes = new ArrayList<>();
  private final CommandDispatcher<S> dispatcher; private S source; private Command<S> command; private CommandContextBuilder<S> child; private StringRange range; private RedirectModifier<S> modifier; private boolean forks;
  public CommandContextBuilder(CommandDispatcher<S> dispatcher, S source, CommandNode<S> rootNode, int start) { this.dispatcher = dispatcher; this.source = source; this.rootNode = rootNode; range = StringRange.at(start); }
  public CommandContextBuilder<S> withSource(S s) { source = s; return this; }
  public S getSource() { return source; }
  public CommandNode<S> getRootNode() { return rootNode; }
  public CommandContextBuilder<S> withArgument(String name, ParsedArgument<S, ?> a) { arguments.put(name, a); return this; }
  public Map<String, ParsedArgument<S, ?>> getArguments() { return arguments; }
  public CommandContextBuilder<S> withCommand(Command<S> c) { command = c; return this; }
  public CommandContextBuilder<S> withNode(CommandNode<S> node, StringRange r) { nodes.add(new ParsedCommandNode<>(node, r)); range = StringRange.encompassing(range, r); modifier = node.getRedirectModifier(); forks = node.isFork(); return this; }
  public CommandContextBuilder<S> copy() {
    CommandContextBuilder<S> c = new CommandContextBuilder<>(dispatcher, source, rootNode, range.getStart());
    c.command = command; c.arguments.putAll(arguments); c.nodes.addAll(nodes); c.child = child; c.range = range; c.forks = forks; c.modifier = modifier; return c;
  }
  public CommandContextBuilder<S> withChild(CommandContextBuilder<S> c) { child = c; return this; }
  public CommandContextBuilder<S> getChild() { return child; }
  public CommandContextBuilder<S> getLastChild() { CommandContextBuilder<S> r = this; while (r.child != null) r = r.child; return r; }
  public Command<S> getCommand() { return command; }
  public List<ParsedCommandNode<S>> getNodes() { return nodes; }
  public CommandContext<S> build(String input) { return new CommandContext<>(source, input, arguments, command, rootNode, nodes, range, child == null ? null : child.build(input), modifier, forks); }
  public CommandDispatcher<S> getDispatcher() { return dispatcher; }
  public StringRange getRange() { return range; }
}
