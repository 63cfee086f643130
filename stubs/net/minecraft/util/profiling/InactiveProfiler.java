// Stand-in for Minecraft's InactiveProfiler: a profiler that records nothing.
package net.minecraft.util.profiling;
public class InactiveProfiler implements ProfilerFiller {
  public static final InactiveProfiler f_18554_ = new InactiveProfiler();
  public void m_6180_(String name) {}
  public void m_7238_() {}
}
