package com.zenrovel.entity.goal;

import com.zenrovel.entity.BruteZombie;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Hurl the imp. The brute throws when the target cannot be reached on
 * foot, or at anything once it is below half health. If the target is
 * too close or no clear arc exists, it first backs off and throws once
 * an arc opens up.
 */
public class BruteThrowGoal extends Goal {

    /** Farthest flat distance the brute throws at. */
    public static final double MAX_RANGE = 18;
    /** Closer than this the brute backs off before throwing. */
    private static final double MIN_RANGE = 4.0;
    /**
     * Ticks from the start of the wind-up to the release.
     */
    private static final int WIND_UP = 20;        // 1 s
    /**
     * Added after every stop, whether the throw landed or was abandoned.
     */
    private static final int COOLDOWN = 100;      // 5 s

    private enum Phase { BACK_OFF, WIND_UP }

    /**
     * A back-off lasts at most this many ticks before it counts as done.
     */
    private static final int MAX_BACK_OFF_TICKS = 80;
    /**
     * The back-off aims for this many flat blocks from the target.
     */
    private static final double BACK_OFF_TO = 7.0;

    /** Imp hitbox used for clearance checks. */
    private static final double IMP_WIDTH = 0.3;
    private static final double IMP_HEIGHT = 0.975;

    /** Extra flight ticks tried in turn for a higher lob. */
    public static final int[] LOBS = {0, 6, 12, 18};
    /** Sampling step, in blocks, along each tick of flight. */
    public static final double SAMPLE = 0.25;

    private final BruteZombie brute;
    @Nullable
    private LivingEntity target;
    @Nullable
    private Phase phase;
    @Nullable
    private Path backOffPath;
    private double backOffStart;
    private int timer;
    private long nextCheck;
    private long readyAt;

    public record Arc(Vec3 from, Vec3 velocity) {
    }

    public BruteThrowGoal(BruteZombie brute) {
        this.brute = brute;
        m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_183429_() {
        // Ticks every game tick so the wind-up timer counts real ticks.
        return true;
    }

    @Override
    public boolean m_8036_() {
        long now = brute.m_9236_().m_46467_();
        if (now < readyAt || now < nextCheck || !brute.hasImp() || brute.isStunned()
            || brute.m_20159_()) {
            return false;
        }
        // Only from the ground or from water.
        if (!brute.m_20096_() && !brute.m_20069_()) {
            return false;
        }
        // A failed check below waits 10 ticks before the next try.
        nextCheck = now + 10;

        LivingEntity t = brute.m_5448_();
        // Creative and spectator players are never thrown at.
        if (t == null || !t.m_6084_() || t instanceof Player p && (p.m_7500_() || p.m_5833_())) {
            return false;
        }
        double horizontal = flatDistance(t);
        if (horizontal > MAX_RANGE) {
            return false;
        }
        // A target two or more blocks up counts as out of reach.
        boolean above = t.m_20186_() - brute.m_20186_() >= 2.0;
        boolean reachable = !above && canReach(t);

        // Below half health he throws even at targets he could walk up to.
        boolean hurt = brute.m_21223_() < brute.m_21233_() * 0.5F;
        if (reachable && !hurt) {
            return false;
        }
        // Far enough away and with a clear arc: throw from here.
        if (horizontal >= MIN_RANGE && arcTo(t) != null) {
            target = t;
            phase = Phase.WIND_UP;
            return true;
        }
        // A reachable target that needs a back-off is left to melee instead.
        if (reachable) {
            return false;
        }
        backOffPath = planBackOff(t);
        if (backOffPath != null) {
            target = t;
            phase = Phase.BACK_OFF;
            return true;
        }
        // No path away either: stop arc checks for 200 ticks and this goal for at least 40.
        giveUp(now);
        return false;
    }

    /** A partial path still counts if it ends within striking distance
     *  of the target and at about its height. */
    private boolean canReach(LivingEntity t) {
        Path p = brute.m_21573_().m_6570_(t, 1);
        if (p == null) return false;
        if (p.m_77403_()) return true;
        // An empty path has no end node to measure.
        if (p.m_77398_() == 0) return false;
        Vec3 end = p.m_77382_(brute, p.m_77398_() - 1);
        double r = brute.m_20205_() * 2.0 + t.m_20205_() * 0.5;
        // The end must be within the melee reach used by BruteSmashGoal, measured flat, and under
        // 1.5 blocks of height.
        return Mth.m_144952_(end.f_82479_ - t.m_20185_()) + Mth.m_144952_(end.f_82481_ - t.m_20189_()) <= r * r
            && Math.abs(end.f_82480_ - t.m_20186_()) < 1.5;
    }

    @Nullable
    private Path planBackOff(LivingEntity t) {
        Vec3 away = new Vec3(brute.m_20185_() - t.m_20185_(), 0, brute.m_20189_() - t.m_20189_());
        // If brute and target share a column, back away along the facing direction reversed.
        if (away.m_82556_() < 0.01) away = Vec3.m_82498_(0, brute.m_146908_()).m_82490_(-1);
        away = new Vec3(away.f_82479_, 0, away.f_82481_).m_82541_();
        // A spot BACK_OFF_TO blocks from the target, on the brute's side.
        return brute.m_21573_().m_7864_(
            BlockPos.m_274561_(t.m_20185_() + away.f_82479_ * BACK_OFF_TO, brute.m_20186_(),
                t.m_20189_() + away.f_82481_ * BACK_OFF_TO), 1);
    }

    /** Mark the throw as hopeless for a while and hold off briefly. */
    private void giveUp(long now) {
        brute.noArcUntil = now + 200L;
        // Max keeps a longer cooldown already set from being shortened.
        readyAt = Math.max(readyAt, now + 40L);
    }

    @Override
    public void m_8056_() {
        timer = 0;
        if (phase == Phase.BACK_OFF && target != null) {
            brute.m_21573_().m_26536_(backOffPath, 1.0);
            // The starting distance lets the tick check whether backing off gained at least a
            // block.
            backOffStart = flatDistance(target);
        } else {
            beginWindUp();
        }
    }

    private void beginWindUp() {
        phase = Phase.WIND_UP;
        timer = 0;
        brute.m_21573_().m_26573_();
        brute.setState(BruteZombie.State.THROWING);
    }

    @Override
    public boolean m_8045_() {
        return phase != null && target != null && target.m_6084_() && brute.hasImp()
            && !brute.isStunned();   // a flinch breaks the throw
    }

    @Override
    public void m_8037_() {
        timer++;
        if (target == null || phase == null) return;
        brute.m_21563_().m_24960_(target, 30, 30);
        var now = brute.m_9236_().m_46467_();

        if (phase == Phase.BACK_OFF) {
            double d = flatDistance(target);
            // Done when the path ends, time runs out, or he has made no
            // real ground by the time a throw would have finished.
            boolean done = brute.m_21573_().m_26571_() || timer > MAX_BACK_OFF_TICKS
                || timer == WIND_UP + 10 && d < backOffStart + 1.0;
            // While backing off, an arc is tested every 5 ticks or when done, and only once past
            // MIN_RANGE.
            if (d >= MIN_RANGE && (done || timer % 5 == 0) && arcTo(target) != null) {
                beginWindUp();
            } else if (done) {
                giveUp(now);
                phase = null;
            }
        } else {
            // Keeps the brute still through the wind-up even if something else set a path.
            brute.m_21573_().m_26573_();
            if (timer == WIND_UP) {
                // The arc is recomputed at release, since the target may have moved during the
                // wind-up.
                Arc arc = arcTo(target);
                if (arc == null || !throwImp(target, arc)) {
                    // closed inside the wind-up, or took cover
                    giveUp(now);
                    phase = null;
                }
            } else if (timer > WIND_UP + 10) {
                phase = null;
            }
        }
    }

    @Override
    public void m_8041_() {
        if (brute.getState() == BruteZombie.State.THROWING) brute.setState(BruteZombie.State.IDLE);
        target = null;
        phase = null;
        backOffPath = null;
        brute.m_21573_().m_26573_();
        // Every stop, thrown or not, holds the next start off by COOLDOWN ticks.
        readyAt = Math.max(readyAt, brute.m_9236_().m_46467_() + COOLDOWN);
    }

    private boolean throwImp(LivingEntity t, Arc arc) {
        if (!(brute.m_9236_() instanceof ServerLevel level)) return false;
        Zombie imp = EntityType.f_20501_.m_20615_(level);
        if (imp == null) return false;

        imp.m_6863_(true);
        imp.m_7678_(arc.from().f_82479_, arc.from().f_82480_, arc.from().f_82481_, brute.m_146908_(), 0);
        // The spawned imp must fit where it appears; otherwise the throw fails and the imp is
        // never added.
        if (!level.m_45786_(imp)) return false;
        imp.m_20256_(arc.velocity());
        // Tags the imp so other code can tell a thrown imp from a plain baby.
        imp.getPersistentData().m_128379_("zenrovel_thrown", true);
        imp.m_6710_(t);
        level.m_7967_(imp);
        brute.useThrow();

        level.m_6263_(null, brute.m_20185_(), brute.m_20186_(), brute.m_20189_(),
            SoundEvents.f_12317_, SoundSource.HOSTILE, 1.2F, 0.6F);
        level.m_6263_(null, arc.from().f_82479_, arc.from().f_82480_, arc.from().f_82481_,
            SoundEvents.f_12598_, SoundSource.HOSTILE, 1.0F, 1.8F);
        return true;
    }

    @Nullable
    private Arc arcTo(LivingEntity t) {
        Vec3 from = launchPoint(t);
        if (from == null) return null;
        return arc(brute.m_9236_(), from, t.m_20182_(), IMP_WIDTH, IMP_HEIGHT, true);
    }

    /** First clear arc from the flattest up through the higher lobs, or
     *  null if every one is blocked. */
    @Nullable
    public static Arc arc(Level level, Vec3 from, Vec3 to, double width, double height, boolean liquids) {
        // The flight time comes from flat distance; each lob adds ticks, giving a higher, slower
        // arc.
        int ticks = flightTicks(Math.sqrt(Mth.m_144952_(to.f_82479_ - from.f_82479_)
            + Mth.m_144952_(to.f_82481_ - from.f_82481_)));
        for (int extra : LOBS) {
            Vec3 velocity = launchVelocity(from, to, ticks + extra);
            if (arcClear(level, from, velocity, ticks + extra, width, height, liquids)) {
                return new Arc(from, velocity);
            }
        }
        return null;
    }

    /** Launch from atop the brute's head, or else from in front of its
     *  chest toward the target; null if neither spot is free. */
    @Nullable
    private Vec3 launchPoint(LivingEntity t) {
        Level level = brute.m_9236_();
        // The 0.01 lift keeps the imp box from touching the brute's own head.
        Vec3 top = brute.m_20182_().m_82520_(0, brute.m_20206_() + 0.01, 0);
        if (level.m_45772_(impBox(top))) return top;
        Vec3 toward = new Vec3(t.m_20185_() - brute.m_20185_(), 0, t.m_20189_() - brute.m_20189_());
        if (toward.m_82556_() < 0.0001) return null;
        // 0.71 approximates half the diagonal of the brute's box, so the front spot sits just
        // outside it, plus 0.3 for the imp width.
        double out = brute.m_20205_() * 0.71 + 0.3;
        Vec3 front = brute.m_20182_().m_82549_(toward.m_82541_().m_82490_(out))
            .m_82520_(0, brute.m_20206_() * 0.5, 0);
        return level.m_45772_(impBox(front)) ? front : null;
    }

    /** Steps the flight with drag and gravity, sampling each tick's move
     *  every {@link #SAMPLE} blocks. */
    public static boolean arcClear(Level level, Vec3 from, Vec3 velocity, int ticks, double width, double height,
                                   boolean liquids) {
        Vec3 pos = from;
        Vec3 v = velocity;
        // Starts at tick 1 and stops before the last tick, so the landing near the target is not
        // tested for collision.
        for (int i = 1; i < ticks; i++) {
            // Example: speed 0.9 gives ceil(0.9 / 0.25) = 4 samples for that tick.
            int steps = Math.max(1, Mth.m_14165_(v.m_82553_() / SAMPLE));
            for (int j = 1; j <= steps; j++) {
                if (blocked(level, box(pos.m_82549_(v.m_82490_((double) j / steps)), width, height), liquids)) {
                    return false;
                }
            }
            pos = pos.m_82549_(v);
            // Drag and gravity here must match verticalTravel and the 0.91 in launchVelocity, or
            // the tested arc differs from the solved one.
            v = new Vec3(v.f_82479_ * 0.91, (v.f_82480_ - 0.08) * 0.98, v.f_82481_ * 0.91);
        }
        return true;
    }

    private static boolean blocked(Level level, AABB box, boolean liquids) {
        for (VoxelShape shape : level.m_186434_(null, box)) {
            // Any non-empty collision shape blocks the path.
            if (!shape.m_83281_()) return true;
        }
        return liquids && level.m_46855_(box);
    }

    private static AABB impBox(Vec3 feet) {
        return box(feet, IMP_WIDTH, IMP_HEIGHT);
    }

    public static AABB box(Vec3 feet, double width, double height) {
        double r = width / 2.0;
        return new AABB(feet.f_82479_ - r, feet.f_82480_, feet.f_82481_ - r,
            feet.f_82479_ + r, feet.f_82480_ + height, feet.f_82481_ + r);
    }

    private double flatDistance(LivingEntity t) {
        return Math.sqrt(Mth.m_144952_(t.m_20185_() - brute.m_20185_())
            + Mth.m_144952_(t.m_20189_() - brute.m_20189_()));
    }

    /** Flight time in ticks for a horizontal distance. */
    public static int flightTicks(double distance) {
        // Example: 10 blocks gives 12 + 12 = 24 ticks; the result is clamped to 16..34.
        return Mth.m_14045_((int) (12.0 + distance * 1.2), 16, 34);
    }

    public static Vec3 launchVelocity(Vec3 from, Vec3 to) {
        return launchVelocity(from, to, flightTicks(Math.sqrt(Mth.m_144952_(to.f_82479_ - from.f_82479_)
            + Mth.m_144952_(to.f_82481_ - from.f_82481_))));
    }

    /**
     * Velocity that lands at {@code to} after {@code ticks} ticks.
     * Horizontal drag is 0.91 per tick, so the horizontal speed follows
     * in closed form; the vertical travel is linear in the launch speed,
     * so two simulated probes solve it.
     */
    public static Vec3 launchVelocity(Vec3 from, Vec3 to, int ticks) {
        double dx = to.f_82479_ - from.f_82479_;
        double dz = to.f_82481_ - from.f_82481_;
        // Avoid dividing by zero when the target is straight above or below.
        double horizontal = Math.max(0.01, Math.sqrt(dx * dx + dz * dz));
        // Sum of 0.91^i for i in 0..ticks-1; example: 24 ticks gives about 9.48, so 10 blocks
        // needs speed about 1.05.
        double horizontalSum = (1.0 - Math.pow(0.91, ticks)) / (1.0 - 0.91);
        double speed = horizontal / horizontalSum;
        double rise0 = verticalTravel(0, ticks);
        double rise1 = verticalTravel(1, ticks) - rise0;
        // Vertical travel is rise0 + vy * rise1, which is solved for vy here.
        double vy = (to.f_82480_ - from.f_82480_ - rise0) / rise1;
        return new Vec3(dx / horizontal * speed, vy, dz / horizontal * speed);
    }

    private static double verticalTravel(double velocity, int ticks) {
        double y = 0;
        for (int i = 0; i < ticks; i++) {
            y += velocity;
            velocity = (velocity - 0.08) * 0.98;
        }
        return y;
    }
}
