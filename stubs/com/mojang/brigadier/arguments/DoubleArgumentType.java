// Stand-in for Brigadier's DoubleArgumentType: a double within bounds.
package com.mojang.brigadier.arguments;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
/**
 * Unlike Brigadier, this stub overrides neither getExamples, so the list is empty, nor toString or
 * equals, and has no getMinimum or getMaximum.
 */
public class DoubleArgumentType implements ArgumentType<Double> {
  private final double min, max;
  private DoubleArgumentType(double min, double max) { this.min = min; this.max = max; }
  public static DoubleArgumentType doubleArg() { return doubleArg(-Double.MAX_VALUE); }
  public static DoubleArgumentType doubleArg(double min) { return doubleArg(min, Double.MAX_VALUE); }
  public static DoubleArgumentType doubleArg(double min, double max) { return new DoubleArgumentType(min, max); }
  public static double getDouble(CommandContext<?> c, String name) { return c.getArgument(name, Double.class); }
  public Double parse(StringReader r) throws CommandSyntaxException {
    int start = r.getCursor(); double v = r.readDouble();
    if (v < min) { r.setCursor(start); throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.doubleTooLow().createWithContext(r, v, min); }
    if (v > max) { r.setCursor(start); throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.doubleTooHigh().createWithContext(r, v, max); }
    return v;
  }
}
