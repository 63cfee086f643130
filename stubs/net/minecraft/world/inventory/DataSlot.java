// Stand-in for Minecraft's DataSlot: one int a menu tracks.
package net.minecraft.world.inventory;
public abstract class DataSlot {
  public abstract int m_6501_();
  public abstract void m_6422_(int v);
  public static DataSlot m_39401_(ContainerData d, int i) { return new DataSlot() { public int m_6501_() { return d.m_6413_(i); } public void m_6422_(int v) { d.m_8050_(i, v); } }; }
  public static DataSlot m_39406_() { return new DataSlot() { int v; public int m_6501_() { return v; } public void m_6422_(int x) { v = x; } }; }
}
