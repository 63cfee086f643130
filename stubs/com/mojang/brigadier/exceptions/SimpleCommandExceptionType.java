// Stand-in for Brigadier's SimpleCommandExceptionType: an error with a fixed message.
package com.mojang.brigadier.exceptions;
import com.mojang.brigadier.*;
public class SimpleCommandExceptionType implements CommandExceptionType {
  private final Message message;
  public SimpleCommandExceptionType(Message m) { message = m; }
  public CommandSyntaxException create() { return new CommandSyntaxException(this, message); }
  public CommandSyntaxException createWithContext(ImmutableStringReader r) { return new CommandSyntaxException(this, message, r.getString(), r.getCursor()); }
  public String toString() { return message.getString(); }
}
