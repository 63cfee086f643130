// Stand-in for Brigadier's StringArgumentType: a word, a possibly quoted string, or the rest of the line.
package com.mojang.brigadier.arguments;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.*;
public class StringArgumentType implements ArgumentType<String> {
  public enum StringType { SINGLE_WORD, QUOTABLE_PHRASE, GREEDY_PHRASE }
  private final StringType type;
  private StringArgumentType(StringType t) { type = t; }
  public static StringArgumentType word() { return new StringArgumentType(StringType.SINGLE_WORD); }
  public static StringArgumentType string() { return new StringArgumentType(StringType.QUOTABLE_PHRASE); }
  public static StringArgumentType greedyString() { return new StringArgumentType(StringType.GREEDY_PHRASE); }
  public static String getString(CommandContext<?> c, String name) { return c.getArgument(name, String.class); }
  public StringType getType() { return type; }
  public String parse(StringReader r) throws CommandSyntaxException {
    if (type == StringType.GREEDY_PHRASE) { String s = r.getRemaining(); r.setCursor(r.getTotalLength()); return s; }
    return type == StringType.SINGLE_WORD ? r.readUnquotedString() : r.readString();
  }
  public Collection<String> getExamples() { return type == StringType.SINGLE_WORD ? List.of("word", "words_with_underscores") : type == StringType.QUOTABLE_PHRASE ? List.of("\"quoted phrase\"", "word", "\"\"") : List.of("word", "words with spaces", "\"and symbols\""); }
  public String toString() { return "string()"; }
}
