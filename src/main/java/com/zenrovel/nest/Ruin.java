package com.zenrovel.nest;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/**
 * A ruin: where its gate sits and on which day it was recorded.
 */
public record Ruin(BlockPos gate, long day)
{
    public static Ruin load(CompoundTag tag)
    {
        // The gate is stored as one packed long, so it must be read back with the matching unpack.
        return new Ruin(BlockPos.m_122022_(tag.m_128454_("Gate")), tag.m_128454_("Day"));
    }

    public CompoundTag save()
    {
        CompoundTag tag = new CompoundTag();
        tag.m_128356_("Gate", gate.m_121878_());
        tag.m_128356_("Day", day);
        return tag;
    }
}
