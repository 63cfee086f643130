package com.zenrovel.world;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Finds dark, dry, sturdy-floored spawn positions, either on the surface or in caves.
 */
public final class SpawnSpots {
    private SpawnSpots() {}

    public static final int MAX_LIGHT = 7;     // block light
    public static final int CAVE_RANGE = 8;

    /**
     * A spawn spot at (x, z): the heightmap top or, when underground, the cave spot found around
     * y = refY. It must have block light of at most MAX_LIGHT, no fluid in or below it, a sturdy
     * floor and no player within noPlayerWithin. Null when any check fails; the reason then goes
     * into why[0] if why is given.
     */
    @Nullable
    public static BlockPos darkSpot(ServerLevel level, int x, int z, int refY, boolean underground,
            double noPlayerWithin, @Nullable String[] why) {
        // The chunk loaded check comes first so no block or heightmap reads touch an unloaded
        // chunk.
        if (!level.m_46805_(new BlockPos(x, 0, z)))
            return fail(why, "not loaded");
        BlockPos pos = underground ? caveSpot(level, x, refY, z)
                : new BlockPos(x, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
        if (pos == null)
            return fail(why, "no room in the caves at " + x + ", " + z);
        // Checks run in this order and stop at the first failure, so why[0] names only the
        // earliest reason.
        String failed = level.m_45517_(LightLayer.BLOCK, pos) > MAX_LIGHT ? "light"
                : !level.m_6425_(pos).m_76178_() ? "fluid"
                : !level.m_6425_(pos.m_7495_()).m_76178_() ? "fluid below"
                : !level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP)
                        ? "not sturdy " + level.m_8055_(pos.m_7495_())
                : level.m_45924_(x + 0.5, pos.m_123342_(), z + 0.5, noPlayerWithin, false) != null ? "player"
                : null;
        return failed == null ? pos : fail(why, failed + " at " + pos.m_123344_());
    }

    @Nullable
    private static BlockPos fail(@Nullable String[] why, String reason) {
        if (why != null)
            why[0] = reason;
        return null;
    }

    /**
     * The nearest two-block-high air gap on a sturdy floor, scanning alternately up and down
     * up to 8 blocks from y.
     */
    @Nullable
    public static BlockPos caveSpot(ServerLevel level, int x, int y, int z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i <= 16; i++) {
            // Offsets go 0, -1, +1, -2, +2 … up to ±8, so i = 0..16 covers all 17 heights and the
            // nearest match wins, the lower one on a tie.
            int dy = (i % 2 == 0 ? 1 : -1) * ((i + 1) / 2);
            pos.m_122178_(x, y + dy, z);
            // Both the spot and the block above must be air for a two-high mob, and the floor
            // below must be sturdy on its top face.
            if (level.m_8055_(pos).m_60795_() && level.m_8055_(pos.m_7494_()).m_60795_()
                    && level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP))
                return pos.m_7949_();
        }
        return null;
    }
}
