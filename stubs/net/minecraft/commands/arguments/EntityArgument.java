// Stand-in for Minecraft's EntityArgument: one or many entities or players, by name, UUID or selector.
package net.minecraft.commands.arguments;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.*;
import com.mojang.brigadier.suggestion.*;
import net.minecraft.commands.*;
import net.minecraft.commands.arguments.selector.*;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import java.util.*;
import java.util.concurrent.CompletableFuture;
public class EntityArgument implements ArgumentType<EntitySelector> {
  public static final SimpleCommandExceptionType f_91436_ = new SimpleCommandExceptionType(Component.m_237115_("argument.entity.toomany")), f_91437_ = new SimpleCommandExceptionType(Component.m_237115_("argument.player.toomany")),
    f_91438_ = new SimpleCommandExceptionType(Component.m_237115_("argument.player.entities")), f_91439_ = new SimpleCommandExceptionType(Component.m_237115_("argument.entity.notfound.entity")),
    f_91440_ = new SimpleCommandExceptionType(Component.m_237115_("argument.entity.notfound.player"));
  private final boolean single, playersOnly;
  protected EntityArgument(boolean single, boolean playersOnly) { this.single = single; this.playersOnly = playersOnly; }
  public static EntityArgument m_91449_() { return new EntityArgument(true, false); }
  public static EntityArgument m_91460_() { return new EntityArgument(false, false); }
  public static EntityArgument m_91466_() { return new EntityArgument(true, true); }
  public static EntityArgument m_91470_() { return new EntityArgument(false, true); }
  public static Entity m_91452_(CommandContext<CommandSourceStack> c, String n) throws CommandSyntaxException { return c.getArgument(n, EntitySelector.class).m_121139_(c.getSource()); }
  public static Collection<? extends Entity> m_91461_(CommandContext<CommandSourceStack> c, String n) throws CommandSyntaxException { Collection<? extends Entity> l = m_91467_(c, n); if (l.isEmpty()) throw f_91439_.create(); return l; }
  public static Collection<? extends Entity> m_91467_(CommandContext<CommandSourceStack> c, String n) throws CommandSyntaxException { return c.getArgument(n, EntitySelector.class).m_121160_(c.getSource()); }
  public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> c, String n) throws CommandSyntaxException { return c.getArgument(n, EntitySelector.class).m_121163_(c.getSource()); }
  public static Collection<ServerPlayer> m_91477_(CommandContext<CommandSourceStack> c, String n) throws CommandSyntaxException { List<ServerPlayer> l = c.getArgument(n, EntitySelector.class).m_121166_(c.getSource()); if (l.isEmpty()) throw f_91440_.create(); return l; }
  public EntitySelector parse(StringReader r) throws CommandSyntaxException {
    int start = r.getCursor(); EntitySelector s = new EntitySelectorParser(r).m_121377_();
    if (s.m_175138_() > 1 && single) { r.setCursor(start); throw playersOnly ? f_91437_.createWithContext(r) : f_91436_.createWithContext(r); }
    if (s.m_121136_() && playersOnly && !s.isSelfSelector()) { r.setCursor(start); throw f_91438_.createWithContext(r); }
    return s;
  }
  public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> c, SuggestionsBuilder b) {
    // Offers a fixed selector list plus the source's player names and ignores text typed inside a
    // selector. Minecraft's parses the partial input to suggest selector options as well, and
    // returns no suggestions when the source is not a SharedSuggestionProvider.
    List<String> l = new ArrayList<>(List.of("@p", "@a", "@r", "@s")); if (!playersOnly) l.add("@e");
    if (c.getSource() instanceof SharedSuggestionProvider p) l.addAll(p.m_5982_());
    return SharedSuggestionProvider.m_82970_(l, b);
  }
  public Collection<String> getExamples() { return List.of("Player", "0123", "@e", "@e[type=foo]", "dd12be42-52a9-4a91-a8a1-11c01849e498"); }
}
