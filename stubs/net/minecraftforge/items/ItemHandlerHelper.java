// Stand-in for Forge's ItemHandlerHelper: stacking and inserting across an item handler's slots.
package net.minecraftforge.items;
import net.minecraft.world.item.ItemStack;
public class ItemHandlerHelper {
    public static ItemStack insertItem(IItemHandler dest, ItemStack stack, boolean simulate) {
        if (dest == null || stack.m_41619_()) return stack;
        for (int i = 0; i < dest.getSlots(); i++) {
            stack = dest.insertItem(i, stack, simulate);
            if (stack.m_41619_()) return ItemStack.f_41583_;
        }
        return stack;
    }
    /**
     * Compares item and tag only; Forge also requires the two stacks' capabilities to be
     * compatible.
     */
    public static boolean canItemStacksStack(ItemStack a, ItemStack b) { return !a.m_41619_() && ItemStack.m_150942_(a, b); }
    public static ItemStack copyStackWithSize(ItemStack itemStack, int size) {
        if (size == 0) return ItemStack.f_41583_;
        ItemStack copy = itemStack.m_41777_();
        copy.m_41764_(size);
        return copy;
    }
    public static ItemStack insertItemStacked(IItemHandler inventory, ItemStack stack, boolean simulate) {
        if (inventory == null || stack.m_41619_()) return stack;
        if (stack.m_41741_() <= 1) return insertItem(inventory, stack, simulate);
        int size = inventory.getSlots();
        for (int i = 0; i < size; i++) {
            if (canItemStacksStack(inventory.getStackInSlot(i), stack)) {
                stack = inventory.insertItem(i, stack, simulate);
                if (stack.m_41619_()) return ItemStack.f_41583_;
            }
        }
        for (int i = 0; i < size; i++) {
            if (inventory.getStackInSlot(i).m_41619_()) {
                stack = inventory.insertItem(i, stack, simulate);
                if (stack.m_41619_()) return ItemStack.f_41583_;
            }
        }
        return stack;
    }
}
