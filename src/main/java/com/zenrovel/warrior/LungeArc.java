package com.zenrovel.warrior;

import com.zenrovel.nest.NestAccess;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The ballistic arc of a warrior's lunge, solved against the per-tick flight physics (gravity, vertical and
 * horizontal drag). A lunge is only planned when the ground along the line holds no hazard, no wall too tall and no
 * gap too wide, the landing is standable ground the mob's body fits on, and the whole flight stays clear of blocks.
 * The lowest launch that does so within the speed cap is used.
 */
public final class LungeArc {

    /** The tallest surface on the lunge line above the take-off, in blocks. */
    public static final double MAX_OBSTACLE = 1.5D;

    /** The widest stretch of ground more than half a block below the take-off that the line may cross, in blocks. */
    public static final double MAX_GAP = 3.0D;

    /** The most the landing may sit above the take-off, in blocks. */
    public static final double MAX_UP = 1.0D;

    /** The most the landing may sit below the take-off, in blocks. */
    public static final double MAX_DOWN = 3.0D;

    /** Vertical launch speeds tried, lowest first. */
    public static final double[] ARCS = {0.42D, 0.50D, 0.60D, 0.70D};

    /** Fastest horizontal launch speed allowed, in blocks per tick. */
    public static final double MAX_SPEED = 1.0D;

    public static final double SHORT = 1.0D;

    /** Horizontal sample spacing along the lunge line, in blocks. Finer than a column width, so a gap or low ledge is
     *  never stepped over between samples. */
    private static final double SAMPLE = 0.25D;

    /** Column top when no solid surface is found in the scanned band. */
    static final double NONE = -1.0e9D;

    /** Per-tick vertical gravity, in blocks. */
    static final double GRAVITY = 0.08D;

    /** Per-tick vertical drag. */
    static final double DRAG_Y = 0.98D;

    /** Per-tick horizontal drag. */
    static final double DRAG = 0.91D;

    /** Longest flight simulated, in ticks. */
    private static final int LONGEST = 40;

    private LungeArc() {}

    /** A planned leap: the launch velocity and its flight time in ticks. */
    public record Plan(double vx, double vy, double vz, int ticks) {}

    /** The highest collision surface of a column within the scanned band ({@link #NONE} when there is none) and
     *  whether any block scanned down to it is a hazard. */
    record Column(double top, boolean hazard) {}

    /**
     * Plans a ballistic lunge for {@code mob} toward {@code target}, or returns {@code null} when the target is
     * closer than two blocks, part of the line is unloaded or unsafe, or no landing and arc work out.
     */
    public static @Nullable Plan plan(ServerLevel level, Mob mob, LivingEntity target) {
        double x0 = mob.m_20185_();
        double y0 = mob.m_20186_();
        double z0 = mob.m_20189_();
        double dx = target.m_20185_() - x0;
        double dz = target.m_20189_() - z0;
        double dist = Math.sqrt(dx * dx + dz * dz);
        // Under two blocks there is no room for the one-block-short landing, and a plain walk
        // covers the distance anyway.
        if (dist < 2.0D) {
            return null;
        }
        double ux = dx / dist;
        double uz = dz / dist;

        // Sample the line every quarter block, reading each block column only once, and give up on hazards,
        // walls taller than MAX_OBSTACLE and low stretches wider than the gap limit.
        int base = Mth.m_14107_(y0);
        int samples = (int) Math.floor(dist / SAMPLE);
        Column[] line = new Column[samples + 1];
        long lastKey = Long.MIN_VALUE;
        Column col = null;
        // Length of the current and of the widest run of samples more than half a block below the take-off.
        double run = 0.0D;
        double widest = 0.0D;
        for (int i = 1; i <= samples; i++) {
            int cx = Mth.m_14107_(x0 + ux * i * SAMPLE);
            int cz = Mth.m_14107_(z0 + uz * i * SAMPLE);
            // The key ignores height, so consecutive samples in the same column reuse one scan
            // instead of reading it again.
            long key = BlockPos.m_121882_(cx, 0, cz);
            if (key != lastKey) {
                lastKey = key;
                col = column(level, cx, cz, base);
                if (col == null) {
                    return null;
                }
            }
            line[i] = col;
            if (col.hazard || col.top > y0 + MAX_OBSTACLE + 0.001D) {
                return null;
            }
            // A low sample extends the current run by a quarter block; any sample at or above half
            // a block below the take-off ends the run.
            run = col.top < y0 - 0.5D ? run + SAMPLE : 0.0D;
            widest = Math.max(widest, run);
        }
        // The limit is MAX_GAP plus one sample, allowing for a gap that the quarter-block sampling
        // measures as one step too wide.
        if (widest > 3.250001D) {
            return null;
        }

        double half = mob.m_20205_() / 2.0D - 0.001D;
        double height = mob.m_20206_();
        // Try landing a block short of the target, then half a block short, then almost on it. Each landing must be
        // standable, with nothing much taller between it and the target, and reachable by a clean arc.
        for (double land : new double[] {dist - 1.0D, dist - 0.5D, dist - 0.1D}) {
            LungeArc.Column at = landing(level, mob, x0 + ux * land, z0 + uz * land, base, y0, half, height);
            if (at == null || !clearToTarget(line, land, at.top)) {
                continue;
            }
            LungeArc.Plan plan = arc(level, x0, y0, z0, ux, uz, land, at.top - y0, half, height);
            if (plan != null) {
                return plan;
            }
        }
        return null;
    }

    /**
     * The highest collision surface of the column at ({@code cx}, {@code cz}), scanned from two blocks above
     * {@code base} down to four below, and whether any block scanned down to it is a hazard. Returns null when a
     * block is unloaded and {@link #NONE} as top when no block in the band has a collision shape.
     */
    static @Nullable Column column(ServerLevel level, int cx, int cz, int base) {
        boolean hazard = false;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // The band covers two blocks above the base down to four below, so a surface more than
        // four blocks down reads as NONE and counts as a gap.
        for (int y = base + 2; y >= base - 4; y--) {
            pos.m_122178_(cx, y, cz);
            BlockState state = NestAccess.state(level, pos);
            if (state == null) {
                return null;
            }
            hazard |= hot(state);
            VoxelShape shape = state.m_60812_(level, pos);
            if (!shape.m_83281_()) {
                // The top is the block's y plus its shape's upper face, so a slab gives half a
                // block and a full block a whole one.
                return new Column(y + shape.m_83297_(Direction.Axis.Y), hazard);
            }
        }
        return new Column(NONE, hazard);
    }

    /**
     * Whether this block is dangerous to land in or fly over: lava, fire or a lit campfire.
     */
    static boolean hot(BlockState state) {
        return state.m_60819_().m_205070_(FluidTags.f_13132_) || state.m_204336_(BlockTags.f_13076_)
                || CampfireBlock.m_51319_(state);
    }

    /** The column at ({@code wx}, {@code wz}) when it is a safe, fluid-free landing within {@link #MAX_UP} above
     *  and {@link #MAX_DOWN} below the take-off that the mob's body fits on, or null otherwise. */
    private static @Nullable Column landing(ServerLevel level, Mob mob, double wx, double wz, int base,
                                            double y0, double half, double height) {
        LungeArc.Column at = column(level, Mth.m_14107_(wx), Mth.m_14107_(wz), base);
        if (at == null || at.hazard || at.top == NONE || at.top > y0 + MAX_UP + 0.001D
                || at.top < y0 - MAX_DOWN - 0.001D) {
            return null;
        }
        BlockPos feet = BlockPos.m_274561_(wx, at.top + 0.01D, wz);
        BlockState below = NestAccess.state(level, feet.m_7495_());
        BlockState in = NestAccess.state(level, feet);
        // Only the block below is checked for heat here, while the block the feet stand in must
        // hold no fluid.
        if (below == null || in == null || hot(below) || !in.m_60819_().m_76178_()) {
            return null;
        }
        if (collides(level, wx, at.top + 0.01D, wz, half, height)) {
            return null;
        }
        return at;
    }

    /** Whether no sampled column from the landing on to the target rises more than 0.6 blocks above {@code top}. */
    private static boolean clearToTarget(Column[] line, double land, double top) {
        // Starting at the first sample at or past the landing skips the part of the line the arc
        // flies over; index 0 is never filled.
        for (int i = (int) Math.ceil(land / SAMPLE); i < line.length; i++) {
            if (i < 1) {
                continue;
            }
            // A surface up to 0.6 blocks above the landing is allowed, which lets a slab or carpet
            // between the landing and the target through while a full block stops it.
            if (line[i] != null && line[i].top > top + 0.6D) {
                return false;
            }
        }
        return true;
    }

    /** Tries each launch speed in {@link #ARCS} and returns the first arc that covers {@code land} blocks along
     *  ({@code ux}, {@code uz}) and comes down at {@code rise} within the speed cap without touching any block, or
     *  null when none does. */
    private static @Nullable Plan arc(ServerLevel level, double x0, double y0, double z0, double ux, double uz,
                                      double land, double rise, double half, double height) {
        double[] ys = new double[LONGEST + 1];
        for (double up : ARCS) {
            // Simulate the vertical flight until it falls back to the landing height.
            double y = 0.0D;
            double vy = up;
            int ticks = 0;
            for (int n = 1; n <= LONGEST; n++) {
                y += vy;
                vy = (vy - GRAVITY) * DRAG_Y;
                ys[n] = y;
                if (vy < 0.0D && y <= rise) {
                    ticks = n;
                    break;
                }
            }
            if (ticks == 0) {
                continue;
            }
            // Same closed form as in LeapArc: distance = v(1 - DRAG^n)/(1 - DRAG); 3 blocks in 8
            // ticks needs about 0.51 blocks per tick.
            double speed = land * (1.0D - DRAG) / (1.0D - Math.pow(DRAG, ticks));
            if (speed > MAX_SPEED) {
                continue;
            }
            boolean hit = false;
            double lastD = 0.0D;
            double lastY = 0.0D;
            for (int k = 1; k <= ticks && !hit; k++) {
                double d = speed * (1.0D - Math.pow(DRAG, k)) / (1.0D - DRAG);
                double yk = k == ticks ? rise + 0.01D : ys[k];
                for (int sub = 1; sub <= 2 && !hit; sub++) {
                    double f = sub / 2.0D;
                    double dd = lastD + (d - lastD) * f;
                    double yy = lastY + (yk - lastY) * f;
                    hit = collides(level, x0 + ux * dd, y0 + yy + 0.01D, z0 + uz * dd, half, height);
                }
                lastD = d;
                lastY = yk;
            }
            if (!hit) {
                return new Plan(ux * speed, up, uz * speed, ticks);
            }
        }
        return null;
    }

    /**
     * True when the body box at (x, y, z) overlaps any block's collision box, checking from one block below the box
     * to its top. An unloaded block counts as a hit.
     */
    static boolean collides(ServerLevel level, double x, double y, double z, double half, double height) {
        AABB box = new AABB(x - half, y, z - half, x + half, y + height, z + half);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int bx = Mth.m_14107_(box.f_82288_); bx <= Mth.m_14107_(box.f_82291_); bx++) {
            // One layer below the box is scanned too, so fences and walls whose shapes rise above
            // their block are found.
            for (int by = Mth.m_14107_(box.f_82289_) - 1; by <= Mth.m_14107_(box.f_82292_); by++) {
                for (int bz = Mth.m_14107_(box.f_82290_); bz <= Mth.m_14107_(box.f_82293_); bz++) {
                    pos.m_122178_(bx, by, bz);
                    BlockState state = NestAccess.state(level, pos);
                    if (state == null) {
                        // Unloaded is treated as solid, so the flight stays inside loaded terrain.
                        return true;
                    }
                    VoxelShape shape = state.m_60812_(level, pos);
                    if (shape.m_83281_()) {
                        continue;
                    }
                    for (AABB part : shape.m_83299_()) {
                        // The shape's parts are local to the block, so they are moved to its
                        // position before the overlap test.
                        if (part.m_82386_(bx, by, bz).m_82381_(box)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}
