// Stand-in for Minecraft's TooltipFlag: whether advanced tooltips are on.
package net.minecraft.world.item;
public interface TooltipFlag {
  TooltipFlag.Default f_256752_ = new Default(false, false), f_256730_ = new Default(true, false);
  boolean m_7050_();
  boolean m_257552_();
  record Default(boolean advanced, boolean creative) implements TooltipFlag {
    public boolean m_7050_() { return advanced; }
    public boolean m_257552_() { return creative; }
    public Default m_257777_() { return new Default(advanced, true); }
  }
}
