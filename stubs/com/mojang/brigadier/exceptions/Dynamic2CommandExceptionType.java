// Stand-in for Brigadier's Dynamic2CommandExceptionType: an error whose message takes two values.
package com.mojang.brigadier.exceptions;
import com.mojang.brigadier.*;
public class Dynamic2CommandExceptionType implements CommandExceptionType {
  public interface Function { Message apply(Object a, Object b); }
  private final Function fn;
  public Dynamic2CommandExceptionType(Function fn) { this.fn = fn; }
  public CommandSyntaxException create(Object a, Object b) { return new CommandSyntaxException(this, fn.apply(a, b)); }
  public CommandSyntaxException createWithContext(ImmutableStringReader r, Object a, Object b) { return new CommandSyntaxException(this, fn.apply(a, b), r.getString(), r.getCursor()); }
}
