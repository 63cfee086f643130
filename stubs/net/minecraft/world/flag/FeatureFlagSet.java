// Stand-in for Minecraft's FeatureFlagSet: the experimental features switched on (none here beyond vanilla).
package net.minecraft.world.flag;
public final class FeatureFlagSet {
  private final long mask;
  FeatureFlagSet(long mask) { this.mask = mask; }
  public boolean m_246271_(FeatureFlagSet o) { return (o.mask & ~mask) == 0; }
}
