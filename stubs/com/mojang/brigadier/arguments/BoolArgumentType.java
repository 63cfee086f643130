// Stand-in for Brigadier's BoolArgumentType: true or false.
package com.mojang.brigadier.arguments;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.*;
import java.util.*;
import java.util.concurrent.CompletableFuture;
public class BoolArgumentType implements ArgumentType<Boolean> {
  private BoolArgumentType() {}
  public static BoolArgumentType bool() { return new BoolArgumentType(); }
  public static boolean getBool(CommandContext<?> c, String name) { return c.getArgument(name, Boolean.class); }
  public Boolean parse(StringReader r) throws CommandSyntaxException { return r.readBoolean(); }
  public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> c, SuggestionsBuilder b) {
    if ("true".startsWith(b.getRemainingLowerCase())) b.suggest("true");
    if ("false".startsWith(b.getRemainingLowerCase())) b.suggest("false");
    return b.buildFuture();
  }
  public Collection<String> getExamples() { return List.of("true", "false"); }
}
