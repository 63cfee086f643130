/*
 * Finds standing cells in front of walls around a base, fanned toward a given point. find casts a
 * ray at each RAYS offset from the base-to-point bearing. ray walks outward to the first wall
 * column and picks a cell in front of it. apart and free then drop cells near an earlier pick,
 * covered by WallGuard, or taken by a WallBrace.
 */
package com.zenrovel.defence;

import com.zenrovel.nest.NestAccess;
import com.zenrovel.registry.ModTags;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class BraceSpots {

    /**
     * Degree offsets, straight ahead first, so a small max keeps the central rays.
     */
    public static final double[] RAYS = {0, 20, -20, 40, -40};
    public static final int FROM = 4;
    public static final int TO = 40;
    public static final double APART = 3.0;
    /**
     * Nearest heights first; the first wall found at a column decides the ray.
     */
    private static final int[] HEIGHTS = {0, -1, 1, -2, 2};

    public record Spot(BlockPos cell, Direction facing) {}

    private BraceSpots() {}

    public static List<Spot> find(ServerLevel level, BlockPos base, BlockPos from, int max) {
        List<Spot> out = new ArrayList<>(max);
        // Bearing in the XZ plane: a base at x 0 z 0 and from at x 10 z 0 give 0, so the centre
        // ray runs toward +X.
        double toward = Math.atan2(from.m_123343_() - base.m_123343_(), from.m_123341_() - base.m_123341_());
        for (double off : RAYS) {
            if (out.size() >= max) break;
            double a = toward + Math.toRadians(off);
            double dx = Math.cos(a), dz = Math.sin(a);
            Spot s = ray(level, base, dx, dz);
            if (s == null) continue;
            if (!apart(out, s)) continue;
            if (!free(level, s)) continue;
            out.add(s);
        }
        return out;
    }

    private static Spot ray(ServerLevel level, BlockPos base, double dx, double dz) {
        int lx = Integer.MIN_VALUE, lz = Integer.MIN_VALUE;
        for (int s = FROM; s <= TO; s++) {
            // Steps are measured from the block centre: dx 1 at step 4 gives floor(4.5) = 4.
            int x = (int) Math.floor(base.m_123341_() + 0.5 + dx * s);
            int z = (int) Math.floor(base.m_123343_() + 0.5 + dz * s);
            if (x == lx && z == lz) continue;
            lx = x;
            lz = z;
            if (!NestAccess.loaded(level, new BlockPos(x, base.m_123342_(), z))) return null;
            for (int h : HEIGHTS) {
                BlockPos wall = new BlockPos(x, base.m_123342_() + h, z);
                if (!wall(level, wall)) continue;
                for (Direction facing : facings(dx, dz)) {
                    BlockPos cell = wall.m_121945_(facing.m_122424_());
                    if (!NestAccess.loaded(level, cell)) continue;
                    if (!room(level, cell)) continue;
                    return new Spot(cell.m_7949_(), facing);
                }
                // If no facing has room in front of the first wall, the ray yields nothing.
                return null;
            }
        }
        return null;
    }

    /**
     * A wall is a solid block outside EMERGE_GROUND, without a block entity, with collision
     * directly above it.
     */
    public static boolean wall(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        if (!state.m_60838_(level, pos)) return false;
        if (state.m_204336_(ModTags.EMERGE_GROUND)) return false;
        if (state.m_155947_()) return false;
        BlockState over = level.m_8055_(pos.m_7494_());
        return !over.m_60812_(level, pos.m_7494_()).m_83281_();
    }

    /**
     * The cell and the block above have no collision, the cell holds no fluid, and the block below
     * has a sturdy top face.
     */
    public static boolean room(ServerLevel level, BlockPos cell) {
        return level.m_8055_(cell).m_60812_(level, cell).m_83281_()
                && level.m_6425_(cell).m_76178_()
                && level.m_8055_(cell.m_7494_()).m_60812_(level, cell.m_7494_()).m_83281_()
                && level.m_8055_(cell.m_7495_()).m_60783_(level, cell.m_7495_(), Direction.UP);
    }

    /**
     * A minor component under 0.25 (about 14 degrees off axis) leaves one facing: at 30 degrees dx
     * 0.87 and dz 0.5 give EAST then SOUTH, while at 10 degrees only EAST is returned.
     */
    private static List<Direction> facings(double dx, double dz) {
        Direction x = dx >= 0 ? Direction.EAST : Direction.WEST;
        Direction z = dz >= 0 ? Direction.SOUTH : Direction.NORTH;
        boolean xLonger = Math.abs(dx) >= Math.abs(dz);
        double minor = xLonger ? dz : dx;
        if (Math.abs(minor) < 0.25) return List.of(xLonger ? x : z);
        return xLonger ? List.of(x, z) : List.of(z, x);
    }

    private static boolean apart(List<Spot> spots, Spot spot) {
        for (Spot s : spots) if (s.cell.m_123331_(spot.cell) < APART * APART) return false;
        return true;
    }

    public static boolean free(ServerLevel level, Spot spot) {
        BlockPos wall = spot.cell.m_121945_(spot.facing).m_7494_();
        if (!WallGuard.covering(level, wall).isEmpty()) return false;
        double x = spot.cell.m_123341_() + 0.5, z = spot.cell.m_123343_() + 0.5;
        // A WallBrace within 1.5 blocks of the cell centre counts as occupying it.
        return level.m_6443_(WallBrace.class, new AABB(spot.cell).m_82400_(2.0),
                        b -> b.m_20275_(x, spot.cell.m_123342_(), z) < 1.5 * 1.5)
                .isEmpty();
    }
}
