// Stand-in for Minecraft's BlockStateArgument: a block state with properties and NBT.
package net.minecraft.commands.arguments.blocks;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.*;
import net.minecraft.commands.*;
import net.minecraft.core.registries.BuiltInRegistries;
import java.util.concurrent.CompletableFuture;
public class BlockStateArgument implements ArgumentType<BlockInput> {
  public static BlockStateArgument m_234650_(CommandBuildContext c) { return new BlockStateArgument(); }
  public static BlockInput m_116123_(CommandContext<CommandSourceStack> c, String name) { return c.getArgument(name, BlockInput.class); }
  public BlockInput parse(StringReader r) throws CommandSyntaxException { return BlockStateParser.read(r); }
  /**
   * Suggests block ids only; Minecraft's also suggests the properties and values that may follow
   * the id.
   */
  public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> c, SuggestionsBuilder b) { return SharedSuggestionProvider.m_82957_(BuiltInRegistries.f_256975_.m_6566_(), b); }
}
