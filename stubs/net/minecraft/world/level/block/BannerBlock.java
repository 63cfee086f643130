// Stand-in for Minecraft's BannerBlock: a standing banner turned in 16 steps.
package net.minecraft.world.level.block;
import java.util.*;
import net.minecraft.core.*;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.phys.shapes.*;
public class BannerBlock extends AbstractBannerBlock {
  public static final IntegerProperty f_49007_ = BlockStateProperties.f_61390_;
  private static final Map<DyeColor, Block> BY_COLOR = new EnumMap<>(DyeColor.class);
  /**
   * No placement override, so every banner is placed at rotation 0; Minecraft sets the rotation
   * from the placer's facing.
   */
  public BannerBlock(DyeColor c, BlockBehaviour.Properties p) { super(c, p); m_49959_(m_49966_().m_61124_(f_49007_, 0)); BY_COLOR.put(c, this); }
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_49007_); }
  public static Block m_49014_(DyeColor c) { Blocks.f_50016_.m_49966_(); return BY_COLOR.getOrDefault(c, Blocks.f_50414_); }
  public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Block.m_49796_(4, 0, 4, 12, 16, 12); }
  public boolean m_7898_(BlockState s, LevelReader l, BlockPos p) { return l.m_8055_(p.m_7495_()).m_280296_(); }
  public BlockState m_7417_(BlockState s, Direction d, BlockState o, LevelAccessor l, BlockPos p, BlockPos op) { return d == Direction.DOWN && !s.m_60710_(l, p) ? Blocks.f_50016_.m_49966_() : s; }
}
