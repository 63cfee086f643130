package com.zenrovel.nest.plan;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;

/** One segment of the mine's centre line: a start, a horizontal direction, a
 *  length of 1..64 and a vertical change of at most the length either way. */
public record MineSegment(BlockPos from, Direction dir, int len, int dy) {

    public static MineSegment load(CompoundTag t) {
        Direction d = Direction.m_122376_(t.m_128445_("Dir"));
        // Length is clamped to 1..64 and dy to at most the length either way, so a stored Len of 0
        // loads as 1 with a dy of -1..1.
        int len = Math.max(1, Math.min(64, t.m_128445_("Len")));
        return new MineSegment(BlockPos.m_122022_(t.m_128454_("From")),
                d.m_122434_().m_122479_() ? d : Direction.NORTH, len,
                Math.max(-len, Math.min(len, t.m_128445_("Dy"))));
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128356_("From", from.m_121878_());
        // Direction, length and dy are each written as a single byte; len up to 64 and dy within
        // that fit without wrapping.
        t.m_128344_("Dir", (byte) dir.m_122411_());
        t.m_128344_("Len", (byte) len);
        t.m_128344_("Dy", (byte) dy);
        return t;
    }
}
