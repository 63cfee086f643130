// Stand-in for Minecraft's FeatureFlags: only the vanilla feature set.
package net.minecraft.world.flag;
public class FeatureFlags {
  public static final FeatureFlagSet f_244332_ = new FeatureFlagSet(1L), f_244280_ = f_244332_;
}
