// Stand-in for DataFixerUpper's JsonOps: DynamicOps over gson trees.
package com.mojang.serialization;
import com.google.gson.*;
import java.util.*;
import java.util.stream.*;
public class JsonOps implements DynamicOps<JsonElement> {
  public static final JsonOps INSTANCE = new JsonOps();
  public JsonElement empty() { return JsonNull.INSTANCE; }
  public JsonElement createNumeric(Number n) { return new JsonPrimitive(n); }
  public JsonElement createString(String s) { return new JsonPrimitive(s); }
  public JsonElement createBoolean(boolean b) { return new JsonPrimitive(b); }
  public JsonElement createList(Stream<JsonElement> s) { JsonArray a = new JsonArray(); s.forEach(a::add); return a; }
  public JsonElement createMap(Map<String, JsonElement> m) { JsonObject o = new JsonObject(); m.forEach(o::add); return o; }
  /**
   * A boolean is refused here; DataFixerUpper's JsonOps reads true and false as the numbers 1 and
   * 0.
   */
  public DataResult<Number> getNumberValue(JsonElement e) { return e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? DataResult.success(e.getAsNumber()) : DataResult.error(() -> "Not a number: " + e); }
  public DataResult<String> getStringValue(JsonElement e) { return e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() ? DataResult.success(e.getAsString()) : DataResult.error(() -> "Not a string: " + e); }
  /**
   * DataFixerUpper also accepts a numeric primitive here; this stub refuses it.
   */
  public DataResult<Boolean> getBooleanValue(JsonElement e) { return e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean() ? DataResult.success(e.getAsBoolean()) : DataResult.error(() -> "Not a boolean: " + e); }
  public DataResult<Stream<JsonElement>> getStream(JsonElement e) { return e.isJsonArray() ? DataResult.success(StreamSupport.stream(e.getAsJsonArray().spliterator(), false)) : DataResult.error(() -> "Not a json array: " + e); }
  public DataResult<JsonElement> get(JsonElement e, String k) { return e.isJsonObject() && e.getAsJsonObject().has(k) ? DataResult.success(e.getAsJsonObject().get(k)) : DataResult.error(() -> "No key " + k + " in " + e); }
}
