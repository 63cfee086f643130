// Stand-in for DataFixerUpper's DataResult: a decoded/encoded value or an error message.
package com.mojang.serialization;
import java.util.Optional;
import java.util.function.*;
public final class DataResult<R> {
  private final R value; private final String error;
  private DataResult(R v, String e) { value = v; error = e; }
  public static <R> DataResult<R> success(R v) { return new DataResult<>(v, null); }
  public static <R> DataResult<R> error(Supplier<String> msg) { return new DataResult<>(null, msg.get()); }
  public Optional<R> result() { return error == null ? Optional.ofNullable(value) : Optional.empty(); }
  public Optional<String> error() { return Optional.ofNullable(error); }
  public <T> DataResult<T> map(Function<? super R, ? extends T> f) { return error == null ? success(f.apply(value)) : new DataResult<>(null, error); }
  public <T> DataResult<T> flatMap(Function<? super R, DataResult<T>> f) { return error == null ? f.apply(value) : new DataResult<>(null, error); }
  public Optional<R> resultOrPartial(Consumer<String> onError) { if (error != null) onError.accept(error); return result(); }
  /**
   * Ignores partial and, on error, always throws after onError; DataFixerUpper with partial true
   * returns a partial value when one exists.
   */
  public R getOrThrow(boolean partial, Consumer<String> onError) { if (error != null) { onError.accept(error); throw new RuntimeException(error); } return value; }
  public String toString() { return error == null ? "DataResult.Success[" + value + "]" : "DataResult.Error['" + error + "']"; }
}
