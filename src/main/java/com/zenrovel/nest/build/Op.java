package com.zenrovel.nest.build;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * One block of build work: the world position, the target state, the packed kind (low
 * nibble) and special (high nibble), and flag bits.
 */
public record Op(long pos, BlockState state, byte kind, byte flags) {

    // Kinds.
    public static final int CARVE = 0;
    public static final int SEAL = 1;
    public static final int LINE = 2;
    public static final int FILL = 3;
    public static final int PLACE = 4;
    public static final int SPECIAL = 5;

    // Specials.
    public static final int HEART = 1;
    public static final int CHEST = 2;
    public static final int BURROW = 3;

    // Flag bits; WET and SUPPORT_SIDE share a bit.
    public static final int ABOVE = 1;
    public static final int SUPPORT_BELOW = 2;
    public static final int SUPPORT_ABOVE = 4;
    public static final int SUPPORT_SIDE = 8;
    public static final int WET = 8;
    public static final int FACADE = 16;
    public static final int ROOFED = 32;
    public static final int DECOR = 64;
    public static final int ONCE = 128;

    /** Packs the kind into the low nibble and the special into the high nibble. */
    public static byte pack(int kind, int special) {
        // Values above 15 lose their upper bits; e.g. pack(4, 2) is 0x24, kind 4 and special 2.
        return (byte) (kind & 0xF | (special & 0xF) << 4);
    }

    public int kindId() {
        return kind & 0xF;
    }

    public int special() {
        // Masking after the shift drops the sign extension of negative bytes, e.g. 0xF4 gives 15,
        // not -1.
        return (kind >> 4) & 0xF;
    }

    public boolean has(int flag) {
        return (flags & flag) != 0;
    }

    public BlockPos blockPos() {
        return BlockPos.m_122022_(pos);
    }

    public static String kindName(int kind) {
        return switch (kind) {
            case CARVE -> "carve";
            case SEAL -> "seal";
            case LINE -> "line";
            case FILL -> "fill";
            case PLACE -> "place";
            case SPECIAL -> "special";
            default -> "?" + kind;
        };
    }

    @Override
    public String toString() {
        return kindName(kindId()) + (special() != 0 ? "#" + special() : "") + " " + blockPos().m_123344_()
            + " " + state + (flags != 0 ? " flags=" + Integer.toBinaryString(flags & 0xFF) : "");
    }
}
