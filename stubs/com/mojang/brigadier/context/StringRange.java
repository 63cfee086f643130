// Stand-in for Brigadier's StringRange: a start..end span of the input.
package com.mojang.brigadier.context;
import com.mojang.brigadier.ImmutableStringReader;
public class StringRange {
  private final int start, end;
  public StringRange(int start, int end) { this.start = start; this.end = end; }
  public static StringRange at(int p) { return new StringRange(p, p); }
  public static StringRange between(int s, int e) { return new StringRange(s, e); }
  public static StringRange encompassing(StringRange a, StringRange b) { return new StringRange(Math.min(a.start, b.start), Math.max(a.end, b.end)); }
  public int getStart() { return start; }
  public int getEnd() { return end; }
  public String get(ImmutableStringReader r) { return r.getString().substring(start, end); }
  public String get(String s) { return s.substring(start, end); }
  public boolean isEmpty() { return start == end; }
  public int getLength() { return end - start; }
  public boolean equals(Object o) { return o instanceof StringRange r && r.start == start && r.end == end; }
  /**
   * This yields 31*start+end, which is 961 less than Brigadier's Objects.hash(start, end), though
   * equal ranges still hash alike.
   */
  public int hashCode() { return start * 31 + end; }
  public String toString() { return "StringRange{start=" + start + ", end=" + end + "}"; }
}
