// Stand-in for DataFixerUpper's RecordCodecBuilder: a record codec from named fields and a constructor.
package com.mojang.serialization.codecs;
import com.mojang.serialization.*;
import java.util.*;
import java.util.function.*;
public final class RecordCodecBuilder<O, F> {
  final MapCodec<F> field; final Function<O, F> getter;
  public RecordCodecBuilder(MapCodec<F> field, Function<O, F> getter) { this.field = field; this.getter = getter; }
  public static <O> Codec<O> create(Function<Instance<O>, ? extends Built<O>> builder) { return builder.apply(new Instance<>()).mapCodec().codec(); }
  public interface Built<O> { MapCodec<O> mapCodec(); }
  public static final class Instance<O> {
    public <F1> P1<O, F1> group(RecordCodecBuilder<O, F1> a) { return new P1<>(a); }
    /**
     * Only one- or two-field groups exist here; DataFixerUpper's Instance has group overloads up
     * to sixteen fields.
     */
    public <F1, F2> P2<O, F1, F2> group(RecordCodecBuilder<O, F1> a, RecordCodecBuilder<O, F2> b) { return new P2<>(a, b); }
  }
  public record P1<O, F1>(RecordCodecBuilder<O, F1> a) {
    public Built<O> apply(Instance<O> i, Function<F1, O> make) {
      return () -> new MapCodec<>() {
        public <T> DataResult<O> decode(DynamicOps<T> ops, T m) { return a.field.decode(ops, m).map(make); }
        public <T> void encode(O v, DynamicOps<T> ops, Map<String, T> out) { a.field.encode(a.getter.apply(v), ops, out); }
      };
    }
  }
  public record P2<O, F1, F2>(RecordCodecBuilder<O, F1> a, RecordCodecBuilder<O, F2> b) {
    public Built<O> apply(Instance<O> i, BiFunction<F1, F2, O> make) {
      return () -> new MapCodec<>() {
        // Decoding stops at the first failing field here, unlike DataFixerUpper, which joins both
        // errors.
        public <T> DataResult<O> decode(DynamicOps<T> ops, T m) { return a.field.decode(ops, m).flatMap(x -> b.field.decode(ops, m).map(y -> make.apply(x, y))); }
        public <T> void encode(O v, DynamicOps<T> ops, Map<String, T> out) { a.field.encode(a.getter.apply(v), ops, out); b.field.encode(b.getter.apply(v), ops, out); }
      };
    }
  }
}
