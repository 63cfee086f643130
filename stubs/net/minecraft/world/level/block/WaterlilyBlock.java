// Stand-in for Minecraft's WaterlilyBlock: a thin pad floating on water.
package net.minecraft.world.level.block;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.*;
public class WaterlilyBlock extends BushBlock {
  public WaterlilyBlock(BlockBehaviour.Properties p) { super(p); }
  public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Block.m_49796_(1, 0, 1, 15, 1.5, 15); }
  /**
   * Only water below is accepted, not the ice that the real lily pad also accepts.
   */
  protected boolean m_6266_(BlockState s, BlockGetter l, BlockPos p) { return l.m_6425_(p).m_76152_() == Fluids.f_76193_ && l.m_6425_(p.m_7494_()).m_76178_(); }
}
