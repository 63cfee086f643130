// Stand-in for Minecraft's TimeArgument: a duration in ticks, with optional d/s/t unit.
package net.minecraft.commands.arguments;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.*;
import net.minecraft.network.chat.Component;
public class TimeArgument implements ArgumentType<Integer> {
  private static final SimpleCommandExceptionType UNIT = new SimpleCommandExceptionType(Component.m_237115_("argument.time.invalid_unit"));
  private static final Dynamic2CommandExceptionType LOW = new Dynamic2CommandExceptionType((min, found) -> Component.m_237110_("argument.time.tick_count_too_low", min, found));
  public static TimeArgument m_113037_() { return new TimeArgument(); }
  public Integer parse(StringReader r) throws CommandSyntaxException {
    float f = r.readFloat(); String u = r.readUnquotedString();
    int mul = switch (u) { case "d" -> 24000; case "s" -> 20; case "t", "" -> 1; default -> throw UNIT.create(); };
    int t = Math.round(f * mul);
    if (t < 0) throw LOW.create(0, t);
    return t;
  }
}
