package com.zenrovel.hunter;

import com.zenrovel.registry.ModItems;

import javax.annotation.Nullable;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The shell kinds a ballista can fire.
 */
public enum ShellKind {
    ROUND("mortar_shell"),
    FIRE("fire_shell"),
    BIG("big_shell");

    /** Lang suffix: {@code item.zenrovel.<name>}. */
    public final String name;

    ShellKind(String name) {
        this.name = name;
    }

    /** Compact byte id of this kind. */
    public byte id() {
        // The id is the ordinal, so reordering or inserting constants changes how stored ids read
        // back.
        return (byte) ordinal();
    }

    /** The kind with the given id; unknown ids fall back to ROUND. */
    public static ShellKind byId(int id) {
        ShellKind[] all = values();
        // An out-of-range or negative id, for example from stored data after a kind was removed,
        // reads as ROUND.
        return id < 0 || id >= all.length ? ROUND : all[id];
    }

    /** The matching inventory item. */
    public Item item() {
        // Any kind other than FIRE or BIG maps to the round mortar shell item.
        return this == FIRE ? ModItems.FIRE_SHELL.get()
                : this == BIG ? ModItems.BIG_SHELL.get()
                : ModItems.MORTAR_SHELL.get();
    }

    @Nullable
    public static ShellKind of(ItemStack stack) {
        // Null for any stack whose item is not a ShellItem.
        return stack.m_41720_() instanceof ShellItem shell ? shell.kind : null;
    }
}
