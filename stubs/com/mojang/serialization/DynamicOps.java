// Stand-in for DataFixerUpper's DynamicOps: how a data format (JSON, NBT) builds and reads values.
package com.mojang.serialization;
import java.util.*;
import java.util.stream.Stream;
public interface DynamicOps<T> {
  T empty();
  T createNumeric(Number n);
  T createString(String s);
  T createList(Stream<T> items);
  T createMap(Map<String, T> entries);
  /**
   * DataFixerUpper creates a byte, not an int.
   */
  default T createBoolean(boolean b) { return createNumeric(b ? 1 : 0); }
  default T createInt(int i) { return createNumeric(i); }
  DataResult<Number> getNumberValue(T in);
  DataResult<String> getStringValue(T in);
  DataResult<Stream<T>> getStream(T in);
  DataResult<T> get(T in, String key);
  default DataResult<Boolean> getBooleanValue(T in) { return getNumberValue(in).map(n -> n.intValue() != 0); }
}
