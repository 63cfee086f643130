// Stand-in for Minecraft's BaseFireBlock: fire burns entities standing in it and goes out without support.
package net.minecraft.world.level.block;
import net.minecraft.core.*;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.phys.shapes.*;
public abstract class BaseFireBlock extends Block {
  private final float damage;
  public BaseFireBlock(BlockBehaviour.Properties p, float damage) { super(p); this.damage = damage; }
  public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Block.m_49796_(0, 0, 0, 16, 1, 16); }
  public static BlockState m_49245_(BlockGetter l, BlockPos p) { return SoulFireBlock.m_154650_(l.m_8055_(p.m_7495_())) ? Blocks.f_50084_.m_49966_() : ((FireBlock) Blocks.f_50083_).m_53437_(l, p); }
  public static boolean m_49255_(Level l, BlockPos p, Direction d) { return l.m_8055_(p).m_60795_() && m_49245_(l, p).m_60710_(l, p); }
  public void m_7892_(BlockState s, Level l, BlockPos p, Entity e) {
    // Sets 8 burn seconds on every call and never hurts fire-immune entities; Minecraft adds fire
    // ticks and calls hurt for every entity.
    if (!e.m_5825_()) { e.m_20254_(8); e.m_6469_(l.m_269111_().m_269387_(), damage); }
  }
  public void m_6807_(BlockState s, Level l, BlockPos p, BlockState old, boolean moved) { if (!old.m_60713_(s.m_60734_()) && !s.m_60710_(l, p)) l.m_7471_(p, false); }
}
