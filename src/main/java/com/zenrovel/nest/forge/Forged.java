package com.zenrovel.nest.forge;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * Marks items made by a nest's forge with the id of that nest.
 */
public final class Forged {

    /**
     * The value is stored as an int tag holding the nest id.
     */
    public static final String TAG = "zenrovel_forged";

    /** Translation key of the forged tooltip line. */
    public static final String TOOLTIP = "item.zenrovel.forged";

    private Forged() {
    }

    /** Stamps the owning nest; returns the stack for chaining. */
    public static ItemStack mark(ItemStack stack, int nestId) {
        // Creates the stack tag if there is none and overwrites any earlier nest id.
        stack.m_41784_().m_128405_(TAG, nestId);
        return stack;
    }

    /** True if the stack carries the forged int tag (3 is the int tag type). */
    public static boolean isForged(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // The key has to hold an int; the same key with another type does not count as forged.
        return tag != null && tag.m_128425_(TAG, 3);
    }

    /** Owning nest id, or -1 for an unforged stack. */
    public static int nestOf(ItemStack stack) {
        // The tag is read again here, and the isForged check guarantees it is there.
        return isForged(stack) ? stack.m_41783_().m_128451_(TAG) : -1;
    }

}
