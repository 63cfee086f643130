/*
 * Picks a ScoutZombie for the dog to target, scanning a box KEEP wide and UP tall every EVERY
 * ticks while the dog has a base and Shepherds.on() holds. Scouts within SNIFF horizontally are
 * always sniffed. Those out to KEEP are sniffed only if Shepherds.sniffed already reports them.
 * The nearest such scout that is near the base and biteable becomes the target. While it is
 * pursued, m_8045_ re-sniffs it on the same next schedule as the search.
 */
package com.zenrovel.defence.dog;

import com.zenrovel.defence.ShepherdDog;
import com.zenrovel.defence.Shepherds;
import com.zenrovel.entity.ScoutZombie;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;

/** Sniffs out scout zombies near the dog, even unseen, and tails them. */
public class DogScoutGoal extends TargetGoal {

    /**
     * SNIFF is the radius for new scouts, KEEP the outer radius and box half-width, and UP the box
     * half-height.
     */
    public static final double SNIFF = 16.0, KEEP = 24.0, UP = 8.0;
    /**
     * LOOK_AT caps how many living scouts the predicate accepts.
     */
    public static final int EVERY = 20, LOOK_AT = 8;

    private final ShepherdDog dog;
    private long next;
    @Nullable private ScoutZombie found;

    public DogScoutGoal(ShepherdDog d) {
        super(d, false);
        dog = d;
        m_7021_(EnumSet.of(Goal.Flag.TARGET));
    }

    @Override
    public boolean m_8036_() {
        if (!(dog.m_9236_() instanceof ServerLevel level)
            || dog.base() == null || !Shepherds.on()) return false;
        long t = level.m_46467_();
        if (t < next) return false;
        next = t + EVERY;
        found = sniffAround(level, t);
        return found != null;
    }

    @Nullable
    private ScoutZombie sniffAround(ServerLevel level, long t) {
        // A one-element array lets the lambda bump the counter.
        int[] seen = { 0 };
        ScoutZombie best = null;
        double bestD = Double.MAX_VALUE;
        for (ScoutZombie s : level.m_6443_(ScoutZombie.class,
                dog.m_20191_().m_82377_(KEEP, UP, KEEP), s -> s.m_6084_() && seen[0]++ < LOOK_AT)) {
            double dx = s.m_20185_() - dog.m_20185_(), dz = s.m_20189_() - dog.m_20189_();
            // A horizontal squared distance, ignoring height. For example, dx=10 and dz=12 give
            // 244, which is within 256, so the scout counts as near.
            double d = dx * dx + dz * dz;
            boolean near = d <= SNIFF * SNIFF;
            // beyond the sniff radius a scout is only kept if it was already sniffed
            if (!near && (d > KEEP * KEEP || !Shepherds.sniffed(s))) continue;
            // Sniffing happens before the nearBase and mayBite checks, so a scout the dog may not
            // attack is still remembered for later scans.
            Shepherds.sniff(dog, s, t);
            // Strict < keeps the first of equally distant scouts.
            if (dog.nearBase(s.m_20185_(), s.m_20189_(), 40.0) && dog.mayBite(s) && d < bestD) {
                bestD = d; best = s;
            }
        }
        return best;
    }

    @Override
    public void m_8056_() {
        dog.m_6710_(found);
        f_26137_ = found;
        super.m_8056_();
    }

    // Keeps refreshing the sniff while the tailed scout stays in range.
    @Override
    public boolean m_8045_() {
        if (dog.m_9236_() instanceof ServerLevel level && f_26137_ instanceof ScoutZombie s) {
            long t = level.m_46467_();
            // Shares next with m_8036_, so refreshes and searches follow one schedule.
            if (t >= next) {
                next = t + EVERY;
                // Uses full 3D squared distance, unlike the horizontal scan.
                if (s.m_6084_() && s.m_20280_(dog) <= KEEP * KEEP) {
                    Shepherds.sniff(dog, s, t);
                }
            }
        }
        return super.m_8045_();
    }

    @Override
    public void m_8041_() {
        super.m_8041_();
        found = null;
    }
}
