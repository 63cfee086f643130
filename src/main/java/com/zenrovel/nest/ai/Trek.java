package com.zenrovel.nest.ai;

import com.zenrovel.ai.path.PathBudget;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.raid.RaidSpots;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * One mob's walk toward a target, in legs of at most {@link #LEG} blocks when the target is far.
 * Repaths are rationed through a {@link PathBudget.Turn}. A {@linkplain #noLoad noLoad} trek only
 * walks legs that end on ground where entities tick.
 */
public final class Trek {
    /** Longest leg walked toward a far target. */
    public static final double LEG = 28.0;
    /**
     * Ticks between repaths once a path is asked for.
     */
    private static final int REPATH = 30;
    /**
     * Within this horizontal distance an idle mob is steered straight at the target.
     */
    private static final double FINAL = 3.0;
    /**
     * Ticks without getting at least half a block closer before stuck() reports true.
     */
    private static final int STUCK = 200;
    /** Three checks per side along the heading: far, mid, near. */
    private static final double[] AHEAD = {24.0, 16.0, 8.0};
    /** Side angle in degrees, tried to each side after straight ahead. */
    private static final double SIDE = 30.0;

    private final PathfinderMob mob;
    /** Only walk legs that end where entities tick. */
    private final boolean noLoad;
    private @Nullable BlockPos target;
    private int repath;
    /**
     * Closest horizontal distance so far; progress only counts when it improves by more than half
     * a block.
     */
    private double best = Double.MAX_VALUE;
    private int noProgress;
    /** Minimum repath cooldown, between 1 and {@link #REPATH}. */
    private int minRepath = 10;
    /** No leg onto ticking ground was found on the last repath. */
    private boolean waiting;
    private final PathBudget.Turn turn = new PathBudget.Turn();

    public Trek(PathfinderMob mob) {
        this(mob, false);
    }

    private Trek(PathfinderMob mob, boolean noLoad) {
        this.mob = mob;
        this.noLoad = noLoad;
    }

    /** A trek that never walks its far legs into ground where entities don't tick. */
    public static Trek noLoad(PathfinderMob mob) {
        return new Trek(mob, true);
    }

    /** Sets the minimum repath cooldown, clamped to 1..{@link #REPATH}. */
    public Trek repathEvery(int ticks) {
        // Lower values let an idle navigation repath sooner; e.g. 20 allows a repath once 10 ticks
        // have passed since the last one.
        minRepath = Math.max(1, Math.min(REPATH, ticks));
        return this;
    }

    public boolean noLoad() {
        return noLoad;
    }

    public void to(BlockPos to) {
        // Setting the same target again keeps progress and cooldown, so callers may call this
        // every tick.
        if (!to.equals(this.target)) {
            this.target = to;
            repath = 0;
            best = Double.MAX_VALUE;
            noProgress = 0;
            waiting = false;
        }
    }

    public @Nullable BlockPos target() {
        return target;
    }

    public boolean arrived(double radius) {
        // Height must differ by under 2 blocks, so a mob right below or above the target hasn't
        // arrived.
        return target != null && horizontal(target) <= radius
                && Math.abs(mob.m_20186_() - target.m_123342_()) < 2;
    }

    private double horizontal(BlockPos pos) {
        double dx = mob.m_20185_() - (pos.m_123341_() + 0.5), dz = mob.m_20189_() - (pos.m_123343_() + 0.5);
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Advance one tick. Returns true once the mob has arrived within the given radius.
     */
    public boolean tick(double speed, double arriveRadius) {
        if (target == null) return false;
        if (arrived(arriveRadius)) { mob.m_21573_().m_26573_(); waiting = false; return true; }
        double h = horizontal(target);
        // Progress needs a gain of more than half a block, so jitter near one distance still
        // counts toward stuck.
        if (h < best - 0.5) { best = h; noProgress = 0; }
        // No progress is not counted while waiting for a path turn or idling on a refused leg.
        else if (!turn.waiting() && (!waiting || !mob.m_21573_().m_26571_())) noProgress++;
        // Close and idle: steer straight onto the target.
        if (h <= FINAL && mob.m_21573_().m_26571_() && noProgress < STUCK / 3) {
            mob.m_21566_().m_6849_(target.m_123341_() + 0.5, target.m_123342_(), target.m_123343_() + 0.5, speed);
            return false;
        }
        // Waits out the cooldown while the path runs; an idle navigation may repath once minRepath
        // ticks of it have passed.
        if (--repath > 0 && (!mob.m_21573_().m_26571_() || repath >= REPATH - minRepath)) return false;
        int wait = turn.ask(PathBudget.NEST, mob.m_9236_(), mob.m_217043_());
        // Path budget refused: try again after the given wait instead of the full cooldown.
        if (wait > 0) { repath = wait; return false; }
        repath = REPATH;
        Vec3 to = Vec3.m_82539_(target);
        // A noLoad trek never falls back to the direct target when far; with no ticking leg it
        // stays idle and waiting.
        if (h > LEG && noLoad) {
            Vec3 leg = loadedLeg(to);
            waiting = leg == null;
            if (leg != null) mob.m_21573_().m_26519_(leg.f_82479_, leg.f_82480_, leg.f_82481_, speed);
            return false;
        }
        waiting = false;
        if (h > LEG) {
            // Random spot up to LEG blocks toward the target, within a 90-degree cone; if none is
            // found or pathable, the direct path is tried.
            Vec3 leg = DefaultRandomPos.m_148412_(mob, (int) LEG, 7, to, Math.PI / 2.0);
            if (leg != null && mob.m_21573_().m_26519_(leg.f_82479_, leg.f_82480_, leg.f_82481_, speed)) return false;
        }
        mob.m_21573_().m_26519_(to.f_82479_, to.f_82480_, to.f_82481_, speed);
        return false;
    }

    private @Nullable Vec3 loadedLeg(Vec3 to) {
        if (!(mob.m_9236_() instanceof ServerLevel level)) return null;
        double dx = to.f_82479_ - mob.m_20185_(), dz = to.f_82481_ - mob.m_20189_();
        double d = Math.sqrt(dx * dx + dz * dz);
        // Already above the target horizontally; no direction to walk.
        if (d < 1.0E-6) return null;
        dx /= d; dz /= d;
        // Underground mobs keep their own height; above ground a leg lands on the surface
        // heightmap.
        boolean underground = RaidSpots.underground(level, mob.m_20183_());
        // Straight ahead first, then 30 degrees each side; farthest distance first on each
        // heading.
        for (double deg : new double[] {0, SIDE, -SIDE}) {
            double rad = Math.toRadians(deg), cos = Math.cos(rad), sin = Math.sin(rad);
            double rx = dx * cos - dz * sin, rz = dx * sin + dz * cos;
            for (double dist : AHEAD) {
                BlockPos spot = BlockPos.m_274561_(mob.m_20185_() + rx * dist, mob.m_20186_(), mob.m_20189_() + rz * dist);
                if (ticksAround(level, spot)) {
                    LevelChunk chunk = NestAccess.chunk(level, spot);
                    // Chunk not readily available: try the next, nearer distance.
                    if (chunk == null) continue;
                    int y = underground ? spot.m_123342_()
                            : chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spot.m_123341_(), spot.m_123343_()) + 1;
                    return new Vec3(spot.m_123341_() + 0.5, y, spot.m_123343_() + 0.5);
                }
            }
        }
        return null;
    }

    private static boolean ticksAround(ServerLevel level, BlockPos pos) {
        // The spot and all eight neighbouring chunk offsets must tick, so the leg doesn't end at
        // the edge of ticking ground.
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            if (!NestAccess.entityTicking(level, pos.m_7918_(dx * 16, 0, dz * 16))) return false;
        }
        return true;
    }

    /**
     * Only meaningful while tick() is being called; noProgress resets on a new target or progress.
     */
    public boolean stuck() {
        return noProgress > STUCK;
    }

    /** The last asked leg was refused and the navigation is idle. */
    public boolean waiting() {
        return waiting && mob.m_21573_().m_26571_();
    }

    public void reset() {
        target = null;
        repath = 0;
        best = Double.MAX_VALUE;
        noProgress = 0;
        waiting = false;
        turn.reset();
    }
}
