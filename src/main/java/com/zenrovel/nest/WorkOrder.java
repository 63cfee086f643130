package com.zenrovel.nest;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * One block operation — dig or place — with the position to stand on while
 * doing it.
 */
public record WorkOrder(int opIndex, BlockPos pos, WorkOrder.Kind kind, @Nullable BlockState state, BlockPos stand, int unit, int offset,
                        boolean repair)
{
    /**
     * opIndex, unit and offset are carried as given; state is null for digs, since only a place
     * needs a block.
     */
    public enum Kind
    {
        DIG,
        PLACE
    }
}
