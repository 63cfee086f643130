// Stand-in for Minecraft's GsonHelper: typed reads from gson JSON objects.
package net.minecraft.util;
import com.google.gson.*;
import java.io.Reader;
public class GsonHelper {
  static JsonSyntaxException miss(String n, String t) { return new JsonSyntaxException("Missing " + n + ", expected to find " + t); }
  public static JsonElement m_289747_(JsonObject o, String n) { JsonElement e = o.get(n); if (e == null || e.isJsonNull()) throw new JsonSyntaxException("Missing field " + n); return e; }
  public static boolean m_13900_(JsonObject o, String n) { return o.has(n) && o.get(n).isJsonPrimitive() && o.get(n).getAsJsonPrimitive().isString(); }
  public static String m_13805_(JsonElement e, String n) { if (e.isJsonPrimitive()) return e.getAsString(); throw new JsonSyntaxException("Expected " + n + " to be a string"); }
  public static String m_13906_(JsonObject o, String n) { if (!o.has(n)) throw miss(n, "a string"); return m_13805_(o.get(n), n); }
  public static String m_13851_(JsonObject o, String n, String d) { return o.has(n) ? m_13805_(o.get(n), n) : d; }
  /**
   * Values of the wrong kind reach gson's getters directly, so they throw gson's own exceptions
   * rather than the JsonSyntaxException the game's helper throws. The same holds for the int,
   * boolean and float reads with defaults below.
   */
  public static int m_13927_(JsonObject o, String n) { if (!o.has(n)) throw miss(n, "an int"); return o.get(n).getAsInt(); }
  public static int m_13824_(JsonObject o, String n, int d) { return o.has(n) ? o.get(n).getAsInt() : d; }
  public static boolean m_13855_(JsonObject o, String n, boolean d) { return o.has(n) ? o.get(n).getAsBoolean() : d; }
  public static float m_13820_(JsonObject o, String n, float d) { return o.has(n) ? o.get(n).getAsFloat() : d; }
  public static JsonObject m_13918_(JsonElement e, String n) { if (e.isJsonObject()) return e.getAsJsonObject(); throw new JsonSyntaxException("Expected " + n + " to be a JsonObject"); }
  public static JsonObject m_13930_(JsonObject o, String n) { if (!o.has(n)) throw miss(n, "a JsonObject"); return m_13918_(o.get(n), n); }
  public static JsonArray m_13924_(JsonElement e, String n) { if (e.isJsonArray()) return e.getAsJsonArray(); throw new JsonSyntaxException("Expected " + n + " to be a JsonArray"); }
  public static JsonArray m_13933_(JsonObject o, String n) { if (!o.has(n)) throw miss(n, "a JsonArray"); return m_13924_(o.get(n), n); }
  public static JsonArray m_13832_(JsonObject o, String n, JsonArray d) { return o.has(n) ? m_13924_(o.get(n), n) : d; }
  public static JsonObject m_13859_(Reader r) { return JsonParser.parseReader(r).getAsJsonObject(); }
  public static JsonObject m_13869_(String s) { return JsonParser.parseString(s).getAsJsonObject(); }
}
