// Stand-in for Minecraft's AbstractBannerBlock: a banner of a base colour with its patterns in a block entity.
package net.minecraft.world.level.block;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.*;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.entity.*;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.phys.shapes.*;
public abstract class AbstractBannerBlock extends BaseEntityBlock {
  private final DyeColor color;
  protected AbstractBannerBlock(DyeColor c, BlockBehaviour.Properties p) { super(p); color = c; }
  public DyeColor m_48674_() { return color; }
  public VoxelShape m_5939_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Shapes.m_83040_(); }
  public BlockEntity m_142194_(BlockPos p, BlockState s) { return new BannerBlockEntity(p, s, color); }
  /**
   * Minecraft copies the patterns on the client only, and sets the item's custom name on the
   * server.
   */
  public void m_6402_(Level l, BlockPos p, BlockState s, @Nullable LivingEntity by, ItemStack st) { if (l.m_7702_(p) instanceof BannerBlockEntity b) b.m_58489_(st, color); }
}
