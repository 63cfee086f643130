// Stand-in for Minecraft's NonNullList: a list that refuses nulls, fixed-size when made with a default.
package net.minecraft.core;
import java.util.*;
public class NonNullList<E> extends AbstractList<E> {
  private final List<E> list; private final E def;
  protected NonNullList(List<E> l, E d) { list = l; def = d; }
  public static <E> NonNullList<E> m_122779_() { return new NonNullList<>(new ArrayList<>(), null); }
  public static <E> NonNullList<E> m_182647_(int n) { return new NonNullList<>(new ArrayList<>(n), null); }
  public static <E> NonNullList<E> m_122780_(int n, E d) { Objects.requireNonNull(d); Object[] a = new Object[n]; Arrays.fill(a, d); @SuppressWarnings("unchecked") List<E> l = (List<E>)Arrays.asList(a); return new NonNullList<>(l, d); }
  @SafeVarargs public static <E> NonNullList<E> m_122783_(E d, E... es) { return new NonNullList<>(Arrays.asList(es), d); }
  public E get(int i) { return list.get(i); }
  public E set(int i, E e) { return list.set(i, Objects.requireNonNull(e)); }
  public void add(int i, E e) { list.add(i, Objects.requireNonNull(e)); }
  public E remove(int i) { return list.remove(i); }
  public int size() { return list.size(); }
  public void clear() { if (def == null) list.clear(); else for (int i = 0; i < size(); i++) set(i, def); }
}
