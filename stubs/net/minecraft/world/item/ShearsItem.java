// Stand-in for Minecraft's ShearsItem: Forge's shears actions.
package net.minecraft.world.item;
/**
 * Unlike Minecraft, this gives no faster digging, durability loss or shearing.
 */
public class ShearsItem extends Item {
  public ShearsItem(Properties p) { super(p); }
  public boolean canPerformAction(ItemStack s, net.minecraftforge.common.ToolAction a) { return net.minecraftforge.common.ToolActions.DEFAULT_SHEARS_ACTIONS.contains(a); }
}
