// Stand-in helper with no vanilla counterpart: reads data/<ns>/<folder>/**.json from the classpath, as the game's data pack loading would.
package net.minecraft.advancements;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.*;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
public final class DataFiles {
  private DataFiles() {}
  public static Map<ResourceLocation, JsonElement> scan(String folder) {
    Map<ResourceLocation, JsonElement> out = new TreeMap<>(Comparator.comparing(ResourceLocation::toString));
    try {
      Enumeration<URL> roots = DataFiles.class.getClassLoader().getResources("data");
      while (roots.hasMoreElements()) {
        URL u = roots.nextElement(); Path root;
        if (u.getProtocol().equals("jar")) { FileSystem fs; try { fs = FileSystems.newFileSystem(u.toURI(), Map.of()); } catch (FileSystemAlreadyExistsException e) { fs = FileSystems.getFileSystem(u.toURI()); } root = fs.getPath("/data"); }
        else root = Paths.get(u.toURI());
        try (Stream<Path> nss = Files.list(root)) { for (Path ns : (Iterable<Path>) nss::iterator) {
          Path dir = ns.resolve(folder); if (!Files.isDirectory(dir)) continue;
          try (Stream<Path> files = Files.walk(dir)) { for (Path f : (Iterable<Path>) files::iterator) {
            String rel = dir.relativize(f).toString().replace('\\', '/');
            if (!rel.endsWith(".json")) continue;
            ResourceLocation id = new ResourceLocation(ns.getFileName().toString().replace("/", ""), rel.substring(0, rel.length() - 5));
            try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) { out.putIfAbsent(id, JsonParser.parseReader(r)); }
            catch (Exception e) { System.err.println("Couldn't parse data file " + id + " from " + folder + ": " + e); }
          } }
        } }
      }
    } catch (Exception e) { System.err.println("Couldn't scan data/" + folder + ": " + e); }
    return out;
  }
}
