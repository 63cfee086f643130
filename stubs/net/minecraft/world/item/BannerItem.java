// Stand-in for Minecraft's BannerItem: a banner of one base colour.
package net.minecraft.world.item;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.AbstractBannerBlock;
import net.minecraft.world.level.block.Block;
public class BannerItem extends StandingAndWallBlockItem {
  public BannerItem(Block standing, Block wall, Properties p) { super(standing, wall, p, Direction.DOWN); }
  public DyeColor m_40545_() { return ((AbstractBannerBlock) m_40614_()).m_48674_(); }
}
