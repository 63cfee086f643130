// Stand-in for Brigadier's IntegerArgumentType: an int within bounds.
package com.mojang.brigadier.arguments;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.*;
/**
 * Unlike Brigadier's IntegerArgumentType, equals and hashCode are not overridden, so two
 * integer(0, 5) instances are unequal here.
 */
public class IntegerArgumentType implements ArgumentType<Integer> {
  private final int min, max;
  private IntegerArgumentType(int min, int max) { this.min = min; this.max = max; }
  public static IntegerArgumentType integer() { return integer(Integer.MIN_VALUE); }
  public static IntegerArgumentType integer(int min) { return integer(min, Integer.MAX_VALUE); }
  public static IntegerArgumentType integer(int min, int max) { return new IntegerArgumentType(min, max); }
  public static int getInteger(CommandContext<?> c, String name) { return c.getArgument(name, int.class); }
  public int getMinimum() { return min; }
  public int getMaximum() { return max; }
  public Integer parse(StringReader r) throws CommandSyntaxException {
    int start = r.getCursor(), v = r.readInt();
    if (v < min) { r.setCursor(start); throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.integerTooLow().createWithContext(r, v, min); }
    if (v > max) { r.setCursor(start); throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.integerTooHigh().createWithContext(r, v, max); }
    return v;
  }
  public Collection<String> getExamples() { return List.of("0", "123", "-123"); }
  public String toString() { return min == Integer.MIN_VALUE && max == Integer.MAX_VALUE ? "integer()" : max == Integer.MAX_VALUE ? "integer(" + min + ")" : "integer(" + min + ", " + max + ")"; }
}
