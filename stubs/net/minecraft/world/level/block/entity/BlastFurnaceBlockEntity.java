// Stand-in for Minecraft's BlastFurnaceBlockEntity.
package net.minecraft.world.level.block.entity;
public class BlastFurnaceBlockEntity extends AbstractFurnaceBlockEntity {
  public BlastFurnaceBlockEntity(net.minecraft.core.BlockPos p, net.minecraft.world.level.block.state.BlockState s) { super(BlockEntityType.f_58907_, p, s); }
  protected net.minecraft.network.chat.Component m_6820_() { return net.minecraft.network.chat.Component.m_237115_("container.blast_furnace"); }
}
