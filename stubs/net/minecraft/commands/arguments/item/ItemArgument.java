// Stand-in for Minecraft's ItemArgument: an item id with optional {nbt}.
package net.minecraft.commands.arguments.item;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.*;
import com.mojang.brigadier.suggestion.*;
import net.minecraft.commands.*;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.registries.*;
import net.minecraft.nbt.*;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.*;
import net.minecraft.world.item.Item;
import java.util.concurrent.CompletableFuture;
public class ItemArgument implements ArgumentType<ItemInput> {
  static final DynamicCommandExceptionType UNKNOWN = new DynamicCommandExceptionType(id -> Component.m_237110_("argument.item.id.invalid", id));
  private final CommandBuildContext context;
  public ItemArgument(CommandBuildContext c) { context = c; }
  public static ItemArgument m_235279_(CommandBuildContext c) { return new ItemArgument(c); }
  public static ItemInput m_120963_(CommandContext<?> c, String name) { return c.getArgument(name, ItemInput.class); }
  public ItemInput parse(StringReader r) throws CommandSyntaxException {
    int start = r.getCursor(); ResourceLocation id = ResourceLocationArgument.read(r);
    var h = (context == null ? BuiltInRegistries.f_257033_.m_255303_() : context.m_227133_(Registries.f_256913_)).m_254902_(ResourceKey.m_135785_(Registries.f_256913_, id));
    if (h.isEmpty()) { r.setCursor(start); throw UNKNOWN.createWithContext(r, id.toString()); }
    CompoundTag tag = r.canRead() && r.peek() == '{' ? new TagParser(r).m_129373_() : null;
    return new ItemInput(h.get(), tag);
  }
  /**
   * Suggestions here list only item ids from the built-in registry and ignore the build context,
   * while Minecraft's ItemArgument draws on that context and also suggests an NBT opening brace.
   */
  public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> c, SuggestionsBuilder b) { return SharedSuggestionProvider.m_82957_(BuiltInRegistries.f_257033_.m_6566_(), b); }
}
