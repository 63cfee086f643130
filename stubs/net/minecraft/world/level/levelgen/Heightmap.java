// Stand-in for Minecraft's Heightmap: the height types and which block states count for each.
package net.minecraft.world.level.levelgen;
import java.util.function.Predicate;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
/**
 * Unlike vanilla, this holds no per-column heights; only the types and their block predicates
 * exist.
 */
public class Heightmap {
 static final Predicate<BlockState> f_64230_=s->!s.m_60795_();
 static final Predicate<BlockState> f_64231_=BlockState::m_280555_;
 public enum Types{
  WORLD_SURFACE_WG(f_64230_),WORLD_SURFACE(f_64230_),OCEAN_FLOOR_WG(f_64231_),OCEAN_FLOOR(f_64231_),
  MOTION_BLOCKING(s->s.m_280555_()||!s.m_60819_().m_76178_()),MOTION_BLOCKING_NO_LEAVES(s->(s.m_280555_()||!s.m_60819_().m_76178_())&&!(s.m_60734_() instanceof LeavesBlock));
  private final Predicate<BlockState> f_64274_;
  Types(Predicate<BlockState> p){f_64274_=p;}
  public Predicate<BlockState> m_64299_(){return f_64274_;}
 }
}
