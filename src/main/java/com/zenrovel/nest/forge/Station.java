package com.zenrovel.nest.forge;

import java.util.Locale;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The work stations a block can be, each with its own bit so a set of
 * stations fits in one mask.
 */
public enum Station {
    /**
     * Each bit is a distinct power of two, so mask() and in() can combine and test stations
     * without overlap.
     */
    FURNACE(0x01),
    BLAST(0x02),
    ANVIL(0x04),
    SMITHING(0x08),
    GRINDSTONE(0x10),
    CRAFTING(0x20),
    BELL(0x40),
    SMOKER(0x80);

    public final int bit;

    Station(int bit) {
        this.bit = bit;
    }

    /** The station bit of a block state, or 0 for any other block. */
    public static int of(BlockState state) {
        if (state.m_60713_(Blocks.f_50094_)) return FURNACE.bit;
        if (state.m_60713_(Blocks.f_50620_)) return BLAST.bit;
        // Matched by block tag rather than a single block, so every anvil in the tag counts.
        if (state.m_204336_(BlockTags.f_13033_)) return ANVIL.bit;
        if (state.m_60713_(Blocks.f_50625_)) return SMITHING.bit;
        if (state.m_60713_(Blocks.f_50623_)) return GRINDSTONE.bit;
        if (state.m_60713_(Blocks.f_50091_)) return CRAFTING.bit;
        if (state.m_60713_(Blocks.f_50680_)) return BELL.bit;
        if (state.m_60713_(Blocks.f_50619_)) return SMOKER.bit;
        return 0;
    }

    /**
     * An empty argument list yields 0, the same as of() gives for a non-station block.
     */
    public static int mask(Station... stations) {
        int mask = 0;
        for (Station s : stations) {
            mask |= s.bit;
        }
        return mask;
    }

    public boolean in(int mask) {
        return (mask & bit) != 0;
    }

    /** The lower-case name. */
    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }
}
