// Stand-in for Minecraft's LiquidBlock: the block form of water and lava; lava touching water hardens (fluids do not flow here).
package net.minecraft.world.level.block;
import java.util.*;
import net.minecraft.core.*;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.level.material.*;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.*;
public class LiquidBlock extends Block {
  public static final IntegerProperty f_54688_ = BlockStateProperties.f_61422_;
  protected final FlowingFluid f_54689_; private List<FluidState> cache;
  public LiquidBlock(FlowingFluid f, BlockBehaviour.Properties p) { super(p); f_54689_ = f; m_49959_(m_49966_().m_61124_(f_54688_, 0)); }
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_54688_); }
  public FlowingFluid getFluid() { return f_54689_; }
  public FluidState m_5888_(BlockState s) {
    if (cache == null) { List<FluidState> c = new ArrayList<>(); c.add(f_54689_.m_76068_(false)); for (int i = 1; i < 8; i++) c.add(f_54689_.m_75953_(8 - i, false)); c.add(f_54689_.m_75953_(8, true)); cache = c; }
    return cache.get(Math.min(s.m_61143_(f_54688_), 8));
  }
  public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Shapes.m_83040_(); }
  public RenderShape m_7514_(BlockState s) { return RenderShape.INVISIBLE; }
  public boolean m_7357_(BlockState s, BlockGetter l, BlockPos p, PathComputationType t) { return !f_54689_.m_205067_(FluidTags.f_13132_); }
  public void m_6807_(BlockState s, Level l, BlockPos p, BlockState old, boolean moved) { harden(l, p, s); }
  public void m_6861_(BlockState s, Level l, BlockPos p, Block from, BlockPos fp, boolean moved) { harden(l, p, s); }
  public void m_7892_(BlockState s, Level l, BlockPos p, Entity e) { if (f_54689_.m_205067_(FluidTags.f_13132_) && !e.m_5825_()) { e.m_20254_(15); e.m_6469_(l.m_269111_().m_269233_(), 4); } }
  private boolean harden(Level l, BlockPos p, BlockState s) {
    if (!f_54689_.m_205067_(FluidTags.f_13132_)) return true;
    for (Direction d : Direction.values()) {
      if (d == Direction.DOWN) continue;
      // Only water contact is checked, so the soul soil and blue ice case that gives basalt in
      // Minecraft is not handled.
      if (l.m_6425_(p.m_121945_(d)).m_205070_(FluidTags.f_13131_)) { l.m_46597_(p, (l.m_6425_(p).m_76170_() ? Blocks.f_50080_ : Blocks.f_50652_).m_49966_()); l.m_46796_(1501, p, 0); return false; }
    }
    return true;
  }
}
