// Stand-in for Minecraft's EntitySelector: a player name / UUID, or @p @a @r @s @e with type, name, distance, sort and limit options, resolved against the source.
package net.minecraft.commands.arguments.selector;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import java.util.*;
import java.util.function.Predicate;
public class EntitySelector {
  final int maxResults; final boolean includesEntities, playersOnly, currentEntity; final String playerName; final UUID uuid; final Predicate<Entity> predicate; final String order; final double minDist, maxDist;
  EntitySelector(int max, boolean entities, boolean playersOnly, boolean self, String name, UUID uuid, Predicate<Entity> pred, String order, double minDist, double maxDist) {
    maxResults = max; includesEntities = entities; this.playersOnly = playersOnly; currentEntity = self; playerName = name; this.uuid = uuid; predicate = pred; this.order = order; this.minDist = minDist; this.maxDist = maxDist;
  }
  public int m_175138_() { return maxResults; }
  public boolean m_121136_() { return includesEntities; }
  public boolean isSelfSelector() { return currentEntity; }
  /**
   * No permission-level check is made before resolving, unlike Minecraft, which rejects selectors
   * from sources below level 2.
   */
  public List<? extends Entity> m_121160_(CommandSourceStack s) throws CommandSyntaxException {
    var server = s.m_81377_();
    if (playerName != null) { ServerPlayer p = server.m_6846_().m_11255_(playerName); return p == null ? List.of() : List.of(p); }
    if (uuid != null) {
      for (ServerPlayer p : server.m_6846_().m_11314_()) if (p.m_20148_().equals(uuid)) return List.of(p);
      for (Entity e : s.m_81372_().m_8583_()) if (e.m_20148_().equals(uuid)) return List.of(e);
      return List.of();
    }
    Vec3 at = s.m_81371_(); List<Entity> found = new ArrayList<>();
    if (currentEntity) { Entity e = s.m_81373_(); if (e != null && test(e, at)) found.add(e); return found; }
    // Players and entities are sought only in the source's level here, whereas Minecraft searches
    // every level unless a position, distance or volume option confines it.
    if (playersOnly) { for (ServerPlayer p : server.m_6846_().m_11314_()) if (p.m_9236_() == s.m_81372_() && test(p, at)) found.add(p); }
    else for (Entity e : s.m_81372_().m_8583_()) if (test(e, at)) found.add(e);
    switch (order) {
      case "nearest" -> found.sort(Comparator.comparingDouble(e -> e.m_20238_(at)));
      case "furthest" -> found.sort(Comparator.comparingDouble(e -> -e.m_20238_(at)));
      case "random" -> Collections.shuffle(found);
      default -> {}
    }
    return found.size() > maxResults ? found.subList(0, maxResults) : found;
  }
  private boolean test(Entity e, Vec3 at) { if (!e.m_6084_()) return false; double d = e.m_20238_(at); return d >= minDist * minDist && d <= maxDist * maxDist && predicate.test(e); }
  public Entity m_121139_(CommandSourceStack s) throws CommandSyntaxException {
    List<? extends Entity> l = m_121160_(s);
    if (l.isEmpty()) throw EntityArgument.f_91439_.create();
    if (l.size() > 1) throw EntityArgument.f_91436_.create();
    return l.get(0);
  }
  public List<ServerPlayer> m_121166_(CommandSourceStack s) throws CommandSyntaxException { List<ServerPlayer> out = new ArrayList<>(); for (Entity e : m_121160_(s)) if (e instanceof ServerPlayer p) out.add(p); return out; }
  public ServerPlayer m_121163_(CommandSourceStack s) throws CommandSyntaxException {
    List<ServerPlayer> l = m_121166_(s);
    if (l.size() != 1) throw EntityArgument.f_91440_.create();
    return l.get(0);
  }
}
