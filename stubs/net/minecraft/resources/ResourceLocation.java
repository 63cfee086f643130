// Stand-in for Minecraft's ResourceLocation: a namespace:path id with the game's character rules.
package net.minecraft.resources;
import com.mojang.serialization.Codec;
public class ResourceLocation implements Comparable<ResourceLocation> {
  /**
   * Decoding uses xmap, so a bad id throws here instead of giving the error result that the game's
   * codec returns.
   */
  public static final Codec<ResourceLocation> f_135803_ = Codec.STRING.xmap(ResourceLocation::new, ResourceLocation::toString);
  private final String ns, path;
  public ResourceLocation(String id) { this(split(id)); }
  private ResourceLocation(String[] p) { this(p[0], p[1]); }
  public ResourceLocation(String ns, String path) {
    if (!ns.chars().allMatch(c -> c == '_' || c == '-' || c == '.' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')))
      throw new net.minecraft.ResourceLocationException("Non [a-z0-9_.-] character in namespace of location: " + ns + ":" + path);
    if (!path.chars().allMatch(c -> c == '_' || c == '-' || c == '.' || c == '/' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')))
      throw new net.minecraft.ResourceLocationException("Non [a-z0-9/._-] character in path of location: " + ns + ":" + path);
    // An empty namespace becomes minecraft here even when it is passed to this two-argument
    // constructor; the game keeps it empty there.
    this.ns = ns.isEmpty() ? "minecraft" : ns; this.path = path;
  }
  static String[] split(String id) { int i = id.indexOf(':'); return i < 0 ? new String[]{"minecraft", id} : new String[]{id.substring(0, i), id.substring(i + 1)}; }
  public static ResourceLocation m_135820_(String id) { try { return new ResourceLocation(id); } catch (RuntimeException e) { return null; } }
  public static ResourceLocation m_135822_(String id, char sep) { int i = id.indexOf(sep); return i < 0 ? new ResourceLocation("minecraft", id) : new ResourceLocation(id.substring(0, i), id.substring(i + 1)); }
  public String m_135815_() { return path; }
  public String m_135827_() { return ns; }
  public ResourceLocation m_247449_(String p) { return new ResourceLocation(ns, p); }
  public ResourceLocation m_266382_(String pre) { return new ResourceLocation(ns, pre + path); }
  public String m_214298_() { return ns + "." + path; }
  public String toString() { return ns + ":" + path; }
  public boolean equals(Object o) { return o instanceof ResourceLocation r && r.ns.equals(ns) && r.path.equals(path); }
  public int hashCode() { return 31 * ns.hashCode() + path.hashCode(); }
  public int compareTo(ResourceLocation o) { int c = path.compareTo(o.path); return c != 0 ? c : ns.compareTo(o.ns); }
}
