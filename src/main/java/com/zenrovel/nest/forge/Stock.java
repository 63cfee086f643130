package com.zenrovel.nest.forge;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * A kind of real-item stock a nest holds; the common shape that lets
 * callers work with a kind without special-casing which one.
 */
public interface Stock {

    /** Stable kind id, such as "larder". */
    String kind();

    /** Take in a brought item. Returns what is left over (empty when it all went in). */
    ItemStack absorb(ItemStack item);

    /** Whether this kind takes {@code item} at all. */
    boolean owns(ItemStack item);

    /** Copies of the held stacks. */
    List<ItemStack> asStacks();

    /** Take {@code n} of the items matching {@code item} out of the kind's store. */
    void remove(ItemStack item, int n);

    /** Whether the kind holds nothing. */
    boolean isEmpty();

    /** Whether the kind's stock is currently shown. */
    boolean shown();

    /**
     * Sets the shown flag; implementations mark the stock dirty.
     */
    void shown(boolean shown);

    /** The kind's stocking generation. */
    int gen();

    /**
     * Sets the stocking generation; implementations mark the stock dirty.
     */
    void gen(int gen);

    /**
     * Tells the owner the stock has changed and needs saving.
     */
    void setDirty();
}
