// Stand-in for Minecraft's FurnaceBlockEntity.
package net.minecraft.world.level.block.entity;
public class FurnaceBlockEntity extends AbstractFurnaceBlockEntity {
  public FurnaceBlockEntity(net.minecraft.core.BlockPos p, net.minecraft.world.level.block.state.BlockState s) { super(BlockEntityType.f_58917_, p, s); }
  protected net.minecraft.network.chat.Component m_6820_() { return net.minecraft.network.chat.Component.m_237115_("container.furnace"); }
}
