// Stand-in for Minecraft's ProfilerFiller: named timing sections (nothing is measured here).
package net.minecraft.util.profiling;
public interface ProfilerFiller {
  void m_6180_(String name);
  void m_7238_();
  default void m_6182_(String name) { m_7238_(); m_6180_(name); }
}
