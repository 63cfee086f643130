// Stand-in for Brigadier's CommandDispatcher: registers the command tree, parses a line against it and runs the matched command (with redirects and forks).
package com.mojang.brigadier;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.*;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.*;
import java.util.*;
public class CommandDispatcher<S> {
  public static final String ARGUMENT_SEPARATOR = " ";
  public static final char ARGUMENT_SEPARATOR_CHAR = ' ';
  private final RootCommandNode<S> root;
  public CommandDispatcher(RootCommandNode<S> root) { this.root = root; }
  public CommandDispatcher() { this(new RootCommandNode<>()); }
  public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) { LiteralCommandNode<S> b = command.build(); root.addChild(b); return b; }
  public RootCommandNode<S> getRoot() { return root; }
  public int execute(String input, S source) throws CommandSyntaxException { return execute(new StringReader(input), source); }
  public int execute(StringReader input, S source) throws CommandSyntaxException { return execute(parse(input, source)); }
  public int execute(ParseResults<S> parse) throws CommandSyntaxException {
    if (parse.getReader().canRead()) {
      if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
      if (parse.getContext().getRange().isEmpty()) throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(parse.getReader());
      throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownArgument().createWithContext(parse.getReader());
    }
    String command = parse.getReader().getString();
    List<CommandContext<S>> contexts = List.of(parse.getContext().build(command));
    int result = 0, forks = 0; boolean forked = false, found = false;
    while (contexts != null) {
      List<CommandContext<S>> next = null;
      for (CommandContext<S> c : contexts) {
        CommandContext<S> child = c.getChild();
        if (child != null) {
          forked |= c.isForked();
          if (child.hasNodes()) {
            found = true;
            RedirectModifier<S> m = c.getRedirectModifier();
            if (next == null) next = new ArrayList<>();
            if (m == null) next.add(child.copyFor(c.getSource()));
            else try { for (S s : m.apply(c)) next.add(child.copyFor(s)); } catch (CommandSyntaxException e) { if (!forked) throw e; }
          }
        } else if (c.getCommand() != null) {
          found = true;
          try { result += c.getCommand().run(c); forks++; } catch (CommandSyntaxException e) { if (!forked) throw e; }
        }
      }
      contexts = next;
    }
    if (!found) throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(parse.getReader());
    return forked ? forks : result;
  }
  public ParseResults<S> parse(String command, S source) { return parse(new StringReader(command), source); }
  public ParseResults<S> parse(StringReader command, S source) { return parseNodes(root, command, new CommandContextBuilder<>(this, source, root, command.getCursor())); }
  private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContextBuilder<S> contextSoFar) {
    S source = contextSoFar.getSource(); Map<CommandNode<S>, CommandSyntaxException> errors = null; List<ParseResults<S>> potentials = null; int cursor = original.getCursor();
    for (CommandNode<S> child : node.getRelevantNodes(original)) {
      if (!child.canUse(source)) continue;
      CommandContextBuilder<S> context = contextSoFar.copy(); StringReader reader = new StringReader(original);
      try {
        // A RuntimeException from a node's parse propagates out of the dispatcher here, where
        // Brigadier turns it into a dispatcherParseException syntax error recorded against that
        // node.
        child.parse(reader, context);
        if (reader.canRead() && reader.peek() != ARGUMENT_SEPARATOR_CHAR) throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherExpectedArgumentSeparator().createWithContext(reader);
      } catch (CommandSyntaxException e) {
        if (errors == null) errors = new LinkedHashMap<>();
        errors.put(child, e); reader.setCursor(cursor); continue;
      }
      context.withCommand(child.getCommand());
      if (potentials == null) potentials = new ArrayList<>(1);
      if (reader.canRead(child.getRedirect() == null ? 2 : 1)) {
        reader.skip();
        if (child.getRedirect() != null) {
          CommandContextBuilder<S> childContext = new CommandContextBuilder<>(this, source, child.getRedirect(), reader.getCursor());
          ParseResults<S> parse = parseNodes(child.getRedirect(), reader, childContext);
          context.withChild(parse.getContext());
          return new ParseResults<>(context, parse.getReader(), parse.getExceptions());
        }
        potentials.add(parseNodes(child, reader, context));
      } else potentials.add(new ParseResults<>(context, reader, Collections.emptyMap()));
    }
    if (potentials != null) {
      if (potentials.size() > 1) potentials.sort((a, b) -> {
        if (!a.getReader().canRead() && b.getReader().canRead()) return -1;
        if (a.getReader().canRead() && !b.getReader().canRead()) return 1;
        if (a.getExceptions().isEmpty() && !b.getExceptions().isEmpty()) return -1;
        if (!a.getExceptions().isEmpty() && b.getExceptions().isEmpty()) return 1;
        return 0;
      });
      return potentials.get(0);
    }
    return new ParseResults<>(contextSoFar, original, errors == null ? Collections.emptyMap() : errors);
  }
}
