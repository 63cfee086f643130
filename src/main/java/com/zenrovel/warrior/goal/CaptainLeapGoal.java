/*
 * Runs a captain's leap at his target as a small state machine. canUse throttles and filters the
 * situation and asks CaptainLeap for a plan; start crouches; the tick then takes off, steers the
 * flight each tick and squats on landing until the goal ends. A direct leap is planned when the
 * target is above or in sight; otherwise a leap is planned only when the straight line is
 * obstructed and walking is blocked. Results go to the shared WarriorState: a cooldown at takeoff,
 * the leaping flag while running, and after a landing a fight window that CaptainGoal reads to
 * stop keeping back.
 */
package com.zenrovel.warrior.goal;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.effect.StunnedEffect;
import com.zenrovel.hunter.Fright;
import com.zenrovel.registry.ModSounds;
import com.zenrovel.warrior.CaptainLeap;
import com.zenrovel.warrior.CaptainRage;
import com.zenrovel.warrior.ShieldBash;
import com.zenrovel.warrior.WarriorKind;
import com.zenrovel.warrior.WarriorState;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.pathfinder.Path;

public class CaptainLeapGoal extends Goal {

    private final PathfinderMob mob;
    private final ZombieMind mind;
    private final CaptainGoal captain;

    private long nextCheck;
    private long nextPath;
    private boolean pathBlocked;
    @Nullable private LivingEntity target;
    @Nullable private CaptainLeap.Plan plan;

    /**
     * Phases run in this order; reaching DONE ends the goal through canContinue.
     */
    private enum Phase { CROUCH, FLIGHT, SQUAT, DONE }

    private Phase phase = Phase.DONE;
    /**
     * t counts ticks since start, flown counts flight ticks, and mark is the value of t at
     * landing.
     */
    private int t, flown, mark;
    private double vy;
    /**
     * Last pose sent, so setPose sends only changes.
     */
    private byte pose;
    /**
     * tookOff and landed tell stop which cooldown to apply.
     */
    private boolean tookOff, landed;

    public CaptainLeapGoal(PathfinderMob mob, ZombieMind mind, CaptainGoal captain) {
        this.mob = mob;
        this.mind = mind;
        this.captain = captain;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public boolean m_8036_() {
        if (!SZConfig.warriorCaptainLeap()) return false;
        if (Fright.is(mob)) return false;

        LivingEntity target = mob.m_5448_();
        if (!ShieldBash.counted(target) || !target.m_6084_()
                || target.m_9236_() != mob.m_9236_()) {
            return false;
        }

        long now = mob.m_9236_().m_46467_();
        // Checks run at most once per CHECK ticks, and a failed plan pushes the next check to MISS
        // ticks.
        if (now < nextCheck) return false;
        nextCheck = now + CaptainLeap.CHECK;

        if (WarriorKind.of(mob) != WarriorKind.CAPTAIN
                || !(mob.m_9236_() instanceof ServerLevel level)) {
            return false;
        }

        WarriorState ws = WarriorState.of(mind);
        CaptainRage.State rage = ws.rage;

        // No leap while on cooldown, dashing or within 40 ticks of a dash, off the ground, riding,
        // in water or lava, stunned or scattering.
        if (now < ws.leapReady || ws.dashing || now < ws.lastDash + 40
                || !mob.m_20096_() || mob.m_20159_() || mob.m_20072_() || mob.m_20077_()
                || StunnedEffect.isStunned(mob)
                || (mind.scatterFrom != null && now < mind.scatterUntil)) {
            return false;
        }

        if (!CaptainLeap.homeLetsFight(mind, mob, target) || (rage != null && rage.move != null)) return false;

        double dx = target.m_20185_() - mob.m_20185_();
        double dz = target.m_20189_() - mob.m_20189_();
        double flat = Math.sqrt(dx * dx + dz * dz);
        // Only horizontal distances between NEAR and CHASE qualify.
        if (flat > CaptainLeap.CHASE || flat < CaptainLeap.NEAR) return false;
        // A calm captain whose squad is ahead keeps his distance; rage ignores that.
        if (rage == null && captain.keepsBack(target)) return false;

        CaptainLeap.Plan found = find(level, target, flat, rage == null, now);
        if (found == null) {
            nextCheck = now + CaptainLeap.MISS;
            return false;
        }

        this.plan = found;
        this.target = target;
        return true;
    }

    @Nullable
    private CaptainLeap.Plan find(ServerLevel level, LivingEntity target, double flat, boolean calm, long now) {
        CaptainLeap.Cells cells = new CaptainLeap.Cells(level);
        CaptainLeap.Line line = CaptainLeap.line(cells, mob, target);
        if (line == null) return null;

        // Leap at him directly when he is above or in sight.
        boolean direct = calm && flat >= CaptainLeap.MIN && flat <= CaptainLeap.REACH
                && (target.m_20186_() - mob.m_20186_() >= 2.0
                    || mob.m_21574_().m_148306_(target));

        CaptainLeap.Plan found = direct ? CaptainLeap.near(cells, mob, target, line) : null;

        // With no direct plan, a fallback needs an obstructed line and a blocked walk: first a
        // near leap, if not already tried and within reach, then a leap along the line. A raging
        // captain never leaps directly.
        if (found == null && line.obstructed() && blocked(target, flat, now)) {
            if (!direct && flat <= CaptainLeap.REACH) found = CaptainLeap.near(cells, mob, target, line);
            if (found == null) found = CaptainLeap.along(cells, mob, line);
        }

        return found;
    }

    /**
     * Cached for PATH_EVERY ticks. The current path is reused unless missing, done, or ending over
     * 2 blocks (4 squared) from the target; blocked means no path, an unreachable end, or more
     * nodes than twice the flat distance plus 8, so at 10 blocks a 29-node path is blocked.
     */
    private boolean blocked(LivingEntity target, double flat, long now) {
        if (now < nextPath) return pathBlocked;
        nextPath = now + CaptainLeap.PATH_EVERY;

        Path path = mob.m_21573_().m_26570_();
        if (path == null || path.m_77392_()
                || path.m_77406_().m_123331_(target.m_20183_()) > 4) {
            path = mob.m_21573_().m_6570_(target, 0);
        }

        pathBlocked = path == null || !path.m_77403_()
                || path.m_77398_() > flat * 2.0 + 8.0;
        return pathBlocked;
    }

    @Override
    public boolean m_8045_() {
        return phase != Phase.DONE && mob.m_6084_() && !mob.m_20159_();
    }

    @Override
    public void m_8056_() {
        phase = Phase.CROUCH;
        t = 0;
        landed = false;
        tookOff = false;
        pose = CaptainRage.POSE_NONE;
        WarriorState.of(mind).leaping = true;

        // Navigation stops so the captain holds still through the crouch; pose and growl announce
        // the leap.
        mob.m_21573_().m_26573_();
        mob.m_21561_(true);
        mind.task = ZombieMind.Activity.LEAP;
        setPose(CaptainRage.POSE_CROUCH);

        if (mob.m_9236_() instanceof ServerLevel level) {
            CaptainRage.sound(level, mob, ModSounds.CAPTAIN_GROWL.get(), 1f, 0.85f);
        }
    }

    @Override
    public void m_8037_() {
        if (!(mob.m_9236_() instanceof ServerLevel level) || phase == Phase.DONE) return;
        t++;

        long now = level.m_46467_();
        LivingEntity tg = target;
        // The captain keeps facing the target through crouch and flight, but not while squatting.
        if (tg != null && phase != Phase.SQUAT) {
            mob.m_21563_().m_24960_(tg, 30, 30);
        }

        switch (phase) {
            case CROUCH -> {
                mob.m_21573_().m_26573_();
                if (t >= CaptainLeap.CROUCH) takeOff(level, tg, now);
            }
            case FLIGHT -> {
                flown++;
                // Fall distance is reset every flight and squat tick, so the drop causes no fall
                // damage.
                mob.m_183634_();

                CaptainLeap.Plan p = plan;
                // Landing needs at least 2 flight ticks, since the mob may still touch ground
                // right after takeoff; a flight 15 ticks past the plan's length lands anyway.
                if (p == null || (flown >= 2
                        && (mob.m_20096_() || mob.m_20072_()))
                        || flown > p.ticks() + 15) {
                    land(level);
                    return;
                }

                // Velocity is set every tick from the plan's horizontal speed and the vertical
                // speed from CaptainLeap.fall, then flagged so the change reaches clients.
                vy = CaptainLeap.fall(vy);
                mob.m_20334_(p.vx(), vy, p.vz());
                mob.f_19812_ = true;
            }
            case SQUAT -> {
                mob.m_21573_().m_26573_();
                mob.m_183634_();
                // Once SQUAT ticks have passed since landing, DONE ends the goal.
                if (t - mark >= CaptainLeap.SQUAT) phase = Phase.DONE;
            }
            default -> {
            }
        }
    }

    /**
     * Re-plans from the target's position at the end of the crouch: a near leap within 13 blocks,
     * else, if the earlier plan went over an obstacle, a leap along the line. Without a plan the
     * goal ends unlaunched and stop applies the retry delay.
     */
    private void takeOff(ServerLevel level, @Nullable LivingEntity tg, long now) {
        CaptainLeap.Plan p = null;

        if (tg != null && tg.m_6084_() && ShieldBash.counted(tg) && mob.m_20096_()) {
            double dx = tg.m_20185_() - mob.m_20185_();
            double dz = tg.m_20189_() - mob.m_20189_();
            double flat = Math.sqrt(dx * dx + dz * dz);

            CaptainLeap.Cells cells = new CaptainLeap.Cells(level);
            CaptainLeap.Line line = flat <= CaptainLeap.CHASE ? CaptainLeap.line(cells, mob, tg) : null;

            if (line != null && flat <= 13.0) {
                p = CaptainLeap.near(cells, mob, tg, line);
            }

            // Otherwise keep the planned leap over the obstacle.
            if (p == null && line != null && plan != null && plan.over()) {
                p = CaptainLeap.along(cells, mob, line);
            }
        }

        if (p == null) {
            phase = Phase.DONE;
            return;
        }

        plan = p;
        tookOff = true;
        phase = Phase.FLIGHT;
        flown = 0;
        vy = p.vy();

        // The cooldown starts at takeoff, and CaptainLeap's counters record the leap.
        WarriorState.of(mind).leapReady = now + CaptainLeap.COOLDOWN;
        CaptainLeap.leaps++;
        CaptainLeap.takeoffs.add(now);
        if (p.over()) CaptainLeap.overLeaps++;

        mob.m_21573_().m_26573_();
        mob.m_6862_(false);
        mob.m_20334_(p.vx(), vy, p.vz());
        mob.m_6853_(false);
        mob.f_19812_ = true;

        setPose(CaptainRage.POSE_ARC);
        CaptainRage.sound(level, mob, SoundEvents.f_12317_, 1f, 0.55f);
    }

    private void land(ServerLevel level) {
        CaptainLeap.land(level, mob, CaptainRage.is(mob));

        landed = true;
        phase = Phase.SQUAT;
        mark = t;

        // Horizontal speed drops to zero and upward speed is removed, keeping only a downward
        // component.
        mob.m_20334_(0, Math.min(0, mob.m_20184_().f_82480_), 0);
        setPose(CaptainRage.POSE_LAND);
    }

    @Override
    public void m_8041_() {
        WarriorState ws = WarriorState.of(mind);
        ws.leaping = false;
        long now = mob.m_9236_().m_46467_();

        // A leap that took off but never landed, for instance cut short by mounting, keeps only
        // the cooldown set at takeoff.
        if (tookOff) ws.lastLeap = now;

        if (landed) {
            // This window is what fightsWhereHeLanded in CaptainGoal checks to keep KeepBack off.
            ws.leapFightUntil = now + CaptainLeap.FIGHT;
        } else if (!tookOff) {
            // Never took off: wait a short while before trying again.
            ws.leapReady = Math.max(ws.leapReady, now + CaptainLeap.RETRY);
        }

        setPose(CaptainRage.POSE_NONE);
        if (mind.task == ZombieMind.Activity.LEAP) mind.task = null;
        phase = Phase.DONE;
        plan = null;
        target = null;
    }

    /**
     * Sends the pose through CaptainLeap.pose only when it differs from the last one sent.
     */
    private void setPose(byte p) {
        if (pose != p) {
            pose = p;
            CaptainLeap.pose(mob, p);
        }
    }

    @Override
    public String toString() {
        WarriorState ws = mind.warrior;
        return "CaptainLeapGoal[" + phase + " t " + t
                + (plan != null ? ", plan " + plan : "")
                + ", ready " + (ws != null ? ws.leapReady : 0)
                + ", path blocked " + pathBlocked + "]";
    }
}
