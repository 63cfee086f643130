package com.zenrovel.warrior;

import com.zenrovel.ai.ZombieMind;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestLink;
import com.zenrovel.network.ModNetwork;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Plans a captain's leap toward a target or a point along the line to it, by simulating the flight
 * tick by tick against the blocks in the way, and resolves the landing impact.
 */
public final class CaptainLeap {
    public static final double MIN = 4.0D;
    public static final double REACH = 12.0D;
    public static final double CHASE = 24.0D;
    public static final double MAX_WALL = 7.0D;
    public static final double MAX_GAP = 7.0D;
    public static final double MAX_RISE = 7.0D;
    public static final double MAX_DROP = 3.0D;
    public static final double NEAR = 1.0D;
    public static final double PEAK = 5.0D;
    public static final double OVER = 1.5D;
    public static final double CLEAR = 2.5D;
    public static final double MAX_PEAK = 9.5D;
    public static final double[] ARCS = {0.6D, 0.7D, 0.8D, 0.9D, 1.0D, 1.05D, 1.1D, 1.15D, 1.2D, 1.25D, 1.3D};
    public static final double[] LOW = {0.5D, 0.42D, 0.36D};
    public static final double MAX_SPEED = 1.6D;
    public static final int CROUCH = 8;
    public static final int SQUAT = 6;
    public static final int COOLDOWN = 160;
    public static final int FIGHT = 100;
    public static final int RETRY = 40;
    public static final int CHECK = 10;
    public static final int MISS = 30;
    public static final int PATH_EVERY = 20;
    public static final int RAGE_COOLDOWN = 120;
    public static final float DAMAGE = 4.0F;
    public static final double RADIUS = 2.0D;
    public static final double PUSH = 1.0D;
    public static int leaps;
    public static int overLeaps;
    public static int landings;
    public static final List<Long> takeoffs = new ArrayList<>();
    @Nullable
    public static Vec3 lastLand;
    public static final List<UUID> lastLandingHurt = new ArrayList<>();

    private CaptainLeap() {}

    public static double fall(double vy) {
        return (vy - 0.08D) * 0.98D;
    }

    public static void resetCounts() {
        landings = 0;
        overLeaps = 0;
        leaps = 0;
        takeoffs.clear();
        lastLand = null;
        lastLandingHurt.clear();
    }

    /** The shape of a jump: launch velocity, flight ticks, and whether it goes over something. */
    public record Plan(double vx, double vy, double vz, int ticks, boolean over) {}

    private static final int LONGEST = 80; // most ticks a simulated flight is followed

    public record Line(double ux, double uz, double flat, boolean obstructed, double highest, double farEdge, int base) {}

    /** One column under a jump: the height of its walkable top and whether any of it is hazardous. */
    record Col(double top, boolean hazard) {}

    public static final class Cells {
        final ServerLevel level;
        private final Long2ObjectOpenHashMap<BlockState> seen = new Long2ObjectOpenHashMap<>();
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        public Cells(ServerLevel level) {
            this.level = level;
        }

        @Nullable
        BlockState state(int x, int y, int z) {
            long k = BlockPos.m_121882_(x, y, z);
            BlockState s = seen.get(k);
            // A null read is cached too, and containsKey tells a cached null apart from an unread
            // key. Without it, an unreadable block would be looked up again on every call.
            if (s == null && !seen.containsKey(k)) seen.put(k, s = NestAccess.state(level, pos.m_122178_(x, y, z)));
            return s;
        }

        VoxelShape shape(BlockState s, int x, int y, int z) {
            return s.m_60812_(level, pos.m_122178_(x, y, z));
        }
    }

    static final double STEP = 1.0D;   // a column top higher than this above the start is a wall
    static final double DEEP = 1.5D;   // a column top lower than this below the start is a gap
    static final double SAMPLE = 0.25D; // spacing of the samples along the line
    static final double NONE = -1.0e9D; // a column with no floor within reach below
    static final double TOO_HIGH = 1.0e9D; // a column too tall to jump over

    /** While heading home, the mob only fights a target that is close. */
    public static boolean homeLetsFight(ZombieMind mind, Mob mob, LivingEntity target) {
        NestLink home = mind.home;
        return home == null || (home.phase != NestLink.Phase.RETURNING && home.phase != NestLink.Phase.JOINING
                && home.phase != NestLink.Phase.BEDTIME) || mob.m_20280_(target) <= 64.0D;
    }

    /**
     * Reads the columns on the straight line toward the target, up to {@link #REACH}: whether a wall or
     * a gap stands in the way, the tallest wall above the start, and how far out the last obstruction
     * is. Null when the target is right above, a column cannot be read or is too tall, or a gap is too
     * wide to jump.
     */
    @Nullable
    public static Line line(Cells c, Mob mob, LivingEntity target) {
        double sx = mob.m_20185_(), sy = mob.m_20186_(), sz = mob.m_20189_();
        double dx = target.m_20185_() - sx, dz = target.m_20189_() - sz;
        double flat = Math.sqrt(dx * dx + dz * dz);
        if (flat < 1.0E-3D) return null;
        double ux = dx / flat, uz = dz / flat;
        // Rounding sy plus half a step picks the block the mob stands in, even when it stands on a
        // slab or a little above a full block.
        int base = Mth.m_14107_(sy + STEP / 2.0D);
        int samples = (int) Math.floor(Math.min(flat, REACH) / SAMPLE);
        long lastColumn = Long.MIN_VALUE;
        Col blocker = null;
        double streak = 0.0D, deepest = 0.0D, topest = 0.0D, farEdge = 0.0D;
        boolean obstructed = false;
        for (int i = 1; i <= samples; i++) {
            double d = i * SAMPLE;
            int cx = Mth.m_14107_(sx + ux * d), cz = Mth.m_14107_(sz + uz * d);
            // The key uses y 0 so it stands for the whole column. Several samples 0.25 apart share
            // one column, and it is read once.
            long column = BlockPos.m_121882_(cx, 0, cz);
            if (column != lastColumn) {
                lastColumn = column;
                blocker = column(c, cx, cz, base);
                // Returning here aborts the whole line when one column is unreadable or too tall
                // to jump.
                if (blocker == null || blocker.top == TOO_HIGH) return null;
            }
            boolean wall = blocker.top > sy + STEP + 1.0E-3D;
            boolean gap = blocker.top < sy - DEEP - 1.0E-3D;
            // Streak counts the length of consecutive gap samples. Any wall or flat sample resets
            // it, so deepest is the widest single gap.
            streak = gap ? streak + SAMPLE : 0.0D;
            deepest = Math.max(deepest, streak);
            if (wall) topest = Math.max(topest, blocker.top - sy);
            if (wall || gap) {
                obstructed = true;
                farEdge = d;
            }
        }
        // One extra SAMPLE of slack covers the sampling spacing. For example, a 7-block gap can
        // read as up to 7.25.
        if (deepest > MAX_GAP + SAMPLE + 1.0E-6D) return null;
        return new Line(ux, uz, flat, obstructed, topest, farEdge, base);
    }

    /**
     * The walkable top of one column around {@code base}: climbing up through solid blocks to at most
     * {@link #MAX_WALL} above, or down through air to at most four below. Null means a block in it
     * could not be read.
     */
    @Nullable
    static Col column(Cells c, int cx, int cz, int base) {
        BlockState at = c.state(cx, base, cz);
        if (at == null) return null;
        boolean hazard = LungeArc.hot(at);
        VoxelShape s = c.shape(at, cx, base, cz);
        if (!s.m_83281_()) {
            double surface = base + s.m_83297_(Direction.Axis.Y);
            // The loop climbs through up to MAX_WALL + 1 solid blocks and stops at the first empty
            // one. The last non-empty top becomes the surface.
            for (int k = base + 1; k <= base + MAX_WALL + 1; k++) {
                BlockState up = c.state(cx, k, cz);
                if (up == null) return null;
                hazard |= LungeArc.hot(up);
                VoxelShape u = c.shape(up, cx, k, cz);
                if (u.m_83281_()) break;
                surface = k + u.m_83297_(Direction.Axis.Y);
            }
            // A stack reaching past the wall limit cannot be cleared
            return new Col(surface > base + MAX_WALL + STEP / 2.0D + 1.0E-3D ? TOO_HIGH : surface, hazard);
        }
        // The column is empty at base, so this searches at most four blocks down for a floor. If
        // none is found, it returns NONE.
        for (int k = base - 1; k >= base - 4; k--) {
            BlockState down = c.state(cx, k, cz);
            if (down == null) return null;
            hazard |= LungeArc.hot(down);
            VoxelShape e = c.shape(down, cx, k, cz);
            if (!e.m_83281_()) return new Col(k + e.m_83297_(Direction.Axis.Y), hazard);
        }
        return new Col(NONE, hazard);
    }

    /**
     * A jump landing next to the target: first on the line a little short of it, then on the blocks
     * around it, the nearer ones to the mob first. Null when none of them can be reached.
     */
    @Nullable
    public static Plan near(Cells c, Mob mob, LivingEntity target, Line line) {
        double sx = mob.m_20185_(), sz = mob.m_20189_();
        double tx = target.m_20185_(), tz = target.m_20189_(), ty = target.m_20186_();
        List<double[]> spots = new ArrayList<>();
        for (double back : new double[]{1.0D, 1.5D}) {
            // Points 1 and 1.5 blocks short of the target on the line are used only when at least
            // 1.5 blocks of flat distance would remain before them.
            if (line.flat - back >= 1.5D) spots.add(new double[]{tx - line.ux * back, tz - line.uz * back});
        }
        BlockPos at = target.m_20183_();
        for (int ring = 0; ring < 2; ring++) { // cardinals first, then diagonals
            List<double[]> lot = new ArrayList<>();
            for (Direction d : Direction.Plane.HORIZONTAL) {
                // In the second ring, each horizontal direction is combined with its clockwise
                // neighbour, which gives the four diagonal cells.
                Direction side = ring == 0 ? d : d.m_122427_();
                int ox = ring == 0 ? d.m_122429_() : d.m_122429_() + side.m_122429_();
                int oz = ring == 0 ? d.m_122431_() : d.m_122431_() + side.m_122431_();
                lot.add(new double[]{at.m_123341_() + 0.5D + ox, at.m_123343_() + 0.5D + oz});
            }
            // Within each ring, the nearer cells to the mob are tried first. The cardinal ring
            // still comes before the diagonal one.
            lot.sort(Comparator.comparingDouble(s -> (s[0] - sx) * (s[0] - sx) + (s[1] - sz) * (s[1] - sz)));
            spots.addAll(lot);
        }
        // Target-side spots are read around the target's own height, and each landing must stay
        // within a block of ty.
        int base = Mth.m_14107_(ty + STEP / 2.0D);
        for (double[] s : spots) {
            Plan plan = to(c, mob, s[0], s[1], base, ty, line);
            if (plan != null) return plan;
        }
        return null;
    }

    /**
     * A jump to a point along an obstructed line, past its last obstruction, trying the farthest
     * points first. Null when the line is open or no point can be reached.
     */
    @Nullable
    public static Plan along(Cells c, Mob mob, Line line) {
        if (!line.obstructed) return null;
        double sx = mob.m_20185_(), sz = mob.m_20189_();
        // Candidates start at most a block short of the target and step back one block at a time.
        // They stop 0.8 past the last obstruction, so every landing is beyond it.
        for (double a = Math.min(REACH, line.flat - 1.0D); a >= line.farEdge + 0.8D; a -= 1.0D) {
            // NaN for wantY means any landing height within the rise and drop limits is accepted.
            Plan plan = to(c, mob, sx + line.ux * a, sz + line.uz * a, line.base, Double.NaN, line);
            if (plan != null) return plan;
        }
        return null;
    }

    /**
     * A jump landing at the given point, if its ground is safe, within the allowed rise and drop, close
     * to {@code wantY} unless that is NaN, and has room for the mob.
     */
    @Nullable
    private static Plan to(Cells c, Mob mob, double landX, double landZ, int base, double wantY, Line route) {
        double sx = mob.m_20185_(), sy = mob.m_20186_(), sz = mob.m_20189_();
        double landDx = landX - sx, landDz = landZ - sz, across = Math.sqrt(landDx * landDx + landDz * landDz);
        // Landings closer than 1.5 blocks are not worth a jump.
        if (across < 1.5D) return null;
        Col shape = column(c, Mth.m_14107_(landX), Mth.m_14107_(landZ), base);
        if (shape == null || shape.hazard || shape.top == NONE || shape.top == TOO_HIGH
                || (!Double.isNaN(wantY) && Math.abs(shape.top - wantY) > 1.0D + 1.0E-3D)) {
            return null;
        }
        double rise = shape.top - sy;
        if (rise > MAX_RISE + 1.0E-3D || rise < -MAX_DROP - 1.0E-3D) return null;
        // Adding 0.01 makes a surface exactly on a block boundary pick the block above it, which
        // is the cell the mob would occupy.
        int lx = Mth.m_14107_(landX), ly = Mth.m_14107_(shape.top + 0.01D), lz = Mth.m_14107_(landZ);
        BlockState arrives = c.state(lx, ly, lz);
        BlockState under = c.state(lx, ly - 1, lz);
        // The half width is trimmed by 0.001 so that touching a neighbouring block face does not
        // count as a collision.
        double radius = mob.m_20205_() / 2.0D - 1.0E-3D, height = mob.m_20206_();
        if (arrives == null || under == null || !arrives.m_60819_().m_76178_() || LungeArc.hot(arrives)
                || LungeArc.hot(under) || blocked(c, landX, shape.top + 0.01D, landZ, radius, height)) return null;
        // The peak has to clear both the landing rise and the tallest wall by a margin. It is at
        // least PEAK and at most MAX_PEAK. For example, a 4-block wall gives 6.5.
        double peakMax = Math.min(MAX_PEAK, Math.max(PEAK, Math.max(rise + OVER, route.highest + CLEAR)));
        return arc(c, sx, sy, sz, landDx / across, landDz / across, across, rise, radius, height, peakMax,
                route.obstructed);
    }

    /**
     * Tries each launch speed in {@link #ARCS}, then {@link #LOW}, and returns the first whose flight
     * comes down to {@code rise} without hitting a block on the way. Within a list, the search stops
     * once a flight peaks above {@code peakMax}.
     */
    @Nullable
    static Plan arc(Cells c, double x0, double y0, double z0, double ux, double uz, double land, double rise,
            double half, double height, double peakMax, boolean over) {
        double[] risen = new double[LONGEST + 1]; // each tick's height above the start
        for (double[] recipe : new double[][]{ARCS, LOW}) {
            for (double vy : recipe) {
                // Each tick adds the current vertical speed and then applies fall(), so with vy
                // 0.6 the heights run 0.6, about 1.12 and so on. The flight ends on the first
                // falling tick at or below rise.
                double y = 0.0D, rvy = vy;
                int hang = 0;
                double apex = 0.0D;
                for (int t = 1; t <= LONGEST; t++) {
                    y += rvy;
                    rvy = fall(rvy);
                    risen[t] = y;
                    apex = Math.max(apex, y);
                    if (rvy < 0.0D && y <= rise) {
                        hang = t;
                        break;
                    }
                }
                // The launch speeds rise through each list, so once a flight peaks above peakMax
                // every later one would too. This leaves the current list and moves on to the next
                // list.
                if (apex > peakMax + 1.0E-6D) break;
                if (hang == 0) continue;
                // Horizontal speed spreads the flat distance evenly over the flight ticks. For
                // example, 6 blocks over 12 ticks gives 0.5 per tick, and anything above MAX_SPEED
                // is skipped.
                double speed = land / hang;
                if (speed > MAX_SPEED) continue;
                boolean hit = false;
                double lastD = 0.0D, lastY = 0.0D;
                for (int k = 1; k <= hang && !hit; k++) {
                    double d = speed * k;
                    // The last tick is pinned to the landing height plus a hair, so the mob's box
                    // ends resting on the landing top instead of dipping below it.
                    double yk = k == hang ? rise + 0.01D : risen[k];
                    // Check between ticks at steps of at most 0.3 blocks
                    int subs = Math.max(2, (int) Math.ceil(Math.max(d - lastD, Math.abs(yk - lastY)) / 0.3D));
                    for (int sub = 1; sub <= subs && !hit; sub++) {
                        double f = (double) sub / subs;
                        double dd = lastD + (d - lastD) * f;
                        double yy = lastY + (yk - lastY) * f;
                        hit = blocked(c, x0 + ux * dd, y0 + yy + 0.01D, z0 + uz * dd, half, height);
                    }
                    lastD = d;
                    lastY = yk;
                }
                if (!hit) return new Plan(ux * speed, vy, uz * speed, hang, over);
            }
        }
        return null;
    }

    static boolean blocked(Cells c, double fx, double jumpY, double fz, double clearR, double clearH) {
        AABB box = new AABB(fx - clearR, jumpY, fz - clearR, fx + clearR, jumpY + clearH, fz + clearR);
        for (int x = Mth.m_14107_(box.f_82288_); x <= Mth.m_14107_(box.f_82291_); x++) {
            // The scan starts one block below the box, so blocks whose shape pokes upward into it,
            // such as fences, are also caught.
            for (int y = Mth.m_14107_(box.f_82289_) - 1; y <= Mth.m_14107_(box.f_82292_); y++) {
                for (int z = Mth.m_14107_(box.f_82290_); z <= Mth.m_14107_(box.f_82293_); z++) {
                    // An unreadable or hazardous block counts as blocking
                    BlockState state = c.state(x, y, z);
                    if (state == null || LungeArc.hot(state)) return true;
                    VoxelShape shape = c.shape(state, x, y, z);
                    if (shape.m_83281_()) continue;
                    for (AABB part : shape.m_83299_()) {
                        // Shape parts are local to their block, so they are moved to x, y, z
                        // before being tested against the box.
                        if (part.m_82386_(x, y, z).m_82381_(box)) return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The landing impact: players within reach are hurt and knocked back, and the landing is shown
     * with a dust ring and sounds. Raging hits harder and reaches farther.
     */
    public static void land(ServerLevel level, Mob mob, boolean rage) {
        float damage = rage ? 6.0F : DAMAGE;
        double radius = rage ? 2.5D : RADIUS;
        double push = rage ? 1.0D : PUSH;
        landings++;
        lastLand = mob.m_20182_();
        lastLandingHurt.clear();
        for (ServerPlayer player : level.m_6907_()) {
            // A player outside the radius is skipped. A hit that the damage call rejects gets no
            // knockback and is not recorded.
            if (ShieldBash.counted(player) && player.m_9236_() == mob.m_9236_() && !(player.m_20270_(mob) > radius)
                    && player.m_6469_(mob.m_269291_().m_269333_(mob), damage)) {
                lastLandingHurt.add(player.m_20148_());
                // The knockback direction comes from mob minus player, which pushes the player
                // away from the landing point.
                player.m_147240_(push, mob.m_20185_() - player.m_20185_(), mob.m_20189_() - player.m_20189_());
                // This marks the player's motion as changed, so the knockback velocity is sent to
                // that client.
                player.f_19864_ = true;
            }
        }
        ring(level, mob);
        CaptainRage.sound(level, mob, SoundEvents.f_11908_, 1.0F, 0.6F);
        CaptainRage.sound(level, mob, SoundEvents.f_11668_, 0.5F, 0.55F);
    }

    /** A ring of dust from the block under the mob, or cloud puffs when it has none to show. */
    public static void ring(ServerLevel level, Mob mob) {
        BlockState under = level.m_8055_(BlockPos.m_274561_(mob.m_20185_(), mob.m_20186_() - 0.2D, mob.m_20189_()));
        ParticleOptions dust = !under.m_60795_() && under.m_60799_() != RenderShape.INVISIBLE
                ? new BlockParticleOption(ParticleTypes.f_123794_, under) : ParticleTypes.f_123796_;
        int points = 20;
        for (int i = 0; i < points; i++) {
            double a = i * Math.PI * 2.0D / points;
            double cx = Math.cos(a);
            double cz = Math.sin(a);
            // A count of 0 makes the cx, 0.15, cz values act as a direction scaled by the speed
            // 0.35, so the dust flies outward from the ring.
            level.m_8767_(dust, mob.m_20185_() + cx * 0.9D, mob.m_20186_() + 0.1D, mob.m_20189_() + cz * 0.9D, 0,
                    cx, 0.15D, cz, 0.35D);
            // Cloud puffs go on every other point, on a tighter ring of radius 0.6.
            if (i % 2 == 0) {
                level.m_8767_(ParticleTypes.f_123796_, mob.m_20185_() + cx * 0.6D, mob.m_20186_() + 0.15D,
                        mob.m_20189_() + cz * 0.6D, 0, cx, 0.05D, cz, 0.18D);
            }
        }
    }

    public static void pose(Mob mob, byte pose) {
        CaptainRage.State s = CaptainRage.state(mob);
        if (s != null) {
            CaptainRage.pose(mob, s, pose);
        } else {
            // A mob without a rage state still has its pose sent, with rage marked false.
            ModNetwork.sendRage(mob, false, pose);
        }
    }
}
