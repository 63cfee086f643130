package com.zenrovel.warrior;

import com.zenrovel.ai.Portals;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.registry.ModTags;

import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Finds the cheapest place to break through a wall around a target: a fan of rays walks inward toward the
 * target, and each grades the first wall it meets by the hardness of the blocks that would have to go.
 */
public final class BreachFinder {

    private BreachFinder() {}

    /** Rays either side of the bearing, and the angle between neighbouring rays in degrees. */
    public static final int RAYS_EACH_SIDE = 9;
    public static final int STEP_DEGREES = 10;

    /** A ray starts this far outside the target's extent and stops this far inside it. */
    public static final int OUTSIDE = 6;
    public static final int INSIDE = 8;

    /** Rays never walk closer to the target than this. */
    public static final int INNER_MIN = 2;

    /** Cells along the ray over which a wall is graded. */
    public static final int DEPTH = 3;

    /** Height of the opening a mob needs, in blocks. */
    public static final int HEIGHT = 2;

    /** Blocks at least this hard rule the ray out. */
    public static final float TOO_HARD = 50.0f;

    /** Block states read from the live level. */
    public static Cells cells(ServerLevel level) {
        // Unloaded or unknown positions come through as null, which ends any ray that meets them.
        return pos -> NestAccess.state(level, pos);
    }

    /** What the walk reads; {@code null} where nothing is known. */
    @FunctionalInterface
    public interface Cells {
        @Nullable BlockState at(BlockPos pos);
    }

    private record Wall(BlockPos at, double cost) {}

    /**
     * The wall cell whose ray is cheapest to break through, ties going to the ray nearest the bearing, or
     * {@code null} if no ray finds a breakable wall. {@code bearing} is in radians.
     */
    @Nullable
    public static BlockPos find(Cells cells, BlockPos target, int extent, double bearing,
                                Predicate<BlockPos> breakable) {
        int outer = extent + OUTSIDE;
        // With extent 5, rays run from 11 out down to 2, since 5 - 8 would go below INNER_MIN.
        int inner = Math.max(INNER_MIN, extent - INSIDE);
        BlockPos door = null;
        double cost = Double.MAX_VALUE;
        int turn = Integer.MAX_VALUE;
        // 19 rays, i from -9 to 9, cover 90 degrees either side of the bearing in 10 degree steps.
        for (int i = -RAYS_EACH_SIDE; i <= RAYS_EACH_SIDE; i++) {
            double a = bearing + Math.toRadians(i * STEP_DEGREES);
            double dx = Math.cos(a), dz = Math.sin(a);
            var wall = ray(cells, target, dx, dz, outer, inner, breakable);
            if (wall == null) continue;
            // Costs within 1e-6 count as equal, so rounding noise never beats a ray nearer the
            // bearing.
            if (wall.cost < cost - 1e-6 || (Math.abs(wall.cost - cost) <= 1e-6 && Math.abs(i) < turn)) {
                door = wall.at; cost = wall.cost; turn = Math.abs(i);
            }
        }
        return door;
    }

    /**
     * Walks inward from {@code outer} to {@code inner} until the first cell that is not open {@link #HEIGHT}
     * blocks high, then sums the hardness of up to {@link #DEPTH} cells of wall from there (weak blocks count
     * a quarter). {@code null} on unknown cells, unbreakable or too-hard blocks, or when no wall is met.
     */
    @Nullable
    private static Wall ray(Cells cells, BlockPos target, double dx, double dz,
                            int outer, int inner, Predicate<BlockPos> breakable) {
        for (int r = outer; r >= inner; r--) {
            BlockPos xy = cell(target, dx, dz, r);
            BlockState low = cells.at(xy), high = cells.at(xy.m_7494_());
            // Unknown cells end the ray rather than being guessed at.
            if (low == null || high == null) return null;
            boolean passage = passable(low, xy) && passable(high, xy.m_7494_());
            if (passage) continue;
            double budget = 0;
            BlockPos prev = null;
            // The depth walk also stops at the inner limit, so a wall is never graded past it.
            for (int i = 0; i < DEPTH && r - i >= inner; i++) {
                BlockPos f = cell(target, dx, dz, r - i);
                // Rounding can map neighbouring radii to the same cell, which would otherwise be
                // counted twice.
                if (f.equals(prev)) continue;
                prev = f;
                boolean solid = false;
                for (int j = 0; j < HEIGHT; j++) {
                    BlockPos p = f.m_6630_(j);
                    BlockState s = cells.at(p);
                    if (s == null) return null;
                    if (!passable(s, p)) {
                        float hardness = s.m_60800_(EmptyBlockGetter.INSTANCE, p);
                        // Negative hardness marks an unbreakable block; one such block rules out
                        // the whole ray.
                        if (hardness < 0f || hardness >= TOO_HARD || !breakable.test(p)) return null;
                        // A weak-tagged block of hardness 2 adds 0.5 to the cost.
                        budget += s.m_204336_(ModTags.WEAK) ? hardness / 4 : hardness;
                        solid = true;
                    }
                }
                // An open column behind the first wall cell means the wall has been crossed.
                if (!solid && i > 0) break;
            }
            // With the lower cell open, the wall starts one block up.
            return new Wall(passable(low, xy) ? xy.m_7494_() : xy, budget);
        }
        return null;
    }

    private static BlockPos cell(BlockPos target, double dx, double dz, int r) {
        return new BlockPos(target.m_123341_() + (int) Math.round(dx * r),
            target.m_123342_(),
            target.m_123343_() + (int) Math.round(dz * r));
    }

    private static boolean passable(BlockState s, BlockPos xy) {
        // Portals are treated as blocked even though their collision shape is empty.
        return !Portals.isPortal(s) && s.m_60812_(EmptyBlockGetter.INSTANCE, xy).m_83281_();
    }
}
