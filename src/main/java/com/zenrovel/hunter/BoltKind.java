package com.zenrovel.hunter;

import com.zenrovel.registry.ModItems;

import javax.annotation.Nullable;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Bolt types, stored by ordinal id; each maps to its item in {@link ModItems}. */
public enum BoltKind {
    HEAVY("heavy_bolt"),
    FIRE("fire_bolt"),
    EXPLOSIVE("explosive_bolt"),
    CRYSTAL("crystal_bolt"),
    FROST("frost_bolt");

    public final String name;

    BoltKind(String name) {
        this.name = name;
    }

    /** Stored id, the ordinal. */
    public byte id() {
        // The ordinal is stored, so reordering or inserting constants changes what saved ids load
        // as; new kinds belong at the end.
        return (byte) ordinal();
    }

    /** Unknown ids read as heavy. */
    public static BoltKind byId(int id) {
        BoltKind[] all = values();
        // Out-of-range ids, such as negatives or ids from removed kinds, fall back to HEAVY
        // instead of throwing.
        return id >= 0 && id < all.length ? all[id] : HEAVY;
    }

    public Item item() {
        return switch (this) {
            case HEAVY -> ModItems.HEAVY_BOLT.get();
            case FIRE -> ModItems.FIRE_BOLT.get();
            case EXPLOSIVE -> ModItems.EXPLOSIVE_BOLT.get();
            case CRYSTAL -> ModItems.CRYSTAL_BOLT.get();
            case FROST -> ModItems.FROST_BOLT.get();
        };
    }

    /** The kind a stack loads as, or null for anything that is no bolt. */
    public static @Nullable BoltKind of(ItemStack stack) {
        // Any item that is not a BoltItem yields null, including an empty stack.
        return stack.m_41720_() instanceof BoltItem bolt ? bolt.kind : null;
    }
}
