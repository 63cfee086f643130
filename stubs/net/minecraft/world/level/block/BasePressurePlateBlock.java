// Stand-in for Minecraft's BasePressurePlateBlock: a plate that powers while something stands on it.
package net.minecraft.world.level.block;
import net.minecraft.core.*;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.*;
public abstract class BasePressurePlateBlock extends Block {
  public static final BooleanProperty f_55249_ = BlockStateProperties.f_61448_;
  protected BasePressurePlateBlock(BlockBehaviour.Properties p) { super(p); m_49959_(m_49966_().m_61124_(f_55249_, false)); }
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_55249_); }
  public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Block.m_49796_(1, 0, 1, 15, s.m_61143_(f_55249_) ? 0.5 : 1, 15); }
  public VoxelShape m_5939_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Shapes.m_83040_(); }
  public void m_7892_(BlockState s, Level l, BlockPos p, Entity e) { if (!l.f_46443_ && !s.m_61143_(f_55249_)) check(l, p, s); }
  public void m_213897_(BlockState s, ServerLevel l, BlockPos p, RandomSource r) { if (s.m_61143_(f_55249_)) check(l, p, s); }
  private void check(Level l, BlockPos p, BlockState s) {
    // Any entity at all presses it, so power is only 0 or 15; Minecraft's plates filter by entity
    // kind or scale power with the count.
    double x = p.m_123341_(), y = p.m_123342_(), z = p.m_123343_(); boolean on = !l.m_45933_(null, new AABB(x + 0.0625, y, z + 0.0625, x + 0.9375, y + 0.25, z + 0.9375)).isEmpty();
    if (on != s.m_61143_(f_55249_)) { l.m_7731_(p, s.m_61124_(f_55249_, on), 3); l.m_46672_(p, this); l.m_46672_(p.m_7495_(), this); }
    if (on) l.m_186460_(p, this, 20);
  }
  public boolean m_7899_(BlockState s) { return true; }
  public int m_6378_(BlockState s, BlockGetter l, BlockPos p, Direction d) { return s.m_61143_(f_55249_) ? 15 : 0; }
  public int m_6376_(BlockState s, BlockGetter l, BlockPos p, Direction d) { return d == Direction.UP && s.m_61143_(f_55249_) ? 15 : 0; }
}
