package com.zenrovel.warrior;

import com.zenrovel.nest.NestAccess;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A high ballistic leap onto or beside a target standing up to {@link #MAX_RISE} blocks above or {@link #MAX_DROP}
 * blocks below the mob, solved against the same per-tick flight physics as {@link LungeArc}. Each candidate landing
 * must be safe ground the mob's body fits on, and the first launch whose whole flight stays clear of blocks is used.
 */
public final class LeapArc {

    /** The most the landing may sit above the launch, in blocks. */
    public static final double MAX_RISE = 6.0D;

    /** The most the landing may sit below the launch, in blocks. */
    public static final double MAX_DROP = 4.0D;

    /** The lowest cap on the arc's peak above the launch, in blocks. */
    public static final double PEAK = 5.0D;

    /** How far the arc's peak may sit above the landing, in blocks, when that is higher than {@link #PEAK}. */
    public static final double OVER = 1.5D;

    /**
     * Declared but not read anywhere in this class; plan and arc use literal distances instead.
     */
    public static final double NEAR = 1.0D;

    /** Vertical launch speeds tried, lowest first. */
    public static final double[] ARCS = {0.60D, 0.75D, 0.90D, 1.00D, 1.10D, 1.20D};

    /** Fastest horizontal launch speed allowed, in blocks per tick. */
    public static final double MAX_SPEED = 1.6D;

    /** Longest flight simulated, in ticks. */
    private static final int LONGEST = 60;

    private LeapArc() {}

    /**
     * Plans a ballistic leap for {@code mob} toward {@code target}, or returns null when the target is out of
     * height range or no clean arc lands on safe ground near it.
     */
    public static @Nullable LungeArc.Plan plan(ServerLevel level, Mob mob, LivingEntity target) {
        double x0 = mob.m_20185_();
        double y0 = mob.m_20186_();
        double z0 = mob.m_20189_();
        double ry = target.m_20186_();
        // Half a block of slack on both limits so a target standing on a slab or step edge is not
        // rejected here; the stricter per-spot check on the landing top follows.
        if (ry - y0 > MAX_RISE + 0.5D || y0 - ry > MAX_DROP + 0.5D) {
            return null;
        }
        // Candidate landing spots: a little short of the target along the approach, then the target itself,
        // then the four columns beside it, nearest the mob first.
        double dx = target.m_20185_() - x0;
        double dz = target.m_20189_() - z0;
        double span = Math.sqrt(dx * dx + dz * dz);
        List<double[]> spots = new ArrayList<>();
        // With no horizontal distance there is no approach direction, so the short-of-target spots
        // are skipped and only the target and its neighbours are tried.
        if (span > 0.001D) {
            // One block, then half a block back along the approach, when that still leaves some distance to fly.
            for (double gap : new double[] {1.0D, 0.5D}) {
                // For a target 1.2 blocks away, the one-block spot would leave only 0.2 blocks to
                // fly and is dropped, while the half-block spot (0.7 left) is kept.
                if (span - gap > 0.5D) {
                    spots.add(new double[] {target.m_20185_() - dx / span * gap, target.m_20189_() - dz / span * gap});
                }
            }
        }
        spots.add(new double[] {target.m_20185_(), target.m_20189_()});
        BlockPos at = target.m_20183_();
        List<double[]> beside = new ArrayList<>();
        for (Direction d : Direction.Plane.HORIZONTAL) {
            beside.add(new double[] {at.m_123341_() + 0.5D + d.m_122429_(), at.m_123343_() + 0.5D + d.m_122431_()});
        }
        // Sorting by squared distance from the mob puts the nearest side column first, so the
        // shortest leap is tried before the far side of the target.
        beside.sort(Comparator.comparingDouble(p -> (p[0] - x0) * (p[0] - x0) + (p[1] - z0) * (p[1] - z0)));
        spots.addAll(beside);

        // The first spot whose ground is safe, within a block of the target's height and within reach, and that
        // some arc reaches cleanly, gives the plan.
        int base = Mth.m_14107_(ry);
        // Shrinking the half-width by a thousandth keeps a body exactly one block wide from
        // touching the neighbouring columns when it stands centred.
        double half = mob.m_20205_() / 2.0D - 0.001D;
        double height = mob.m_20206_();
        for (double[] s : spots) {
            LungeArc.Column col = LungeArc.column(level, Mth.m_14107_(s[0]), Mth.m_14107_(s[1]), base);
            // The ground must lie within a block of the target's feet, so a spot on a ledge high
            // above or in a pit below the target is not used.
            if (col == null || col.hazard() || col.top() == LungeArc.NONE || Math.abs(col.top() - ry) > 1.001D) {
                continue;
            }
            double rise = col.top() - y0;
            if (rise > MAX_RISE + 0.001D || rise < -MAX_DROP - 0.001D) {
                continue;
            }
            // The landing must be free of hazards and fluid and leave room for the mob's body.
            BlockPos feet = BlockPos.m_274561_(s[0], col.top() + 0.01D, s[1]);
            BlockState below = NestAccess.state(level, feet.m_7495_());
            BlockState in = NestAccess.state(level, feet);
            // Unlike the lunge landing, the block the feet stand in is also checked for heat, so
            // landing inside fire or a lit campfire is refused too.
            if (below == null || in == null || LungeArc.hot(below) || LungeArc.hot(in) || !in.m_60819_().m_76178_()) {
                continue;
            }
            if (LungeArc.collides(level, s[0], col.top() + 0.01D, s[1], half, height)) {
                continue;
            }
            LungeArc.Plan plan = arc(level, x0, y0, z0, s[0], s[1], rise, half, height);
            if (plan != null) {
                return plan;
            }
        }
        return null;
    }

    /**
     * Tries each launch speed in {@link #ARCS} and returns the first arc that lands at {@code rise} on
     * ({@code lx}, {@code lz}) within the peak and speed caps without touching any block, or null when none does.
     */
    private static @Nullable LungeArc.Plan arc(ServerLevel level, double x0, double y0, double z0, double lx, double lz,
                                               double rise, double half, double height) {
        double ldx = lx - x0;
        double ldz = lz - z0;
        double land = Math.sqrt(ldx * ldx + ldz * ldz);
        double ux = land > 0.001D ? ldx / land : 0.0D;
        double uz = land > 0.001D ? ldz / land : 0.0D;
        // The peak cap grows with the climb: for a rise of 6 blocks the arc may reach 7.5 above
        // the launch, while any rise of 3.5 or less keeps the 5-block cap.
        double peakMax = Math.max(PEAK, rise + OVER);
        double[] ys = new double[LONGEST + 1];
        for (double up : ARCS) {
            // Simulate the vertical flight until it falls back to the landing height.
            double y = 0.0D;
            double vy = up;
            double peak = 0.0D;
            int ticks = 0;
            for (int n = 1; n <= LONGEST; n++) {
                y += vy;
                vy = (vy - LungeArc.GRAVITY) * LungeArc.DRAG_Y;
                ys[n] = y;
                peak = Math.max(peak, y);
                // The flight ends on the first tick that is falling and at or below the landing
                // height; a launch that never gets back down within LONGEST ticks leaves ticks at
                // 0.
                if (vy < 0.0D && y <= rise) {
                    ticks = n;
                    break;
                }
            }
            // Faster launches only peak higher, so none of the rest fits under the cap either.
            if (peak > peakMax + 1.0e-6D) {
                return null;
            }
            if (ticks == 0) {
                continue;
            }
            // Horizontal travel after n ticks is v(1 - DRAG^n)/(1 - DRAG), so solving for v gives
            // the speed that covers the distance in exactly ticks; for 4 blocks in 10 ticks that
            // is about 0.59 blocks per tick.
            double speed = land * (1.0D - LungeArc.DRAG) / (1.0D - Math.pow(LungeArc.DRAG, ticks));
            if (speed > MAX_SPEED) {
                continue;
            }
            boolean hit = false;
            double lastD = 0.0D;
            double lastY = 0.0D;
            for (int k = 1; k <= ticks && !hit; k++) {
                double d = speed * (1.0D - Math.pow(LungeArc.DRAG, k)) / (1.0D - LungeArc.DRAG);
                // The last tick is placed just above the landing height instead of its simulated
                // height, which may have dropped below it.
                double yk = k == ticks ? rise + 0.01D : ys[k];
                // Each tick is checked at its midpoint and end, so a thin ledge between two tick
                // positions is less likely to be missed.
                for (int sub = 1; sub <= 2 && !hit; sub++) {
                    double f = sub / 2.0D;
                    double dd = lastD + (d - lastD) * f;
                    double yy = lastY + (yk - lastY) * f;
                    hit = LungeArc.collides(level, x0 + ux * dd, y0 + yy + 0.01D, z0 + uz * dd, half, height);
                }
                lastD = d;
                lastY = yk;
            }
            if (!hit) {
                return new LungeArc.Plan(ux * speed, up, uz * speed, ticks);
            }
        }
        return null;
    }

}
