/*
 * Maps each special arrow kind to a string name and its registered item, and converts kinds to and
 * from a compact byte id.
 */
package com.zenrovel.hunter;

import com.zenrovel.registry.ModItems;

import net.minecraft.world.item.Item;

/**
 * The special arrow kinds. The id is the ordinal, so the order must not change.
 */
public enum ArrowKind {
    DECOY("decoy_arrow"),
    PIERCING("piercing_arrow"),
    FIRE("fire_arrow"),
    TORCH("torch_arrow");

    public final String name;

    ArrowKind(String name) {
        this.name = name;
    }

    public byte id() {
        return (byte) ordinal();
    }

    public static ArrowKind byId(int id) {
        ArrowKind[] all = values();
        // Any id outside 0..3, such as -1 or 4, reads as DECOY rather than failing.
        return id >= 0 && id < all.length ? all[id] : DECOY;
    }

    public Item item() {
        return switch (this) {
            case DECOY -> ModItems.DECOY_ARROW.get();
            case PIERCING -> ModItems.PIERCING_ARROW.get();
            case FIRE -> ModItems.FIRE_ARROW.get();
            case TORCH -> ModItems.TORCH_ARROW.get();
        };
    }
}
