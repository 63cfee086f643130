// Stand-in for DataFixerUpper's Either: a left or a right value.
package com.mojang.datafixers.util;
import java.util.Optional;
import java.util.function.*;
/**
 * Lacks the value-based equals and hashCode of DataFixerUpper's Either.
 */
public final class Either<L, R> {
  private final L l; private final R r;
  private Either(L l, R r) { this.l = l; this.r = r; }
  public static <L, R> Either<L, R> left(L v) { return new Either<>(java.util.Objects.requireNonNull(v), null); }
  public static <L, R> Either<L, R> right(R v) { return new Either<>(null, java.util.Objects.requireNonNull(v)); }
  public Optional<L> left() { return Optional.ofNullable(l); }
  public Optional<R> right() { return Optional.ofNullable(r); }
  public <T> T map(Function<? super L, ? extends T> fl, Function<? super R, ? extends T> fr) { return l != null ? fl.apply(l) : fr.apply(r); }
  public <C> Either<C, R> mapLeft(Function<? super L, ? extends C> f) { return l != null ? left(f.apply(l)) : right(r); }
  public <C> Either<L, C> mapRight(Function<? super R, ? extends C> f) { return l != null ? left(l) : right(f.apply(r)); }
  public Either<L, R> ifLeft(Consumer<? super L> c) { if (l != null) c.accept(l); return this; }
  public Either<L, R> ifRight(Consumer<? super R> c) { if (r != null) c.accept(r); return this; }
  public String toString() { return l != null ? "Left[" + l + "]" : "Right[" + r + "]"; }
}
