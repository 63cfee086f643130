// Stand-in for Minecraft's DispenseItemBehavior: what a dispenser does with a stack.
package net.minecraft.core.dispenser;
import net.minecraft.core.BlockSource;
import net.minecraft.world.item.ItemStack;
public interface DispenseItemBehavior {
  DispenseItemBehavior f_123393_ = (s, st) -> st;
  ItemStack m_6823_(BlockSource source, ItemStack stack);
}
