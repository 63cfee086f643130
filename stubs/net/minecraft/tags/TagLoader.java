// Stand-in for Minecraft's TagLoader: a tag's member ids, from data/<ns>/tags/<folder>/<path>.json on the classpath plus the vanilla contents the stand-in defines.
package net.minecraft.tags;
import com.google.gson.*;
import net.minecraft.core.Registry;
import net.minecraft.resources.*;
import java.io.*;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.*;
public class TagLoader {
  private static final Map<TagKey<?>, List<String>> DEFAULTS = new HashMap<>();
  private static final Map<TagKey<?>, Set<ResourceLocation>> CACHE = new HashMap<>();
  private static boolean vanilla;
  public static synchronized <T> TagKey<T> define(TagKey<T> tag, String... entries) { DEFAULTS.computeIfAbsent(tag, k -> new ArrayList<>()).addAll(Arrays.asList(entries)); CACHE.clear(); return tag; }
  static <T> TagKey<T> define(ResourceKey<? extends Registry<T>> reg, String id, String... entries) { return define(TagKey.m_203882_(reg, new ResourceLocation(id)), entries); }
  public static synchronized Set<ResourceLocation> ids(TagKey<?> tag) {
    if (!vanilla) { vanilla = true; for (Class<?> c : List.of(BlockTags.class, ItemTags.class, FluidTags.class, EntityTypeTags.class, DamageTypeTags.class, BiomeTags.class, GameEventTags.class, StructureTags.class)) try { Class.forName(c.getName()); } catch (ClassNotFoundException ignored) {} }
    Set<ResourceLocation> s = CACHE.get(tag);
    if (s == null) { s = new LinkedHashSet<>(); CACHE.put(tag, s); resolve(tag, s, new HashSet<>()); }
    return s;
  }
  private static void resolve(TagKey<?> tag, Set<ResourceLocation> out, Set<TagKey<?>> seen) {
    if (!seen.add(tag)) return;
    List<String> entries = new ArrayList<>(DEFAULTS.getOrDefault(tag, List.of()));
    String path = "data/" + tag.f_203868_().m_135827_() + "/tags/" + folder(tag.f_203867_()) + "/" + tag.f_203868_().m_135815_() + ".json";
    // A read or parse failure only prints to stderr, and the tag keeps whatever was gathered up to
    // that point.
    try {
      for (URL u : Collections.list(TagLoader.class.getClassLoader().getResources(path)))
        try (Reader r = new InputStreamReader(u.openStream(), StandardCharsets.UTF_8)) {
          JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
          if (o.has("replace") && o.get("replace").getAsBoolean()) entries.clear();
          // An object entry's id is added even when it is marked required false, and no entry is
          // checked against a registry. The game's loader, by contrast, drops absent optional ids
          // and fails a tag whose required ids are absent.
          for (JsonElement e : o.getAsJsonArray("values")) entries.add(e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString());
        }
    } catch (IOException | RuntimeException e) { System.err.println("Tag " + tag + ": " + e); }
    for (String e : entries) {
      if (e.startsWith("#")) resolve(TagKey.m_203882_(tag.f_203867_(), new ResourceLocation(e.substring(1))), out, seen);
      else out.add(new ResourceLocation(e));
    }
  }
  static final String[] WOODS = {"oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove", "cherry", "crimson", "warped"}, TREES = {"oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove", "cherry"},
    COLORS = {"white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray", "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"};
  static String[] each(String fmt, String... names) { return Arrays.stream(names).map(n -> fmt.replace("*", n)).toArray(String[]::new); }
  static String[] join(String[]... parts) { return Arrays.stream(parts).flatMap(Arrays::stream).toArray(String[]::new); }
  static String folder(ResourceKey<?> reg) {
    String p = reg.m_135782_().m_135815_();
    return switch (p) { case "block", "item", "entity_type", "fluid", "game_event" -> p + "s"; default -> p; };
  }
}
