// Stand-in for Minecraft's IdMap: values numbered by id.
package net.minecraft.core;
public interface IdMap<T> extends Iterable<T> {
  int m_7447_(T v);
  T m_7942_(int id);
  int m_13562_();
}
