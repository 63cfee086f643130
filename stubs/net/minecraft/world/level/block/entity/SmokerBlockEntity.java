// Stand-in for Minecraft's SmokerBlockEntity.
package net.minecraft.world.level.block.entity;
public class SmokerBlockEntity extends AbstractFurnaceBlockEntity {
  /**
   * Unlike Minecraft's, passes no smoking recipe type.
   */
  public SmokerBlockEntity(net.minecraft.core.BlockPos p, net.minecraft.world.level.block.state.BlockState s) { super(BlockEntityType.f_58906_, p, s); }
  protected net.minecraft.network.chat.Component m_6820_() { return net.minecraft.network.chat.Component.m_237115_("container.smoker"); }
}
