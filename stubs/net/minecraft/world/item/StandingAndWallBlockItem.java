// Stand-in for Minecraft's StandingAndWallBlockItem: places the wall form when clicked on a side.
package net.minecraft.world.item;
import java.util.Map;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
public class StandingAndWallBlockItem extends BlockItem {
  protected final Block f_43246_; private final Direction attach;
  public StandingAndWallBlockItem(Block standing, Block wall, Properties p, Direction attach) { super(standing, p); f_43246_ = wall; this.attach = attach; f_41373_.put(wall, this); }
  protected BlockState m_5965_(BlockPlaceContext ctx) {
    // Here the form is chosen by the clicked face; Minecraft tries the player's look directions in
    // order instead.
    if (ctx.m_43719_() != attach && ctx.m_43719_().m_122434_() != attach.m_122434_()) { BlockState w = f_43246_.m_5573_(ctx); if (w != null && m_40610_(ctx, w)) return w; }
    return super.m_5965_(ctx);
  }
  public void m_6192_(Map<Block, Item> map, Item item) { super.m_6192_(map, item); map.put(f_43246_, item); }
}
