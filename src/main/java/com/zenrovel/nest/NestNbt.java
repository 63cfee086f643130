/*
 * Static NBT helpers shared by the nest's load and save code. They pass through keys a type
 * doesn't read, store optional block positions as packed longs, store bounding boxes as six ints,
 * and store enums by lowercase name. No method keeps state.
 */
package com.zenrovel.nest;

import java.util.Locale;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** NBT helpers for the nest. */
public final class NestNbt {
    private NestNbt() {
    }

    public static CompoundTag unknown(CompoundTag tag, Set<String> known) {
        CompoundTag unknown = new CompoundTag();
        // Copies each entry whose key isn't in known, so later edits to the source tag don't reach
        // the result.
        for (String key : tag.m_128431_()) {
            if (!known.contains(key)) {
                unknown.m_128365_(key, tag.m_128423_(key).m_6426_());
            }
        }
        return unknown;
    }

    public static CompoundTag withUnknown(CompoundTag unknown) {
        // Returns a copy, so a caller that adds keys to the result leaves the stored compound
        // unchanged.
        return unknown.m_6426_();
    }

    public static void putPos(CompoundTag tag, String key, @Nullable BlockPos pos) {
        if (pos != null) {
            tag.m_128356_(key, pos.m_121878_());
        }
    }

    public static @Nullable BlockPos getPos(CompoundTag tag, String key) {
        // Only a long tag (type 4) counts; a missing key or one of another type gives null instead
        // of a position decoded from a default.
        return tag.m_128425_(key, 4) ? BlockPos.m_122022_(tag.m_128454_(key)) : null;
    }

    public static int[] box(BoundingBox box) {
        // Six ints in the order these getters are called, which box(int[], BoundingBox) reads back
        // as two corners.
        return new int[]{box.m_162395_(), box.m_162396_(), box.m_162398_(), box.m_162399_(), box.m_162400_(),
            box.m_162401_()};
    }

    public static BoundingBox box(CompoundTag tag, String key, BoundingBox fallback) {
        int[] values = tag.m_128465_(key);
        // A missing key yields an empty array, which fails the length check and returns fallback.
        return values.length == 6 ? box(values, fallback) : fallback;
    }

    /** Swapped corners become a normal box instead of an empty one. */
    public static BoundingBox box(int[] values, BoundingBox fallback) {
        // Example: {5, 0, 5, 1, 3, 2} becomes the box from (1, 0, 2) to (5, 3, 5).
        return values.length == 6 ? new BoundingBox(
            Math.min(values[0], values[3]), Math.min(values[1], values[4]), Math.min(values[2], values[5]),
            Math.max(values[0], values[3]), Math.max(values[1], values[4]), Math.max(values[2], values[5])) : fallback;
    }

    public static String key(Enum<?> value) {
        // Uses Locale.ROOT so the stored name doesn't depend on the default locale; byKey
        // uppercases the same way to reverse it.
        return value.name().toLowerCase(java.util.Locale.ROOT);
    }

    public static <E extends Enum<E>> E byKey(Class<E> type, String key, E fallback) {
        try {
            return Enum.valueOf(type,
                key.toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException e) {
            // A name that matches no constant gives fallback instead of an exception.
            return fallback;
        }
    }

    public static <E extends Enum<E>> E getEnum(CompoundTag tag, String key, Class<E> type, E fallback) {
        // Type 8 is a string tag; a missing or non-string value gives fallback without any
        // parsing.
        return tag.m_128425_(key, 8) ? byKey(type, tag.m_128461_(key), fallback) : fallback;
    }
}
