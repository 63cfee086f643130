// Stand-in for Minecraft's Fluids: empty, water and lava (still and flowing), registered under their ids.
package net.minecraft.world.level.material;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.*;
import net.minecraft.world.level.block.*;
import net.minecraft.world.level.block.state.BlockState;
public class Fluids {
  public static final Fluid f_76191_ = reg("empty", new Fluid() {
    public boolean m_7444_(FluidState s) { return false; }
    public int m_7430_(FluidState s) { return 0; }
    protected BlockState m_5804_(FluidState s) { return Blocks.f_50016_.m_49966_(); }
  });
  public static final FlowingFluid f_76192_ = reg("flowing_water", new Flow(true)), f_76193_ = reg("water", new Src(true)), f_76194_ = reg("flowing_lava", new Flow(false)), f_76195_ = reg("lava", new Src(false));
  private static <T extends Fluid> T reg(String id, T f) { return Registry.m_122961_(BuiltInRegistries.f_257020_, id, f); }
  /**
   * Water and lava share these two classes and differ only in block and partner fluids; vanilla
   * gives them separate classes with their own tick delays and spreading.
   */
  private static final class Src extends FlowingFluid {
    private final boolean water; Src(boolean w) { water = w; }
    public Fluid m_5613_() { return water ? f_76192_ : f_76194_; }
    public Fluid m_5615_() { return water ? f_76193_ : f_76195_; }
    protected Block block() { return water ? Blocks.f_49990_ : Blocks.f_49991_; }
  }
  private static final class Flow extends FlowingFluid.Flowing {
    private final boolean water; Flow(boolean w) { water = w; }
    public Fluid m_5613_() { return water ? f_76192_ : f_76194_; }
    public Fluid m_5615_() { return water ? f_76193_ : f_76195_; }
    protected Block block() { return water ? Blocks.f_49990_ : Blocks.f_49991_; }
  }
}
