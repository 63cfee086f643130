package com.zenrovel.hunter;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * An entity that gives a redstone comparator an analog reading. The signal is the strongest
 * reading any such entity standing in the cell reports, or 0 when none does.
 */
public interface AnalogEntity {
    /** The current reading, 0..15. */
    int analog();

    /**
     * Whether this entity counts as being in the cell. Defaults to sharing its block position.
     */
    default boolean standsIn(BlockPos cell) {
        return ((Entity) this).m_20183_().equals(cell);
    }

    /** Fill fraction as a signal; 0 when either count is empty. Shared so entities agree. */
    static int fill(int mine, int capacity) {
        // Caps mine at capacity, so any positive count reads at least 1 and a full one reads 15.
        // For example, 5 of 10 gives 1 + floor(7.0) = 8.
        return mine > 0 && capacity > 0 ? Math.min(15, 1 + (int) Math.floor(14.0 * Math.min(mine, capacity) / capacity)) : 0;
    }

    /**
     * The max over the analog entities that stand in the cell behind a comparator, or 0 when none
     * do or a block there gives its own analog output.
     */
    static int signal(Level level, BlockPos at, Direction facing) {
        BlockPos cell = at.m_121945_(facing);
        BlockState state = level.m_8055_(cell);
        // A block in that cell that gives its own reading blocks the entity reading entirely.
        if (state.m_60807_()) {
            return 0;
        }
        // Behind a redstone conductor, read the cell past it, as a comparator does.
        if (state.m_60796_(level, cell)) {
            cell = cell.m_121945_(facing);
            if (level.m_8055_(cell).m_60807_()) {
                return 0;
            }
        }
        BlockPos there = cell;
        int best = 0;
        // The box query also returns entities only overlapping the cell, so standsIn decides
        // membership. Removed or dead entities never count.
        for (Entity e : level.m_6249_(null, new AABB(there), e -> e instanceof AnalogEntity a && e.m_6084_() && a.standsIn(there))) {
            best = Math.max(best, ((AnalogEntity) e).analog());
        }
        return best;
    }
}
