// Stand-in for Minecraft's VineBlock: a climbable sheet on any of its faces.
package net.minecraft.world.level.block;
import net.minecraft.core.*;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.phys.shapes.*;
/**
 * There is no survival or spreading logic, while the real vine drops unsupported faces and grows
 * on random ticks.
 */
public class VineBlock extends Block {
  public static final BooleanProperty f_57833_ = BlockStateProperties.f_61366_, f_57834_ = BlockStateProperties.f_61368_, f_57835_ = BlockStateProperties.f_61369_, f_57836_ = BlockStateProperties.f_61370_, f_57837_ = BlockStateProperties.f_61371_;
  public VineBlock(BlockBehaviour.Properties p) { super(p); m_49959_(m_49966_().m_61124_(f_57833_, false).m_61124_(f_57834_, false).m_61124_(f_57835_, false).m_61124_(f_57836_, false).m_61124_(f_57837_, false)); }
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_57833_, f_57834_, f_57835_, f_57836_, f_57837_); }
  public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
    VoxelShape v = Shapes.m_83040_();
    if (s.m_61143_(f_57833_)) v = Shapes.m_83110_(v, Block.m_49796_(0, 15, 0, 16, 16, 16));
    if (s.m_61143_(f_57834_)) v = Shapes.m_83110_(v, Block.m_49796_(0, 0, 0, 16, 16, 1));
    if (s.m_61143_(f_57836_)) v = Shapes.m_83110_(v, Block.m_49796_(0, 0, 15, 16, 16, 16));
    if (s.m_61143_(f_57837_)) v = Shapes.m_83110_(v, Block.m_49796_(0, 0, 0, 1, 16, 16));
    if (s.m_61143_(f_57835_)) v = Shapes.m_83110_(v, Block.m_49796_(15, 0, 0, 16, 16, 16));
    return v.m_83281_() ? Shapes.m_83144_() : v;
  }
}
