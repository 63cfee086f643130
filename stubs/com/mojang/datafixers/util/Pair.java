// Stand-in for DataFixerUpper's Pair: two values.
package com.mojang.datafixers.util;
import java.util.Objects;
import java.util.function.Function;
public class Pair<F, S> {
  private final F first; private final S second;
  public Pair(F f, S s) { first = f; second = s; }
  public static <F, S> Pair<F, S> of(F f, S s) { return new Pair<>(f, s); }
  public F getFirst() { return first; }
  public S getSecond() { return second; }
  public <F2> Pair<F2, S> mapFirst(Function<? super F, ? extends F2> fn) { return of(fn.apply(first), second); }
  public <S2> Pair<F, S2> mapSecond(Function<? super S, ? extends S2> fn) { return of(first, fn.apply(second)); }
  public boolean equals(Object o) { return o instanceof Pair<?, ?> p && Objects.equals(p.first, first) && Objects.equals(p.second, second); }
  public int hashCode() { return Objects.hash(first, second); }
  public String toString() { return "(" + first + ", " + second + ")"; }
}
