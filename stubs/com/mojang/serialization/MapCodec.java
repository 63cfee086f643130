// Stand-in for DataFixerUpper's MapCodec: reads and writes one named field of a map.
package com.mojang.serialization;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.*;
import java.util.function.Function;
public abstract class MapCodec<A> {
  public abstract <T> DataResult<A> decode(DynamicOps<T> ops, T map);
  public abstract <T> void encode(A value, DynamicOps<T> ops, Map<String, T> out);
  public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) { return new RecordCodecBuilder<>(this, getter); }
  public static <A> MapCodec<A> field(String name, Codec<A> c) {
    return new MapCodec<>() {
      public <T> DataResult<A> decode(DynamicOps<T> ops, T map) { return ops.get(map, name).flatMap(v -> c.parse(ops, v)); }
      // An encoding failure silently omits the field here; DataFixerUpper reports it as an error
      // in the returned DataResult.
      public <T> void encode(A v, DynamicOps<T> ops, Map<String, T> out) { c.encodeStart(ops, v).result().ifPresent(t -> out.put(name, t)); }
    };
  }
  public Codec<A> codec() {
    MapCodec<A> self = this;
    return new Codec<>() {
      public <T> DataResult<A> parse(DynamicOps<T> ops, T in) { return self.decode(ops, in); }
      public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A v) { Map<String, T> m = new LinkedHashMap<>(); self.encode(v, ops, m); return DataResult.success(ops.createMap(m)); }
    };
  }
}
