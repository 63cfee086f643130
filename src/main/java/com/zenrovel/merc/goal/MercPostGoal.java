package com.zenrovel.merc.goal;

import com.zenrovel.SZConfig;
import com.zenrovel.merc.MercMode;
import com.zenrovel.merc.Mercenary;
import com.zenrovel.nest.NestAccess;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/** STAND posture: a stander away from its post walks back to it. With wall posts on, a post on a wall
 *  top the pathfinder cannot reach is climbed: a merc standing still close below it is placed on the
 *  post every STEP_TICKS, if it fits there. A path that does not lead to the post delays the next try
 *  by RETRY ticks. */
public class MercPostGoal extends Goal {

    /**
     * Starting past OFF (2) and stopping within BACK (1) leaves a gap, so the merc does not
     * restart at every small drift.
     */
    public static final double OFF      = 2.0;           // start walking when farther than this
    public static final double BACK     = 1.0;           // keep walking until this close
    public static final double STEP_FLAT = 3.0;          // max flat distance from the post for a climb
    public static final int    STEP_MIN = 2, STEP_MAX = 8; // climbable height below the post
    public static final int    STEP_TICKS = 20;          // ticks below the post per climb
    public static final int    RETRY     = 40;
    public static final double NEAR      = 1.5;          // a path ending this close reaches the post

    /** Total wall-post climb steps taken (test seam). */
    public static int stepUps;

    private final Mercenary merc;
    private int stepTicks;
    /**
     * The game time before which the goal will not start.
     */
    private long retryAt;
    /**
     * Set by a failed climb. It ends the current run and is reset at the next start.
     */
    private boolean blocked;

    public MercPostGoal(Mercenary merc) {
        this.merc = merc;
        m_7021_(EnumSet.of(Flag.MOVE));
    }

    private double offSq() {
        BlockPos post = merc.post();
        // With no post this returns 0, which never exceeds OFF.
        return post == null ? 0 : merc.m_20275_(post.m_123341_() + 0.5, post.m_123342_(), post.m_123343_() + 0.5);
    }

    @Override
    public boolean m_8036_() {
        return merc.mode() == MercMode.STAND && merc.canAct() && !merc.m_5803_()
                && merc.post() != null && offSq() > OFF * OFF
                && merc.m_9236_().m_46467_() >= retryAt;
    }

    @Override
    public boolean m_8045_() {
        // Keep going while walking, or while standing below a wall post.
        return merc.mode() == MercMode.STAND && merc.canAct() && offSq() > BACK * BACK && !blocked
                && (!merc.m_21573_().m_26571_() || belowPost());
    }

    @Override
    public boolean m_183429_() { return true; }

    @Override
    public void m_8056_() {
        stepTicks = 0;
        blocked = false;
        // A path that misses the post delays only later starts. This run still follows it.
        BlockPos post = merc.post();
        if (post != null) {
            merc.m_21573_().m_26519_(post.m_123341_() + 0.5, post.m_123342_(), post.m_123343_() + 0.5, 0.8);
            // A path that misses the post delays the next try.
            if (!leadsThere(merc.m_21573_().m_26570_(), post)) retryAt = merc.m_9236_().m_46467_() + RETRY;
        }
    }

    /** Does the path reach the post, end beside it, or (with wall posts on) end at a climbable spot
     *  below it? */
    public static boolean leadsThere(@Nullable Path path, BlockPos post) {
        Node end = path != null ? path.m_77395_() : null;
        // No path, or a path with no end node, never counts.
        if (end == null) return false;
        // e.g. an end node 2 blocks across and 1 over gives a flat distance of 5, within STEP_FLAT
        // squared (9) but not NEAR squared (2.25).
        double dx = post.m_123341_() - end.f_77271_, dz = post.m_123343_() - end.f_77273_;
        double flat = dx * dx + dz * dz;
        // up is positive when the end node lies below the post.
        int up = post.m_123342_() - end.f_77272_;                    // a wall-post path ends a few blocks under it
        // && binds tighter than ||. These are three separate ways to pass, and only the last needs
        // wall posts.
        return path.m_77403_() || flat <= NEAR * NEAR && Math.abs(up) <= 1
                || SZConfig.mercsWallPosts() && flat <= STEP_FLAT * STEP_FLAT && up >= STEP_MIN && up <= STEP_MAX;
    }

    @Override
    public void m_8037_() {
        // Climbing only counts while navigation is stopped. Any movement resets the count.
        if (merc.m_21573_().m_26571_() && belowPost()) {       // stuck below the post: climb
            if (++stepTicks >= STEP_TICKS) {
                stepTicks = 0;
                stepUp();
            }
        } else stepTicks = 0;
    }

    @Override
    public void m_8041_() {
        merc.m_21573_().m_26573_();
        stepTicks = 0;
    }

    /** Within STEP_FLAT of the post and STEP_MIN..STEP_MAX below it, with wall posts on and not riding. */
    private boolean belowPost() {
        BlockPos post = merc.post();
        // A riding merc never climbs.
        if (post == null || !SZConfig.mercsWallPosts() || merc.m_20159_()) return false;
        double dx = post.m_123341_() + 0.5 - merc.m_20185_(), dz = post.m_123343_() + 0.5 - merc.m_20189_();
        double dy = post.m_123342_() - merc.m_20186_();
        // The 0.01 slack keeps feet exactly 2 or 8 blocks below the post inside the range, e.g. y
        // 62.0 under a post at 64.
        return dx * dx + dz * dz <= STEP_FLAT * STEP_FLAT && dy >= STEP_MIN - 0.01 && dy <= STEP_MAX + 0.01;
    }

    private void stepUp() {
        BlockPos post = merc.post();
        if (post == null || !(merc.m_9236_() instanceof ServerLevel level)
                || !NestAccess.loaded(level, post)) return;
        // The same point is used for the fit test and the placement.
        Vec3 at = Vec3.m_82539_(post);
        // Only climb if the merc fits at the post.
        if (!level.m_45756_(merc, merc.m_6972_(Pose.STANDING).m_20393_(at))) {
            // blocked ends this run. The next start waits RETRY (40) ticks.
            blocked = true;
            retryAt = level.m_46467_() + RETRY;
            return;
        }
        // Three sounds at rising pitch: 0.9, 1.0 and 1.1.
        for (int i = 0; i < 3; i++) merc.m_5496_(SoundEvents.f_12024_, 0.8f, 0.9f + 0.1f * i);
        // Navigation is stopped before the move so the old path does not pull the merc back down.
        merc.m_21573_().m_26573_();
        merc.m_6021_(at.f_82479_, at.f_82480_, at.f_82481_);
        merc.m_20256_(Vec3.f_82478_);
        merc.f_19789_ = 0.0F;
        stepUps++;
    }
}
