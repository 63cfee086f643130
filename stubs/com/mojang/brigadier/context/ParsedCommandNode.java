// Stand-in for Brigadier's ParsedCommandNode: a node matched at a span of the input.
package com.mojang.brigadier.context;
import com.mojang.brigadier.tree.CommandNode;
public class ParsedCommandNode<S> {
  private final CommandNode<S> node; private final StringRange range;
  public ParsedCommandNode(CommandNode<S> node, StringRange range) { this.node = node; this.range = range; }
  public CommandNode<S> getNode() { return node; }
  public StringRange getRange() { return range; }
  public String toString() { return node + "@" + range; }
}
