package com.zenrovel.nest.learn;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * Walking a lane: from where the mob started toward its destination, kept to
 * one side of the straight line. Every few ticks it aims at a point a little
 * further along the lane and lets pathfinding carry it there.
 */
public class LaneGoal extends Goal {

    /** Standing this far from the destination ends the lane. */
    public static final double END = 4.0;
    /** End distance while the mob has a target. */
    public static final double PREY_END = 8.0;
    /** Furthest step ahead along the lane. */
    public static final double AHEAD = 3.0;
    /** Closer than this the lane has no shape. Walk to it straight. */
    public static final double MIN_LENGTH = 8.0;

    public static final int LOOK_EVERY = 5;
    public static final int STEP_EVERY = 10;
    /** Ticks to wait before trying a lane again after failing to find a path. */
    public static final int REST = 100;

    /** Lane walks begun. */
    public static int testLanes;

    private final PathfinderMob mob;
    private int lookIn;
    private int stepIn;
    private int side;
    private Vec3 anchor = Vec3.f_82478_;
    private Vec3 dest = Vec3.f_82478_;
    private long restUntil;
    private boolean lost;

    public LaneGoal(PathfinderMob mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        // Only check every few ticks.
        if (--lookIn > 0) {
            return false;
        }
        lookIn = LOOK_EVERY;
        if (mob.m_20159_() || mob.m_20069_() || mob.m_9236_().m_46467_() < restUntil) {
            return false;
        }
        // A side of 0 means no lane has been learned. Otherwise the value scales the sideways
        // offset, and its sign picks the side of the line.
        side = Lessons.lane(mob);
        if (side == 0) {
            return false;
        }
        Vec3 d = LessonGoals.destination(mob);
        if (d == null) {
            return false;
        }
        double len = LessonGoals.flat(mob.m_20182_(), d);
        // Already next to it: walk.
        if (len < MIN_LENGTH || len <= end()) {
            return false;
        }
        // The lane runs from the mob's current position.
        anchor = mob.m_20182_();
        dest = d;
        return true;
    }

    @Override
    public boolean m_8045_() {
        if (lost || mob.m_20159_()) {
            return false;
        }
        Vec3 d = LessonGoals.destination(mob);
        if (d == null) {
            return false;
        }
        // The destination is refreshed on every check, so moving prey bends the lane while the
        // anchor stays fixed.
        dest = d;
        double len = LessonGoals.flat(anchor, dest);
        // The lane continues while it is longer than the end distance, the mob's progress along it
        // has not reached the stopping point, and the mob is not yet close to the destination.
        return len > end() && along() < len - end() && LessonGoals.flat(mob.m_20182_(), dest) > end();
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8056_() {
        stepIn = 0;
        lost = false;
        testLanes++;
    }

    @Override
    public void m_8041_() {
        // Stand still.
        mob.m_21573_().m_26573_();
    }

    @Override
    public void m_8037_() {
        // stepIn starts at 0, so the first tick plans a step immediately.
        if (--stepIn > 0) {
            return;
        }
        stepIn = STEP_EVERY;

        // Direction of the lane, and the sideways unit toward our side. A
        // zero-length lane cannot be walked.
        Vec3 dir = new Vec3(dest.f_82479_ - anchor.f_82479_, 0.0, dest.f_82481_ - anchor.f_82481_);
        double len = dir.m_82553_();
        if (len < 0.001) {
            lost = true;
            return;
        }
        dir = dir.m_82490_(1.0 / len);
        // Rotating (x, z) to (-z, x) gives the perpendicular unit vector, which is then scaled by
        // side.
        Vec3 across = new Vec3(-dir.f_82481_, 0.0, dir.f_82479_).m_82490_(side);

        // The further the mob already stands to its side, the further ahead it steps.
        double lateral = (mob.m_20185_() - anchor.f_82479_) * across.f_82479_
            + (mob.m_20189_() - anchor.f_82481_) * across.f_82481_;
        // ahead is lateral clamped to [1, AHEAD]. A lateral of 2.5 gives 2.5, and a lateral of 0
        // or less gives 1.
        double ahead = Math.max(1.0, Math.min(AHEAD, 3.0 * lateral / 3.0));

        // The target never goes past len - end(), so each step stops short of the destination by
        // the end distance.
        double go = Math.min(along() + ahead, len - end());
        // Target point: along the lane, offset to the side, at a height
        // interpolated between the start and the destination.
        Vec3 off = across.m_82490_(3.0);
        // A negative go is floored at 0, so y never goes below the anchor's height. Example:
        // anchor y 64, destination y 70, len 20 and go 5 give y = 65.5.
        double y = anchor.f_82480_ + (dest.f_82480_ - anchor.f_82480_) * Math.max(0.0, go) / len;
        Vec3 to = anchor.m_82549_(dir.m_82490_(go)).m_82549_(off);

        Path path = mob.m_21573_().m_7864_(BlockPos.m_274561_(to.f_82479_, y, to.f_82481_), 0);
        if (path == null || !mob.m_21573_().m_26536_(path, 1.0)) {
            // Give up and rest only when on the ground or in water; a mob in
            // the air tries again shortly.
            if (mob.m_20096_() || mob.m_20069_()) {
                lost = true;
                restUntil = mob.m_9236_().m_46467_() + REST;
            } else {
                // In the air, the goal retries after 2 ticks instead of resting.
                stepIn = 2;
            }
        }
    }

    /** Distance covered along the lane from its start. */
    private double along() {
        double dx = dest.f_82479_ - anchor.f_82479_;
        double dz = dest.f_82481_ - anchor.f_82481_;
        double len = Math.sqrt(dx * dx + dz * dz);
        // This is the signed projection onto the lane, and it is negative while the mob stands
        // behind the anchor.
        return len < 0.001 ? 0.0
            : ((mob.m_20185_() - anchor.f_82479_) * dx + (mob.m_20189_() - anchor.f_82481_) * dz) / len;
    }

    private double end() {
        // With a target, the lane ends at 8 blocks instead of 4.
        return mob.m_5448_() != null ? PREY_END : END;
    }
}
