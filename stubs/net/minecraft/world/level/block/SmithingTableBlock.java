// Stand-in for Minecraft's SmithingTableBlock: using it opens the smithing menu at the table.
package net.minecraft.world.level.block;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.*;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SmithingMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.phys.BlockHitResult;
public class SmithingTableBlock extends Block {
  public SmithingTableBlock(BlockBehaviour.Properties p) { super(p); }
  public MenuProvider m_7246_(BlockState s, Level l, BlockPos p) { return new SimpleMenuProvider((id, inv, pl) -> new SmithingMenu(id, inv, ContainerLevelAccess.m_39289_(l, p)), Component.m_237115_("container.upgrade")); }
  /**
   * Unlike Minecraft, no interaction statistic is awarded when the menu opens.
   */
  public InteractionResult m_6227_(BlockState s, Level l, BlockPos p, Player pl, InteractionHand h, BlockHitResult hit) { if (!l.f_46443_) pl.m_5893_(s.m_60750_(l, p)); return InteractionResult.m_19078_(l.f_46443_); }
}
