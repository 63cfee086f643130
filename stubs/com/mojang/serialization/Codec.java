// Stand-in for DataFixerUpper's Codec: two-way conversion between a value and a data format through DynamicOps.
package com.mojang.serialization;
import java.util.*;
import java.util.function.Function;
public interface Codec<A> {
  <T> DataResult<A> parse(DynamicOps<T> ops, T input);
  <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value);
  default MapCodec<A> fieldOf(String name) { return MapCodec.field(name, this); }
  default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
    Codec<A> self = this;
    return new Codec<>() {
      public <T> DataResult<S> parse(DynamicOps<T> ops, T in) { return self.parse(ops, in).map(to); }
      public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S v) { return self.encodeStart(ops, from.apply(v)); }
    };
  }
  default Codec<List<A>> listOf() {
    Codec<A> self = this;
    return new Codec<>() {
      public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T in) {
        // Stops at the first failing element and returns only its error; DataFixerUpper reads
        // every element and keeps the good ones as a partial result.
        return ops.getStream(in).flatMap(s -> { List<A> out = new ArrayList<>(); for (T t : s.toList()) { DataResult<A> r = self.parse(ops, t); if (r.error().isPresent()) return DataResult.error(() -> r.error().get()); out.add(r.result().get()); } return DataResult.success(out); });
      }
      // A failing element becomes ops.empty() in a list that still succeeds; DataFixerUpper
      // carries the element's error into the result.
      public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> v) { return DataResult.success(ops.createList(v.stream().map(a -> self.encodeStart(ops, a).result().orElse(ops.empty())))); }
    };
  }
  Codec<String> STRING = new Codec<>() {
    public <T> DataResult<String> parse(DynamicOps<T> ops, T in) { return ops.getStringValue(in); }
    public <T> DataResult<T> encodeStart(DynamicOps<T> ops, String v) { return DataResult.success(ops.createString(v)); }
  };
  Codec<Number> NUMBER = new Codec<>() {
    public <T> DataResult<Number> parse(DynamicOps<T> ops, T in) { return ops.getNumberValue(in); }
    public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Number v) { return DataResult.success(ops.createNumeric(v)); }
  };
  Codec<Integer> INT = NUMBER.xmap(Number::intValue, i -> i);
  Codec<Long> LONG = NUMBER.xmap(Number::longValue, i -> i);
  Codec<Float> FLOAT = NUMBER.xmap(Number::floatValue, i -> i);
  Codec<Double> DOUBLE = NUMBER.xmap(Number::doubleValue, i -> i);
  Codec<Boolean> BOOL = new Codec<>() {
    public <T> DataResult<Boolean> parse(DynamicOps<T> ops, T in) { return ops.getBooleanValue(in); }
    public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Boolean v) { return DataResult.success(ops.createBoolean(v)); }
  };
}
