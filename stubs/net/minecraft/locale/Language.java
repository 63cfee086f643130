// Stand-in for Minecraft's Language: en_us strings from every assets/<ns>/lang/en_us.json on the classpath, plus the few vanilla strings the stand-in prints; vanilla item/block/entity names read as their title-cased ids, other unknown keys as themselves.
package net.minecraft.locale;
import com.google.gson.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.jar.*;
public abstract class Language {
  private static volatile Language instance;
  public static Language m_128107_() { if (instance == null) synchronized (Language.class) { if (instance == null) instance = m_128118_(); } return instance; }
  public static void m_128114_(Language l) { instance = l; }
  public abstract String m_118919_(String key, String fallback);
  public String m_6834_(String key) { return m_118919_(key, key); }
  public abstract boolean m_6722_(String key);
  private static String vanillaName(String key, String fb) {
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?:item|block|entity)\\.minecraft\\.(?:villager\\.)?([a-z0-9_]+)").matcher(key);
    if (!m.matches()) return fb;
    StringBuilder b = new StringBuilder();
    for (String w : m.group(1).split("_")) if (!w.isEmpty()) b.append(b.length() > 0 ? " " : "").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
    return b.toString();
  }
  /**
   * The game's default language reads only the vanilla en_us file. This stub starts from its own
   * few strings and merges every en_us.json found under assets on the classpath, in path order, so
   * a later file wins on a duplicate key.
   */
  private static Language m_128118_() {
    Map<String, String> map = new HashMap<>(Vanilla.TEXT);
    Set<String> files = new TreeSet<>();
    try {
      Enumeration<URL> roots = Language.class.getClassLoader().getResources("assets");
      while (roots.hasMoreElements()) {
        URL u = roots.nextElement();
        if ("file".equals(u.getProtocol())) {
          File[] ns = new File(u.toURI()).listFiles();
          if (ns != null) for (File d : ns) if (new File(d, "lang/en_us.json").isFile()) files.add("assets/" + d.getName() + "/lang/en_us.json");
        } else if ("jar".equals(u.getProtocol())) {
          String p = u.getPath(); File jar = new File(new URI(p.substring(0, p.indexOf("!/"))));
          try (JarFile jf = new JarFile(jar)) { for (JarEntry e : Collections.list(jf.entries())) if (e.getName().matches("assets/[^/]+/lang/en_us\\.json")) files.add(e.getName()); }
        }
      }
      for (String f : files) for (URL u : Collections.list(Language.class.getClassLoader().getResources(f)))
        try (Reader r = new InputStreamReader(u.openStream(), StandardCharsets.UTF_8)) { for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(r).getAsJsonObject().entrySet()) map.put(e.getKey(), e.getValue().getAsString()); }
    } catch (IOException | URISyntaxException | RuntimeException e) { System.err.println("Language: " + e); }
    return new Language() {
      // The game answers the fallback for a missing key. Here, an unknown item, block or entity
      // key that is asked with itself as the fallback gets its id in title case, so
      // item.minecraft.iron_ingot reads Iron Ingot.
      public String m_118919_(String key, String fb) { String v = map.get(key); return v != null ? v : key.equals(fb) ? vanillaName(key, fb) : fb; }
      public boolean m_6722_(String key) { return map.containsKey(key); }
    };
  }
}
