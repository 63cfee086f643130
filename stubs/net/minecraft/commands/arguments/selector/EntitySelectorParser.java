// Stand-in for Minecraft's EntitySelectorParser: reads a player name, a UUID, or @p/@a/@r/@s/@e[type=…,name=…,distance=…,sort=…,limit=…].
package net.minecraft.commands.arguments.selector;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.*;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.*;
import net.minecraft.world.entity.player.Player;
import java.util.*;
import java.util.function.Predicate;
public class EntitySelectorParser {
  public static final DynamicCommandExceptionType f_121192_ = new DynamicCommandExceptionType(t -> Component.m_237110_("argument.entity.selector.unknown", t));
  public static final DynamicCommandExceptionType f_121196_ = new DynamicCommandExceptionType(o -> Component.m_237110_("argument.entity.options.unknown", o));
  public static final SimpleCommandExceptionType f_121189_ = new SimpleCommandExceptionType(Component.m_237115_("argument.entity.invalid"));
  public static final DynamicCommandExceptionType f_121197_ = new DynamicCommandExceptionType(t -> Component.m_237110_("argument.entity.options.type.invalid", t));
  private final StringReader reader;
  public EntitySelectorParser(StringReader r) { reader = r; }
  public EntitySelector m_121377_() throws CommandSyntaxException {
    int start = reader.getCursor();
    if (reader.canRead() && reader.peek() == '@') {
      reader.skip();
      // A bare @ is reported with the unknown-selector message here; Minecraft uses a separate
      // missing-selector error.
      if (!reader.canRead()) throw f_121192_.createWithContext(reader, "@");
      char k = reader.read();
      int limit; boolean players; String order; boolean self = false;
      switch (k) {
        case 'p' -> { limit = 1; players = true; order = "nearest"; }
        case 'a' -> { limit = Integer.MAX_VALUE; players = true; order = "arbitrary"; }
        case 'r' -> { limit = 1; players = true; order = "random"; }
        case 's' -> { limit = 1; players = false; order = "arbitrary"; self = true; }
        case 'e' -> { limit = Integer.MAX_VALUE; players = false; order = "arbitrary"; }
        default -> { reader.setCursor(start); throw f_121192_.createWithContext(reader, "@" + k); }
      }
      Predicate<Entity> pred = e -> true; double min = 0, max = Double.MAX_VALUE;
      if (reader.canRead() && reader.peek() == '[') {
        reader.skip(); reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != ']') {
          int at = reader.getCursor(); String opt = reader.readString(); reader.skipWhitespace(); reader.expect('='); reader.skipWhitespace();
          boolean not = reader.canRead() && reader.peek() == '!'; if (not) reader.skip();
          switch (opt) {
            case "type" -> {
              Predicate<Entity> p;
              if (reader.canRead() && reader.peek() == '#') { reader.skip(); TagKey<EntityType<?>> tag = TagKey.m_203882_(Registries.f_256939_, ResourceLocationArgument.read(reader)); p = e -> BuiltInRegistries.f_256780_.m_263177_(e.m_6095_()).m_203656_(tag); }
              else {
                int t0 = reader.getCursor(); ResourceLocation id = ResourceLocationArgument.read(reader);
                if (!BuiltInRegistries.f_256780_.m_7804_(id)) { reader.setCursor(t0); throw f_121197_.createWithContext(reader, id.toString()); }
                EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(id); p = e -> e.m_6095_() == type;
              }
              Predicate<Entity> q = not ? p.negate() : p; pred = pred.and(q);
            }
            case "name" -> { String n = reader.readString(); Predicate<Entity> p = e -> e.m_7755_().getString().equals(n); pred = pred.and(not ? p.negate() : p); }
            case "distance" -> {
              int d0 = reader.getCursor(); String r = reader.readUnquotedString(); int dots = r.indexOf("..");
              // Negative distances are accepted here, unlike Minecraft, which rejects them with
              // its own error.
              try { if (dots < 0) min = max = Double.parseDouble(r); else { if (dots > 0) min = Double.parseDouble(r.substring(0, dots)); if (dots + 2 < r.length()) max = Double.parseDouble(r.substring(dots + 2)); } }
              catch (NumberFormatException e) { reader.setCursor(d0); throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.readerInvalidDouble().createWithContext(reader, r); }
            }
            // A limit below 1 is not rejected here, unlike Minecraft, which reports it as too
            // small.
            case "limit" -> limit = reader.readInt();
            // An unknown sort value gets the unknown-option message here; Minecraft has a separate
            // sort error.
            case "sort" -> { order = reader.readUnquotedString(); if (!List.of("nearest", "furthest", "random", "arbitrary").contains(order)) throw f_121196_.createWithContext(reader, "sort=" + order); }
            case "tag" -> { String t = reader.readUnquotedString(); Predicate<Entity> p = t.isEmpty() ? e -> e.m_19880_().isEmpty() : e -> e.m_19880_().contains(t); pred = pred.and(not ? p.negate() : p); }
            // Options Minecraft supports beyond these six, such as x, dx, level, gamemode, scores
            // or nbt, fail here as unknown.
            default -> { reader.setCursor(at); throw f_121196_.createWithContext(reader, opt); }
          }
          reader.skipWhitespace();
          // Options without a separating comma are still read, so [limit=1 sort=nearest] parses,
          // while Minecraft demands a comma or closing bracket.
          if (reader.canRead() && reader.peek() == ',') { reader.skip(); reader.skipWhitespace(); }
        }
        reader.expect(']');
      }
      if (players && k != 's') pred = pred.and(e -> e instanceof Player);
      return new EntitySelector(limit, !players || self, players, self, null, null, pred, order, min, max);
    }
    String s = reader.readString();
    try { return new EntitySelector(1, true, false, false, null, UUID.fromString(s), e -> true, "arbitrary", 0, Double.MAX_VALUE); }
    catch (IllegalArgumentException e) {
      if (s.isEmpty() || s.length() > 16) { reader.setCursor(start); throw f_121189_.createWithContext(reader); }
      return new EntitySelector(1, false, true, false, s, null, x -> true, "arbitrary", 0, Double.MAX_VALUE);
    }
  }
}
