// Stand-in for Minecraft's CrossCollisionBlock: a post with arms toward connected neighbours (fences, bars, panes).
package net.minecraft.world.level.block;
import net.minecraft.core.*;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.*;
public abstract class CrossCollisionBlock extends Block {
  public static final BooleanProperty f_52309_ = BlockStateProperties.f_61368_, f_52310_ = BlockStateProperties.f_61369_, f_52311_ = BlockStateProperties.f_61370_, f_52312_ = BlockStateProperties.f_61371_, f_52313_ = BlockStateProperties.f_61362_;
  private final float post, arm, height, collide;
  protected CrossCollisionBlock(float post, float arm, float height, float collide, BlockBehaviour.Properties p) { super(p); this.post = post; this.arm = arm; this.height = height; this.collide = collide;
    m_49959_(m_49966_().m_61124_(f_52309_, false).m_61124_(f_52310_, false).m_61124_(f_52311_, false).m_61124_(f_52312_, false).m_61124_(f_52313_, false)); }
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_52309_, f_52310_, f_52312_, f_52311_, f_52313_); }
  public static BooleanProperty side(Direction d) { return switch (d) { case NORTH -> f_52309_; case EAST -> f_52310_; case SOUTH -> f_52311_; default -> f_52312_; }; }
  private VoxelShape shape(BlockState s, float h) {
    float a = 8 - arm, b = 8 + arm, q = 8 - post, r = 8 + post; VoxelShape v = Block.m_49796_(q, 0, q, r, h, r);
    if (s.m_61143_(f_52309_)) v = Shapes.m_83110_(v, Block.m_49796_(a, 0, 0, b, h, r));
    if (s.m_61143_(f_52311_)) v = Shapes.m_83110_(v, Block.m_49796_(a, 0, q, b, h, 16));
    if (s.m_61143_(f_52312_)) v = Shapes.m_83110_(v, Block.m_49796_(0, 0, a, r, h, b));
    if (s.m_61143_(f_52310_)) v = Shapes.m_83110_(v, Block.m_49796_(q, 0, a, 16, h, b));
    return v;
  }
  public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return shape(s, height); }
  public VoxelShape m_5939_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return shape(s, collide); }
  public boolean m_7357_(BlockState s, BlockGetter l, BlockPos p, PathComputationType t) { return false; }
  protected abstract boolean connects(BlockState o, boolean sturdy, Direction d);
  public BlockState m_5573_(BlockPlaceContext c) {
    BlockState s = m_49966_(); Level l = c.m_43725_(); BlockPos p = c.m_8083_();
    for (Direction d : Direction.Plane.HORIZONTAL) { BlockPos o = p.m_121945_(d); BlockState os = l.m_8055_(o); s = s.m_61124_(side(d), connects(os, os.m_60783_(l, o, d.m_122424_()), d.m_122424_())); }
    return s.m_61124_(f_52313_, l.m_6425_(p).m_76152_() == Fluids.f_76193_);
  }
  /**
   * A waterlogged block schedules no water tick here, unlike Minecraft's fences, bars and panes.
   */
  public BlockState m_7417_(BlockState s, Direction d, BlockState o, LevelAccessor l, BlockPos p, BlockPos op) {
    return d.m_122434_().m_122479_() ? s.m_61124_(side(d), connects(o, o.m_60783_(l, op, d.m_122424_()), d.m_122424_())) : s;
  }
}
