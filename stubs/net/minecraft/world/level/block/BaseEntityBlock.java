// Stand-in for Minecraft's BaseEntityBlock: block events go to the block entity; menus come from it.
package net.minecraft.world.level.block;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.*;
import net.minecraft.world.level.block.state.*;
public abstract class BaseEntityBlock extends Block implements EntityBlock {
  protected BaseEntityBlock(BlockBehaviour.Properties p) { super(p); }
  public RenderShape m_7514_(BlockState s) { return RenderShape.INVISIBLE; }
  public boolean m_8133_(BlockState s, Level l, BlockPos p, int id, int param) { super.m_8133_(s, l, p, id, param); BlockEntity be = l.m_7702_(p); return be != null && be.m_7531_(id, param); }
  @Nullable public MenuProvider m_7246_(BlockState s, Level l, BlockPos p) { return l.m_7702_(p) instanceof MenuProvider m ? m : null; }
  @Nullable @SuppressWarnings("unchecked")
  protected static <E extends BlockEntity, A extends BlockEntity> BlockEntityTicker<A> m_152132_(BlockEntityType<A> a, BlockEntityType<E> e, BlockEntityTicker<? super E> t) { return e == a ? (BlockEntityTicker<A>) t : null; }
}
