// Stand-in for Forge's InvWrapper: an item handler over a vanilla Container.
package net.minecraftforge.items.wrapper;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.*;
/**
 * Lacks Forge's equals and hashCode, which compare the wrapped containers, so here two wrappers of
 * one container are not equal.
 */
public class InvWrapper implements IItemHandlerModifiable {
    private final Container inv;
    public InvWrapper(Container inv) { this.inv = inv; }
    public Container getInv() { return inv; }
    @Override public int getSlots() { return inv.m_6643_(); }
    @Override public ItemStack getStackInSlot(int slot) { return inv.m_8020_(slot); }
    @Override public void setStackInSlot(int slot, ItemStack stack) { inv.m_6836_(slot, stack); }
    @Override public int getSlotLimit(int slot) { return inv.m_6893_(); }
    @Override public boolean isItemValid(int slot, ItemStack stack) { return inv.m_7013_(slot, stack); }
    @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.m_41619_() || !inv.m_7013_(slot, stack)) return stack;
        ItemStack here = inv.m_8020_(slot);
        if (!here.m_41619_()) {
            if (here.m_41613_() >= Math.min(here.m_41741_(), getSlotLimit(slot)) || !ItemHandlerHelper.canItemStacksStack(stack, here)) return stack;
            int room = Math.min(stack.m_41741_(), getSlotLimit(slot)) - here.m_41613_();
            if (stack.m_41613_() <= room) {
                if (!simulate) { ItemStack copy = stack.m_41777_(); copy.m_41769_(here.m_41613_()); inv.m_6836_(slot, copy); inv.m_6596_(); }
                return ItemStack.f_41583_;
            }
            stack = stack.m_41777_();
            if (!simulate) { ItemStack copy = stack.m_41620_(room); copy.m_41769_(here.m_41613_()); inv.m_6836_(slot, copy); inv.m_6596_(); }
            else stack.m_41774_(room);
            return stack;
        }
        int room = Math.min(stack.m_41741_(), getSlotLimit(slot));
        if (room < stack.m_41613_()) {
            stack = stack.m_41777_();
            if (!simulate) { inv.m_6836_(slot, stack.m_41620_(room)); inv.m_6596_(); }
            else stack.m_41774_(room);
            return stack;
        }
        if (!simulate) { inv.m_6836_(slot, stack); inv.m_6596_(); }
        return ItemStack.f_41583_;
    }
    @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
        if (amount == 0) return ItemStack.f_41583_;
        ItemStack here = inv.m_8020_(slot);
        if (here.m_41619_()) return ItemStack.f_41583_;
        if (simulate) return here.m_41613_() < amount ? here.m_41777_() : ItemHandlerHelper.copyStackWithSize(here, amount);
        int m = Math.min(here.m_41613_(), amount);
        ItemStack out = inv.m_7407_(slot, m);
        inv.m_6596_();
        return out;
    }
}
