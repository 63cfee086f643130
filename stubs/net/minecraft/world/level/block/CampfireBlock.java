// Stand-in for Minecraft's CampfireBlock: lit or dowsed; a lit campfire burns what stands in it (no cooking).
package net.minecraft.world.level.block;
import javax.annotation.Nullable;
import net.minecraft.core.*;
import net.minecraft.world.entity.*;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.*;
public class CampfireBlock extends Block {
  public static final BooleanProperty f_51227_ = BlockStateProperties.f_61443_, f_51228_ = BlockStateProperties.f_61450_, f_51229_ = BlockStateProperties.f_61362_;
  public static final DirectionProperty f_51230_ = BlockStateProperties.f_61374_;
  private final int fireDamage;
  public CampfireBlock(boolean particles, int damage, BlockBehaviour.Properties p) { super(p); fireDamage = damage; m_49959_(m_49966_().m_61124_(f_51227_, true).m_61124_(f_51228_, false).m_61124_(f_51229_, false).m_61124_(f_51230_, Direction.NORTH)); }
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_51227_, f_51228_, f_51229_, f_51230_); }
  public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Block.m_49796_(0, 0, 0, 16, 7, 16); }
  /**
   * Signal fire always stays false here, whereas Minecraft sets it when the block below is a smoke
   * source.
   */
  public BlockState m_5573_(BlockPlaceContext c) { boolean w = c.m_43725_().m_6425_(c.m_8083_()).m_76152_() == Fluids.f_76193_; return m_49966_().m_61124_(f_51229_, w).m_61124_(f_51227_, !w).m_61124_(f_51230_, c.m_8125_()); }
  /**
   * Fire-immune entities are hurt here too, while Minecraft spares them.
   */
  public void m_7892_(BlockState s, Level l, BlockPos p, Entity e) { if (s.m_61143_(f_51227_) && e instanceof LivingEntity) e.m_6469_(l.m_269111_().m_269387_(), fireDamage); }
  public boolean m_7357_(BlockState s, BlockGetter l, BlockPos p, PathComputationType t) { return false; }
  public static boolean m_51319_(BlockState s) { return s.m_61138_(f_51227_) && s.m_60734_() instanceof CampfireBlock && s.m_61143_(f_51227_); }
  public static void m_152749_(@Nullable Entity e, LevelAccessor l, BlockPos p, BlockState s) { l.m_220400_(e, GameEvent.f_157792_, net.minecraft.world.phys.Vec3.m_82512_(p)); }
}
