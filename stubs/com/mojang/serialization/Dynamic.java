// Stand-in for DataFixerUpper's Dynamic: a value with the DynamicOps that read it.
package com.mojang.serialization;
public class Dynamic<T> {
  private final DynamicOps<T> ops; private final T value;
  public Dynamic(DynamicOps<T> ops, T value) { this.ops = ops; this.value = value == null ? ops.empty() : value; }
  public DynamicOps<T> getOps() { return ops; }
  public T getValue() { return value; }
  /**
   * DataFixerUpper returns OptionalDynamic here.
   */
  public Dynamic<T> get(String key) { return new Dynamic<>(ops, ops.get(value, key).result().orElse(ops.empty())); }
  public <A> DataResult<A> read(Codec<A> codec) { return codec.parse(ops, value); }
}
