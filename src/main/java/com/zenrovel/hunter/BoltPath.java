package com.zenrovel.hunter;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The crossbow bolt's trajectory: gravity, drag and the stopping rule in
 * one place, for aiming, for the drawn arc and for the flight itself.
 */
public final class BoltPath {

    /**
     * Per-tick fall and velocity multiplier, shared by heightAt and simulate so the aim, the drawn
     * arc and the real flight agree.
     */
    public static final double GRAVITY = 0.05;
    public static final double DRAG = 0.99;
    /** Tick cap for anything that asks where a bolt ends up. */
    public static final int MAX_TICKS = 60;
    /** Upper cap on simulated ticks, however many are asked for. */
    public static final int LONGEST = 200;

    private BoltPath() {}

    /**
     * One tick's travel, resolved against the blocks it meets.
     */
    public record Clip(Vec3 at, boolean block, boolean unloaded) {
        /** True when the bolt stopped here. */
        public boolean stopped() {
            return block || unloaded;
        }
    }

    /**
     * The visual flag picks which shape of a block counts: the visual
     * shape, or the collision shape the bolt flies through the gaps of.
     */
    public static Clip clip(Level level, Vec3 from, Vec3 to, boolean visual) {
        // A near-zero segment would give the ray cast nothing to walk; it counts as an unblocked
        // step to its end.
        if (from.m_82557_(to) < 1.0E-8) return new Clip(to, false, false);
        return BlockGetter.m_151361_(from, to, level,
            (Level world, BlockPos pos) -> {
                // A flight crossing a chunk border must pause, not skim
                // over an unloaded section.
                if (world.m_7726_().m_7131_(pos.m_123341_() >> 4,
                        pos.m_123343_() >> 4) == null) {
                    // Stop where the ray enters the unloaded cell.
                    return new Clip(entry(from, to, pos), false, true);
                }
                BlockState state = world.m_8055_(pos);
                // Air never stops the bolt.
                if (state.m_60795_()) return null;
                // Visual shape counts what the player sees; collision shape lets the bolt pass
                // through gaps such as open fence tops.
                VoxelShape shape = visual
                    ? state.m_60771_(world, pos, CollisionContext.m_82749_())
                    : state.m_60812_(world, pos);
                BlockHitResult hit = shape.m_83281_()
                    ? null : shape.m_83220_(from, to, pos);
                return hit == null ? null : new Clip(hit.m_82450_(), true, false);
            },
            unused -> new Clip(to, false, false));
    }

    /** Where a ray enters a block's cell, for stopping somewhere true. */
    private static Vec3 entry(Vec3 from, Vec3 to, BlockPos pos) {
        // Already in the cell: the start is the entry.
        if (BlockPos.m_274446_(from).equals(pos)) return from;
        // If the ray never meets the cell box, stopping at the start keeps the bolt from passing
        // the unloaded edge.
        return new AABB(pos).m_82371_(from, to).orElse(from);
    }

    /** An entity's horizontal movement over the last tick. */
    public static Vec3 velocity(Entity e) {
        // Uses the previous-tick position, so a mob teleported or just spawned can give a large or
        // zero step.
        return new Vec3(e.m_20185_() - e.f_19854_, 0.0, e.m_20189_() - e.f_19856_);
    }

    /**
     * The direction to loose at from `from` at `speed` so the bolt lands on
     * `target`, where `target/kick` are a moving target's current point and
     * last tick's step. Solves for the lead, then the rise for the point it
     * leads to, each answer feeding the next.
     */
    public static Vec3 aim(Vec3 from, Vec3 target, Vec3 kick, double speed) {
        Vec3 flat = new Vec3(kick.f_82479_, 0.0, kick.f_82481_);
        Vec3 point = target;
        double shoot = 0.0;
        // Three rounds: each lead moves the aim point, which changes the flight time, which
        // changes the lead.
        for (int lead = 0; lead < 3; lead++) {
            Vec3 d = point.m_82546_(from);
            double dist = d.m_165924_();
            // Target straight above or below: no horizontal distance to solve over, so aim
            // straight at it, or along +Z if it is on the start point.
            if (dist < 1.0E-3) {
                return d.m_82556_() < 1.0E-6 ? new Vec3(0, 0, 1) : d.m_82541_();
            }
            shoot = Math.atan2(d.f_82480_, dist);
            int ticks = MAX_TICKS;
            for (int fix = 0; fix < 4; fix++) {
                // Straight at the mark's height first, its own rise after:
                // the gap to that rise is what to climb.
                double[] at = heightAt(dist, shoot, speed);
                // The flight time is taken before the NaN check, so an out-of-range shot still
                // leads by MAX_TICKS.
                ticks = (int) at[1];
                if (Double.isNaN(at[0])) break;
                // Capped just under pi/2 (about 89.4 degrees), so cos(shoot) stays positive and
                // the horizontal direction survives.
                shoot = Math.min(1.5607963267948965,
                    shoot + Math.atan2(d.f_82480_ - at[0], dist));
            }
            // Lead is the target's last horizontal step times the ticks of flight; for example a
            // 0.1 per tick step over 20 ticks leads by 2 blocks.
            point = target.m_82549_(flat.m_82490_(ticks));
        }
        Vec3 d = point.m_82546_(from);
        double dist = Math.max(1.0E-3, d.m_165924_());
        return new Vec3(d.f_82479_ / dist * Math.cos(shoot),
            Math.sin(shoot), d.f_82481_ / dist * Math.cos(shoot)).m_82541_();
    }

    /** Where the bolt is `dist` ahead of the mouth, and when. The arc is
     *  stepped tick by tick to the mark. */
    private static double[] heightAt(double dist, double shoot, double speed) {
        double x = 0, y = 0;
        double vx = Math.cos(shoot) * speed, vy = Math.sin(shoot) * speed;
        for (int t = 0; t < MAX_TICKS; t++) {
            double nx = x + vx, ny = y + vy;
            if (nx >= dist) {
                // Linear share of the last tick's step; for example x=9, vx=2, dist=10 gives share
                // 0.5 and time t+0.5.
                double share = vx > 1.0E-9 ? (dist - x) / vx : 0.0;
                return new double[]{y + vy * share, t + share};
            }
            x = nx; y = ny;
            vx *= DRAG;
            vy = vy * DRAG - GRAVITY;
        }
        // NaN marks a mark not reached within MAX_TICKS; aim stops refining on it.
        return new double[]{Double.NaN, MAX_TICKS};
    }

    /**
     * Points along the arc: one each {@code spacing} metres of path,
     * started {@code first} ahead, at most {@code max}, stopping
     * {@code stopShort} metres before the end.
     */
    public static List<Vec3> along(List<Vec3> line, double first, double spacing,
                                   int max, double stopShort) {
        List<Vec3> out = new ArrayList<>();
        double total = 0;
        // Total path length is needed up front so points within stopShort of the end are dropped.
        for (int i = 1; i < line.size(); i++) total += line.get(i - 1).m_82554_(line.get(i));
        double next = first, walked = 0;
        for (int i = 1; i < line.size() && out.size() < max; i++) {
            Vec3 a = line.get(i - 1), b = line.get(i);
            double len = a.m_82554_(b);
            // Zero-length segments are skipped; one long segment can yield several points.
            while (len > 1.0E-9 && next <= walked + len && out.size() < max) {
                if (next > total - stopShort) return out;
                out.add(a.m_82549_(b.m_82546_(a).m_82490_((next - walked) / len)));
                next += spacing;
            }
            walked += len;
        }
        return out;
    }

    /** Where a path stopped, whether it hit something or ran out of ticks. */
    public record Path(List<Vec3> points, Vec3 end, boolean block) {}

    /**
     * Step a bolt from {@code from} along {@code dir} at {@code speed},
     * ray-casting each tick, until it hits a surface or runs out.
     */
    public static Path simulate(Level level, Vec3 from, Vec3 dir,
                                double speed, int maxTicks) {
        List<Vec3> points = new ArrayList<>();
        Vec3 p = from;
        Vec3 v = dir.m_82541_().m_82490_(speed);
        // At least one tick and never more than LONGEST, whatever is asked for.
        int ticks = Math.min(LONGEST, Math.max(1, maxTicks));
        for (int t = 0; t < ticks; t++) {
            Vec3 next = p.m_82549_(v);
            // Uses collision shapes, unlike the visual option, so the flight slips through gaps as
            // a real bolt would.
            Clip clip = clip(level, p, next, false);
            if (clip.stopped()) {
                // A block the bolt reached, or a chunk that is not loaded.
                points.add(clip.at());
                return new Path(points, clip.at(), clip.block());
            }
            p = next;
            points.add(p);
            // Drag before gravity, the same order heightAt uses, so the aim matches this flight.
            v = v.m_82490_(DRAG).m_82492_(0.0, GRAVITY, 0.0);
        }
        return new Path(points, p, false);
    }
}
