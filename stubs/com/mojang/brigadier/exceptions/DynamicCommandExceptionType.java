// Stand-in for Brigadier's DynamicCommandExceptionType: an error whose message takes one value.
package com.mojang.brigadier.exceptions;
import com.mojang.brigadier.*;
import java.util.function.Function;
public class DynamicCommandExceptionType implements CommandExceptionType {
  private final Function<Object, Message> fn;
  public DynamicCommandExceptionType(Function<Object, Message> fn) { this.fn = fn; }
  public CommandSyntaxException create(Object a) { return new CommandSyntaxException(this, fn.apply(a)); }
  public CommandSyntaxException createWithContext(ImmutableStringReader r, Object a) { return new CommandSyntaxException(this, fn.apply(a), r.getString(), r.getCursor()); }
}
