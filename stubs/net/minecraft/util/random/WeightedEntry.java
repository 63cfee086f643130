// Stand-in for Minecraft's WeightedEntry: something with a weight.
package net.minecraft.util.random;
public interface WeightedEntry {
  Weight m_142631_();
  class IntrusiveBase implements WeightedEntry {
    private final Weight weight;
    public IntrusiveBase(int w) { this(Weight.m_146282_(w)); }
    public IntrusiveBase(Weight w) { weight = w; }
    public Weight m_142631_() { return weight; }
  }
}
