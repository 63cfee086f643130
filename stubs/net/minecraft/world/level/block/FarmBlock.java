// Stand-in for Minecraft's FarmBlock: farmland, moist near water, turns back to dirt when dry and bare.
package net.minecraft.world.level.block;
import net.minecraft.core.*;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.phys.shapes.*;
public class FarmBlock extends Block {
  public static final IntegerProperty f_53243_ = BlockStateProperties.f_61423_;
  public FarmBlock(BlockBehaviour.Properties p) { super(p); m_49959_(m_49966_().m_61124_(f_53243_, 0)); }
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_53243_); }
  public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Block.m_49796_(0, 0, 0, 16, 15, 16); }
  public boolean m_6724_(BlockState s) { return true; }
  public void m_213898_(BlockState s, ServerLevel l, BlockPos p, RandomSource r) {
    int m = s.m_61143_(f_53243_);
    // Rain is ignored in this stub: away from water the moisture drops, while Minecraft keeps
    // farmland moist when it rains on the block above.
    if (nearWater(l, p)) { if (m < 7) l.m_7731_(p, s.m_61124_(f_53243_, 7), 2); }
    else if (m > 0) l.m_7731_(p, s.m_61124_(f_53243_, m - 1), 2);
    else if (!(l.m_8055_(p.m_7494_()).m_60734_() instanceof CropBlock || l.m_8055_(p.m_7494_()).m_60734_() instanceof StemBlock)) l.m_46597_(p, Blocks.f_50493_.m_49966_());
  }
  private static boolean nearWater(LevelReader l, BlockPos p) {
    for (BlockPos q : BlockPos.m_121940_(p.m_7918_(-4, 0, -4), p.m_7918_(4, 1, 4))) if (l.m_6425_(q).m_205070_(FluidTags.f_13131_)) return true;
    return false;
  }
}
