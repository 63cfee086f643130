// Stand-in for Minecraft's BedBlockEntity: remembers the bed's colour.
package net.minecraft.world.level.block.entity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
public class BedBlockEntity extends BlockEntity {
  private DyeColor color;
  public BedBlockEntity(BlockPos p, BlockState s) { super(BlockEntityType.f_58940_, p, s); color = ((BedBlock) s.m_60734_()).m_49554_(); }
}
