// Stand-in for Minecraft's FlowingFluid: a source/flowing pair with amount 1..8 and a falling flag (no flow simulation).
package net.minecraft.world.level.material;
import net.minecraft.world.level.block.*;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.block.state.properties.*;
/**
 * Unlike vanilla, there is no tick, spreading or source-forming logic; the class only maps between
 * amounts, the falling flag and legacy block levels.
 */
public abstract class FlowingFluid extends Fluid {
  public static final BooleanProperty f_75947_ = BlockStateProperties.f_61434_;
  public static final IntegerProperty f_75948_ = BlockStateProperties.f_61420_;
  protected FlowingFluid() { m_76142_(m_76145_().m_61124_(f_75947_, false)); }
  protected void m_7180_(StateDefinition.Builder<Fluid, FluidState> b) { b.m_61104_(f_75947_); }
  public abstract Fluid m_5613_();
  public abstract Fluid m_5615_();
  public FluidState m_75953_(int amount, boolean falling) { return m_5613_().m_76145_().m_61124_(f_75948_, amount).m_61124_(f_75947_, falling); }
  public FluidState m_76068_(boolean falling) { return m_5615_().m_76145_().m_61124_(f_75947_, falling); }
  public int m_7430_(FluidState s) { return s.m_61138_(f_75948_) ? s.m_61143_(f_75948_) : 8; }
  public boolean m_7444_(FluidState s) { return !s.m_61138_(f_75948_); }
  protected abstract Block block();
  protected BlockState m_5804_(FluidState s) { return block().m_49966_().m_61124_(LiquidBlock.f_54688_, s.m_76170_() ? 0 : 8 - Math.min(s.m_76186_(), 8) + (s.m_61143_(f_75947_) ? 8 : 0)); }
  public boolean m_6212_(Fluid f) { return f == m_5615_() || f == m_5613_(); }
  protected float m_6752_() { return 100; }
  public net.minecraft.world.phys.shapes.VoxelShape m_7999_(FluidState s, net.minecraft.world.level.BlockGetter l, net.minecraft.core.BlockPos p) {
    return s.m_76186_() == 8 && l.m_6425_(p.m_7494_()).m_76152_().m_6212_(this) ? net.minecraft.world.phys.shapes.Shapes.m_83144_() : net.minecraft.world.phys.shapes.Shapes.m_83048_(0, 0, 0, 1, s.m_76182_(), 1);
  }
  static abstract class Flowing extends FlowingFluid {
    Flowing() { m_76142_(m_76145_().m_61124_(f_75948_, 7)); }
    protected void m_7180_(StateDefinition.Builder<Fluid, FluidState> b) { super.m_7180_(b); b.m_61104_(f_75948_); }
  }
}
