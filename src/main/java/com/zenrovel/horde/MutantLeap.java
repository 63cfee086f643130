package com.zenrovel.horde;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.entity.goal.MutantLeapGoal;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.network.ShakePacket;
import com.zenrovel.registry.ModSounds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The mutant's great leap: picks a landing near the target, solves a free arc to it
 * ({@link #plan}, {@link #arc}), re-checks the landing in flight ({@link #landingNow},
 * {@link #lastFree}) and resolves the slam on touchdown ({@link #land}).
 *
 * <p>A landing is a 2x2 block footprint with sturdy ground, no fluid or fire, and four
 * blocks of headroom ({@link #room}).
 */
public final class MutantLeap {
    private MutantLeap() {}

    /** Radius (blocks) around the target searched for landing cells. */
    public static final double NEAR = 6;
    /** Highest a landing may sit above the target's feet (blocks). */
    public static final int ABOVE = 2;
    /** Deepest a landing may sit below the target's feet (blocks). */
    public static final int DROP = 16;
    /** Vertical reach (blocks) of the slam. */
    public static final double REACH_Y = 2;

    /** Horizontal knockback of the slam; also the spacing of arc samples (blocks). */
    public static final double THROW = 1.2;
    /** Upward knockback of the slam. */
    public static final double LIFT = 0.5;
    /** Landings with a blocked arc tried before giving up. */
    public static final int CANDIDATES = 8;
    /** Retry delay (ticks). */
    public static final int RETRY = 100;

    /** A landing closer than this to the mutant, horizontally and vertically, is skipped. */
    public static final double SELF_FLAT = 2, SELF_UP = 1.5;

    /** Screen shake of the slam: strength and duration (ticks). */
    public static final float SHAKE = 1.0F;
    public static final int SHAKE_TICKS = 16;

    /** Arc shapes tried in order: {apex height above the higher end, easing kind}. */
    static final double[][] ARCS = {
        {4, 0},
        {4, 1},
        {7, 2},
        {7, 3},
        {11, 4},
        {11, 1},
    };

    /** Shrink of the mutant's box for collision checks. */
    private static final double EPS = 0.05;

    /** A planned flight from {@code from} to {@code to} over the apex {@code top}. */
    public record Plan(Vec3 from, Vec3 to, double top, int ease, int ticks) {
        /** The arc position at {@code t} in [0, 1]; horizontal motion is eased. */
        public Vec3 at(double t) {
            // Clamping keeps callers that overshoot t from extrapolating beyond either end.
            t = Mth.m_14008_(t, 0, 1);
            double y0 = from.f_82480_, y1 = to.f_82480_;
            double h0 = top - y0, h1 = top - y1;
            // k makes the parabola peak at exactly top: with h0 = 4 and h1 = 9, k = (2 + 3)^2 =
            // 25. Ends above top count as height 0.
            double k = Math.pow(Math.sqrt(Math.max(h0, 0)) + Math.sqrt(Math.max(h1, 0)), 2);
            // The vertical path is linear from y0 to y1 plus a bump of k·t·(1−t), which is zero at
            // both ends.
            double y = y0 + (y1 - y0) * t + k * t * (1 - t);
            double s = MutantLeap.ease(ease, t);
            return new Vec3(from.f_82479_ + (to.f_82479_ - from.f_82479_) * s, y, from.f_82481_ + (to.f_82481_ - from.f_82481_) * s);
        }
    }

    /** One slam hit: the victim, the damage and the knockback applied. */
    public record Hit(UUID victim, float damage, Vec3 thrown) {}

    /** Slam hits recorded for tests (at most 64). */
    public static final List<Hit> testHits = new ArrayList<>();
    /** Test counters. */
    public static int leaps, landings, noRoom, moved;
    /** Where the last leap touched down. */
    @Nullable public static Vec3 testLastLanding;

    public static void clear() {
        testHits.clear(); leaps = landings = noRoom = moved = 0; testLastLanding = null;
        WarnRing.clear();
        MutantLeapGoal.testWhy = "";
    }

    /** Whether the great leap is enabled. */
    public static boolean on() {
        return MutantZombie.testLeap && SZConfig.mutantGreatLeap();
    }

    /** Whether a leap of {@code flat} blocks across and {@code dy} up or down is within the
     *  configured reach. */
    public static boolean inReach(double flat, double dy) {
        // The 1e-6 slack keeps a leap of exactly the configured reach from failing on rounding.
        return flat <= SZConfig.mutantLeapAcross() + 1e-6 && Math.abs(dy) <= SZConfig.mutantLeapUp() + 1e-6;
    }

    /** Easing of kind {@code kind}: maps time to progress. */
    static double ease(int kind, double t) {
        return switch (kind) {
            case 1 -> t * t * (3 - 2 * t);
            case 2 -> t * t * t;
            case 3 -> 1 - Math.pow(1 - t, 3);
            case 4 -> t * t * t * t;
            default -> t;
        };
    }

    /** Plans a leap to a landing near the target, nearest cells first (the target's own
     *  footprint before all others). Returns null when none is reachable. */
    @Nullable
    public static Plan plan(ServerLevel level, MutantZombie mutant, LivingEntity target) {
        Vec3 from = mutant.m_20182_();
        int tx = Mth.m_14107_(target.m_20185_()), tz = Mth.m_14107_(target.m_20189_());
        // The 0.001 nudge stops a target standing exactly on a block top from flooring one block
        // low.
        int ty = Mth.m_14107_(target.m_20186_() + 0.001);

        List<double[]> groups = new ArrayList<>();
        // The span is ceil(NEAR) + 1 because a cell's centre is its corner gx+1, gz+1; cells whose
        // centre is more than NEAR from the target are dropped.
        int span = (int) Math.ceil(NEAR) + 1;
        for (int gx = tx - span; gx <= tx + span - 1; gx++)
            for (int gz = tz - span; gz <= tz + span - 1; gz++) {
                double dx = gx + 1.0 - target.m_20185_(), dz = gz + 1.0 - target.m_20189_();
                double d = Math.sqrt(dx * dx + dz * dz);
                // A 2x2 cell is the target's own when its footprint holds the target's block
                // column; subtracting 100 sorts it ahead of every other cell.
                boolean own = gx <= tx && tx <= gx + 1 && gz <= tz && tz <= gz + 1;
                if (d <= NEAR) groups.add(new double[] {gx, gz, own ? d - 100 : d });
            }
        groups.sort(Comparator.comparingDouble(g -> g[2]));

        int tried = 0;
        for (double[] g : groups) {
            Vec3 to = landing(level, (int) g[0], (int) g[1], ty + ABOVE, ty - DROP);
            if (to == null) continue;
            double fdx = to.f_82479_ - from.f_82479_, fdz = to.f_82481_ - from.f_82481_;
            double flat = Math.sqrt(fdx * fdx + fdz * fdz);
            // already standing there, or out of reach
            if (flat < SELF_FLAT && Math.abs(to.f_82480_ - from.f_82480_) < SELF_UP) continue;
            if (!inReach(flat, to.f_82480_ - from.f_82480_)) continue;
            Plan plan = arc(level, mutant, from, to);
            if (plan != null) return plan;
            // Only landings that reached arc() count toward CANDIDATES; cells without ground or
            // out of reach do not use up attempts.
            if (++tried >= CANDIDATES) break;
        }
        noRoom++;
        return null;
    }

    /** The planned landing if it still has room, else the nearest landing around it, or null. */
    @Nullable
    public static Vec3 landingNow(ServerLevel level, Plan p) {
        Vec3 to = p.to();
        // Plans land on a cell's centre corner, so rounding and subtracting 1 recovers the cell's
        // minimum corner.
        int gx = (int) Math.round(to.f_82479_) - 1, gz = (int) Math.round(to.f_82481_) - 1;
        // The 0.001 nudge again guards against a landing at an exact block height flooring one
        // block low.
        int y = Mth.m_14107_(to.f_82480_ + 0.001);
        if (room(level, gx, y, gz)) return to;
        moved++;
        int span = (int) Math.ceil(NEAR);
        List<double[]> groups = new ArrayList<>();
        for (int x = gx - span; x <= gx + span; x++)
            for (int z = gz - span; z <= gz + span; z++) {
                double d = Math.sqrt((double) (x - gx) * (x - gx) + (double) (z - gz) * (z - gz));
                // The planned cell is skipped here because it already failed room() above.
                if (d <= NEAR && (x != gx || z != gz)) groups.add(new double[] {x, z, d });
            }
        groups.sort(Comparator.comparingDouble(g -> g[2]));
        for (double[] g : groups) {
            Vec3 at = landing(level, (int) g[0], (int) g[1], y + ABOVE, y - DROP);
            if (at != null) return at;
        }
        return null;
    }

    /** The furthest of {@code samples} arc points where the mutant's box is free; falls back to
     *  the start. */
    public static Vec3 lastFree(ServerLevel level, MutantZombie mutant, Plan p, int samples) {
        double half = mutant.m_20205_() / 2 - EPS, height = mutant.m_20206_() - EPS;
        int n = Math.max(1, samples);
        // Scans from the landing back toward the start, so the first free sample is the furthest
        // one along the arc.
        for (int i = n; i >= 0; i--) {
            Vec3 at = p.at(i / (double) n);
            if (boxFree(level, at.f_82479_, at.f_82480_ + EPS, at.f_82481_, half, height)) return at;
        }
        return p.from();
    }

    /** The first arc shape whose sampled path is free for the mutant's box, or null. */
    @Nullable
    public static Plan arc(ServerLevel level, MutantZombie mutant, Vec3 from, Vec3 to) {
        double half = mutant.m_20205_() / 2 - EPS, height = mutant.m_20206_() - EPS;
        double flat = Math.sqrt((to.f_82479_ - from.f_82479_) * (to.f_82479_ - from.f_82479_) + (to.f_82481_ - from.f_82481_) * (to.f_82481_ - from.f_82481_));
        // Flight time grows with distance: a 10-block leap takes round(20 + 5) = 25 ticks.
        int ticks = (int) Math.round(20 + from.m_82554_(to) / 2);
        for (double[] a : ARCS) {
            double top = Math.max(from.f_82480_, to.f_82480_) + a[0];
            Plan plan = new Plan(from, to, top, (int) a[1], ticks);
            // length approximates the path as the flat run plus the climb and the descent, so
            // higher arcs are sampled more densely.
            double length = flat + (top - from.f_82480_) + (top - to.f_82480_);
            // About one sample per THROW blocks, held to between 8 and 48 samples.
            int n = Mth.m_14045_((int) Math.ceil(length / THROW), 8, 48);
            boolean free = true;
            // Starts at i = 1 because the start point is where the mutant already stands.
            for (int i = 1; i <= n && free; i++) {
                Vec3 p = plan.at(i / (double) n);
                free = boxFree(level, p.f_82479_, p.f_82480_ + EPS, p.f_82481_, half, height);
            }
            if (free) return plan;
        }
        return null;
    }

    /** Scans the 2x2 column at ({@code gx}, {@code gz}) down from {@code top} to {@code bottom}
     *  for the first ground; returns the landing point if that ground is sturdy and has room. */
    @Nullable
    static Vec3 landing(ServerLevel level, int gx, int gz, int top, int bottom) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = top; y >= bottom; y--) {
            boolean solid = false, sturdy = true;
            for (int dx = 0; dx <= 1; dx++) for (int dz = 0; dz <= 1; dz++) {
                pos.m_122178_(gx + dx, y - 1, gz + dz);
                BlockState state = NestAccess.state(level, pos);
                // One unloaded or fluid cell under the footprint rejects the whole column at once
                // instead of looking further down.
                if (state == null || !state.m_60819_().m_76178_()) return null; // unloaded or fluid
                if (hot(state)) return null;
                if (!state.m_60812_(level, pos).m_83281_()) solid = true;
                if (!state.m_60783_(level, pos, Direction.UP)) sturdy = false;
            }
            // The scan stops at the first height where any of the four cells has collision; if
            // that ground is not sturdy on top or has no room, the column is rejected rather than
            // searched lower.
            if (solid) return sturdy && room(level, gx, y, gz) ? new Vec3(gx + 1.0, y, gz + 1.0) : null;
        }
        return null;
    }

    /** Whether the 2x2 footprint at height {@code y} has four blocks of loaded, dry, cool and
     *  collision-free room. */
    static boolean room(ServerLevel level, int gx, int y, int gz) {
        // The four blocks of headroom run from y to y + 3, and these must stay below the build
        // height.
        if (y + 3 >= level.m_151558_()) return false; // headroom would reach the build limit
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dy = 0; dy <= 3; dy++) for (int dx = 0; dx <= 1; dx++) for (int dz = 0; dz <= 1; dz++) {
            pos.m_122178_(gx + dx, y + dy, gz + dz);
            BlockState state = NestAccess.state(level, pos);
            if (state == null || !state.m_60819_().m_76178_() || hot(state)
                    || !state.m_60812_(level, pos).m_83281_()) return false;
        }
        return true;
    }

    /** Lava, fire or a lit campfire. */
    static boolean hot(BlockState state) {
        return state.m_60819_().m_205070_(FluidTags.f_13132_)
            || state.m_204336_(BlockTags.f_13076_)
            || CampfireBlock.m_51319_(state);
    }

    /** Whether a box of half-width {@code half} and {@code height} standing at (x, y, z) is
     *  free of block collision; unloaded blocks count as blocked. */
    static boolean boxFree(ServerLevel level, double x, double y, double z, double half, double height) {
        AABB box = new AABB(x - half, y, z - half, x + half, y + height, z + half);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int bx = Mth.m_14107_(box.f_82288_); bx <= Mth.m_14107_(box.f_82291_); bx++)
            for (int by = Mth.m_14107_(box.f_82289_) - 1; by <= Mth.m_14107_(box.f_82292_); by++)
                for (int bz = Mth.m_14107_(box.f_82290_); bz <= Mth.m_14107_(box.f_82293_); bz++) {
                    pos.m_122178_(bx, by, bz);
                    BlockState state = NestAccess.state(level, pos);
                    if (state == null) return false;
                    VoxelShape shape = state.m_60812_(level, pos);
                    if (shape.m_83281_()) continue;
                    for (AABB part : shape.m_83299_())
                        if (part.m_82386_(bx, by, bz).m_82381_(box)) return false;
                }
        return true;
    }

    /** Touchdown: damages and knocks back victims around the landing, then dust, sound and
     *  screen shake. */
    public static void land(ServerLevel level, MutantZombie mutant, Vec3 at) {
        landings++;
        testLastLanding = at;
        double r = SZConfig.mutantLeapRadius();
        float damage = SZConfig.mutantLeapDamage();
        AABB box = new AABB(at.f_82479_ - r, at.f_82480_ - REACH_Y, at.f_82481_ - r, at.f_82479_ + r, at.f_82480_ + REACH_Y + 2.0, at.f_82481_ + r);
        for (LivingEntity victim : level.m_6443_(LivingEntity.class, box,
            e -> e != mutant && HordeRules.victim(e) && Math.abs(e.m_20186_() - at.f_82480_) <= REACH_Y
                && flat(e.m_20182_(), at) <= r)) {
            Vec3 away = new Vec3(victim.m_20185_() - at.f_82479_, 0, victim.m_20189_() - at.f_82481_);
            // A victim standing right on the landing point is pushed in the mutant's facing
            // direction, since its own offset has no usable direction.
            away = away.m_82556_() < 1e-4 ? Vec3.m_82498_(0, mutant.m_146908_()) : away.m_82541_();
            // Zeroing invulnerability frames lets the slam land even if the victim was hit just
            // before.
            victim.f_19802_ = 0; // ignore invulnerability frames
            // With zero or negative damage no hurt is applied but the knockback still is; a hit
            // the game refuses, for example a blocked one, gives no knockback.
            boolean hurt = damage <= 0 || victim.m_6469_(mutant.m_269291_().m_269333_(mutant), damage);
            if (hurt) {
                // Knockback resistance of 1 or more cancels the throw entirely; 0.4 leaves 60% of
                // it.
                double resist = Math.max(0, 1 - victim.m_21133_(Attributes.f_22278_));
                Vec3 push = new Vec3(away.f_82479_ * THROW * resist, LIFT * resist, away.f_82481_ * THROW * resist);
                victim.m_5997_(push.f_82479_, push.f_82480_, push.f_82481_);
                // Flagged so the new motion reaches clients.
                victim.f_19864_ = true;
                if (testHits.size() < 64) testHits.add(new Hit(victim.m_20148_(), damage, push));
            }
        }
        BlockState ground = NestAccess.state(level, BlockPos.m_274561_(at.f_82479_, at.f_82480_ - 0.5, at.f_82481_));
        if (ground != null && !ground.m_60795_()) {
            // a ring of dust from the ground block
            BlockParticleOption dust = new BlockParticleOption(ParticleTypes.f_123794_, ground);
            for (int i = 0; i < 24; i++) {
                double a = i * Math.PI * 2 / 24;
                // i·7 mod 5 varies the ring's radius between 35% and 100% of r in a fixed,
                // repeating pattern.
                double d = r * (0.35 + 0.65 * (i * 7 % 5) / 4.0);
                level.m_8767_(dust, at.f_82479_ + Math.cos(a) * d, at.f_82480_ + 0.1, at.f_82481_ + Math.sin(a) * d, 3,
                    0.2, 0.05, 0.2, 0.2);
            }
        }
        level.m_8767_(ParticleTypes.f_123813_, at.f_82479_, at.f_82480_ + 0.2, at.f_82481_, 3, 1.0, 0.0, 1.0, 0.0);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, ModSounds.MUTANT_SLAM.get(),
            SoundSource.HOSTILE, 2.5F, 0.8F);
        ShakePacket.send(level, at, SHAKE, SHAKE_TICKS);
    }

    private static double flat(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_, dz = a.f_82481_ - b.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }
}
