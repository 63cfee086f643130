// Stand-in for Minecraft's LeverBlock: toggled by use, gives a redstone signal of 15 while on.
package net.minecraft.world.level.block;
import net.minecraft.core.*;
import net.minecraft.world.*;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.*;
public class LeverBlock extends FaceAttachedHorizontalDirectionalBlock {
  public static final BooleanProperty f_54622_ = BlockStateProperties.f_61448_;
  public LeverBlock(BlockBehaviour.Properties p) { super(p); m_49959_(m_49966_().m_61124_(f_54117_, Direction.NORTH).m_61124_(f_54622_, false).m_61124_(f_53179_, AttachFace.WALL)); }
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_53179_, f_54117_, f_54622_); }
  /**
   * One fixed box for every face and facing, where Minecraft's lever shape follows its attached
   * face and direction.
   */
  public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Block.m_49796_(4, 0, 4, 12, 10, 12); }
  /**
   * In this stub there is no click sound, particle or game event, unlike Minecraft's lever.
   */
  public InteractionResult m_6227_(BlockState s, Level l, BlockPos p, Player pl, InteractionHand h, BlockHitResult hit) {
    if (l.f_46443_) return InteractionResult.SUCCESS;
    m_54676_(s, l, p); return InteractionResult.CONSUME;
  }
  public BlockState m_54676_(BlockState s, Level l, BlockPos p) { s = s.m_61122_(f_54622_); l.m_7731_(p, s, 3); updateNeighbours(s, l, p); return s; }
  private void updateNeighbours(BlockState s, Level l, BlockPos p) { l.m_46672_(p, this); l.m_46672_(p.m_121945_(m_53200_(s).m_122424_()), this); }
  public void m_6810_(BlockState s, Level l, BlockPos p, BlockState n, boolean moved) { if (!moved && !s.m_60713_(n.m_60734_()) && s.m_61143_(f_54622_)) updateNeighbours(s, l, p); super.m_6810_(s, l, p, n, moved); }
  public boolean m_7899_(BlockState s) { return true; }
  public int m_6378_(BlockState s, BlockGetter l, BlockPos p, Direction d) { return s.m_61143_(f_54622_) ? 15 : 0; }
  public int m_6376_(BlockState s, BlockGetter l, BlockPos p, Direction d) { return s.m_61143_(f_54622_) && m_53200_(s) == d ? 15 : 0; }
}
