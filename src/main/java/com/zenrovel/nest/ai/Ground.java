package com.zenrovel.nest.ai;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;

/**
 * Where a mob can stand: the standability test shared by structure code.
 */
public final class Ground {

    private Ground() {}

    /** A column's standing spot, or null.
     *
     * The surface, if it is within {@code up} of {@code reference} and standable; else the nearest
     * standable height within {@code up} above or below {@code reference}. */
    @Nullable public static BlockPos standingSpot(Level level, int x, int z, int reference, int up) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, reference, z);
        // An unloaded chunk gives null rather than loading it.
        if (!level.m_46749_(pos)) return null;
        int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // The surface wins if it is close enough; otherwise it scans outward from the reference,
        // trying up before down at each distance.
        if (Math.abs(top - reference) <= up && standable(level, pos.m_122178_(x, top, z))) {
            return pos.m_7949_();
        }
        for (int d = 0; d <= up; d++) {
            if (standable(level, pos.m_122178_(x, reference + d, z))
                    || (d > 0 && standable(level, pos.m_122178_(x, reference - d, z)))) {
                return pos.m_7949_();
            }
        }
        return null;
    }

    /** Two clear blocks, something solid and dry under them, and WALKABLE to the pathfinder.
     *  Leaves {@code at} where it found it. */
    public static boolean standable(Level level, BlockPos.MutableBlockPos at) {
        int x = at.m_123341_();
        int y = at.m_123342_();
        int z = at.m_123343_();
        // Rejects the bottom row, so y-1 is inside the world, and the top row, so y+1 is too.
        if (y <= level.m_141937_() || y + 1 >= level.m_151558_()) return false;
        boolean ok = empty(level, at) && empty(level, at.m_122178_(x, y + 1, z));
        if (ok) {
            BlockState floor = level.m_8055_(at.m_122178_(x, y - 1, z));
            ok = !floor.m_60812_(level, at).m_83281_() && floor.m_60819_().m_76178_();
        }
        ok = ok && WalkNodeEvaluator.m_77604_(level, at.m_122178_(x, y, z)) == BlockPathTypes.WALKABLE;
        // Puts back the original position, since the checks above moved the shared mutable.
        at.m_122178_(x, y, z);
        return ok;
    }

    /** No collision and no fluid. */
    public static boolean empty(Level level, BlockPos pos) {
        BlockState s = level.m_8055_(pos);
        return s.m_60812_(level, pos).m_83281_() && s.m_60819_().m_76178_();
    }
}
