// Stand-in for Minecraft's SlabBlock: bottom, top or double slab; a second slab placed into one makes it double.
package net.minecraft.world.level.block;
import net.minecraft.core.*;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.*;
public class SlabBlock extends Block {
  public static final EnumProperty<SlabType> f_56353_ = BlockStateProperties.f_61397_;
  public static final BooleanProperty f_56354_ = BlockStateProperties.f_61362_;
  public SlabBlock(BlockBehaviour.Properties p) { super(p); m_49959_(m_49966_().m_61124_(f_56353_, SlabType.BOTTOM).m_61124_(f_56354_, false)); }
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_56353_, f_56354_); }
  public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
    return switch (s.m_61143_(f_56353_)) { case DOUBLE -> Shapes.m_83144_(); case TOP -> Block.m_49796_(0, 8, 0, 16, 16, 16); default -> Block.m_49796_(0, 0, 0, 16, 8, 16); };
  }
  public BlockState m_5573_(BlockPlaceContext c) {
    BlockPos p = c.m_8083_(); BlockState here = c.m_43725_().m_8055_(p);
    if (here.m_60713_(this)) return here.m_61124_(f_56353_, SlabType.DOUBLE).m_61124_(f_56354_, false);
    BlockState s = m_49966_().m_61124_(f_56354_, c.m_43725_().m_6425_(p).m_76152_() == Fluids.f_76193_); Direction d = c.m_43719_();
    return d != Direction.DOWN && (d == Direction.UP || c.m_43720_().f_82480_ - p.m_123342_() <= 0.5) ? s : s.m_61124_(f_56353_, SlabType.TOP);
  }
  public boolean m_6864_(BlockState s, BlockPlaceContext c) {
    if (s.m_61143_(f_56353_) == SlabType.DOUBLE || !c.m_43722_().m_150930_(m_5456_())) return false;
    if (!c.m_7058_()) return true;
    boolean upper = c.m_43720_().f_82480_ - c.m_8083_().m_123342_() > 0.5; Direction d = c.m_43719_();
    return s.m_61143_(f_56353_) == SlabType.BOTTOM ? d == Direction.UP || upper && d.m_122434_().m_122479_() : d == Direction.DOWN || !upper && d.m_122434_().m_122479_();
  }
}
