/*
 * Runs a captain's dash as a small state machine that goes from WINDUP to CHARGE to RECOVER and
 * ends at DONE. m_8036_ checks the config, the target and many WarriorState conditions, throttled
 * by nextCheck, and last calls aim, which fixes the flat direction and the charge length. m_8056_
 * starts the windup and sets the shared dashing flag. m_8037_ advances one phase step per tick.
 * m_8041_ clears the flag and writes the dash cooldowns back into WarriorState, but only if a
 * charge actually began.
 */
package com.zenrovel.warrior.goal;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.effect.StunnedEffect;
import com.zenrovel.hunter.Fright;
import com.zenrovel.warrior.CaptainDash;
import com.zenrovel.warrior.CaptainLeap;
import com.zenrovel.warrior.CaptainRage;
import com.zenrovel.warrior.ShieldBash;
import com.zenrovel.warrior.WarriorKind;
import com.zenrovel.warrior.WarriorState;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The captain's dash: a short windup facing the target, a straight ground charge that hits on
 * contact, then a brief recovery.
 */
public class CaptainDashGoal extends Goal {

    /**
     * DONE is also the idle state: m_8045_ returns false once the phase reaches it, so the goal
     * stops.
     */
    private enum Phase { WINDUP, CHARGE, RECOVER, DONE }

    private final PathfinderMob mob;
    private final ZombieMind mind;
    /**
     * Game time before which m_8036_ skips the full check; it is kept per goal instance.
     */
    private long nextCheck;
    @Nullable private LivingEntity target;
    private Phase phase = Phase.DONE;
    /**
     * t counts ticks within the current phase and is reset on each phase change; longest is the
     * charge's tick budget, taken from CaptainDash.longest(distance).
     */
    private int t, longest;
    /**
     * Unit horizontal direction toward the target; for dx 3 and dz 4 the distance is 5, so ux is
     * 0.6 and uz is 0.8.
     */
    private double ux, uz;
    /**
     * Set only once the charge begins, so a windup that is called off gets the RETRY delay rather
     * than the full cooldown.
     */
    private boolean charged;

    public CaptainDashGoal(PathfinderMob mob, ZombieMind mind) {
        this.mob = mob;
        this.mind = mind;
        m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
    }

    // Ticks every game tick so the charge motion is driven each tick
    @Override public boolean m_183429_() { return true; }

    @Override
    public boolean m_8036_() {
        if (!SZConfig.warriorCaptainDash() || Fright.is(mob)) return false;
        LivingEntity maybe = mob.m_5448_();
        if (!ShieldBash.counted(maybe) || !maybe.m_6084_() || maybe.m_9236_() != mob.m_9236_()) return false;
        long now = mob.m_9236_().m_46467_();
        // The full check runs at most every 5 ticks
        if (now < nextCheck) return false;
        // Set before the remaining conditions are tested, so a failed check still waits a full
        // interval.
        nextCheck = now + CaptainDash.CHECK;
        if (WarriorKind.of(mob) != WarriorKind.CAPTAIN || !(mob.m_9236_() instanceof ServerLevel level)) return false;
        WarriorState ws = WarriorState.of(mind);
        CaptainRage.State rage = ws.rage;
        if (now < ws.dashReady || now < ws.lastLeap + CaptainDash.GAP || ws.leaping || !mob.m_20096_()
                || mob.m_20159_() || mob.m_20072_() || mob.m_20077_()
                || StunnedEffect.isStunned(mob)
                || mind.scatterFrom != null && now < mind.scatterUntil
                || !CaptainLeap.homeLetsFight(mind, mob, maybe) || (rage != null && rage.move != null)
                || !CaptainDash.inRange(mob, maybe) || !mob.m_21574_().m_148306_(maybe)) return false;
        // aim comes last because it writes ux, uz and longest, which should only change when the
        // dash is about to start.
        if (!aim(level, maybe)) return false;
        target = maybe;
        return true;
    }

    /** Sets the flat direction and length of the dash toward the target; false if the way is not clear */
    private boolean aim(ServerLevel level, LivingEntity maybe) {
        double dx = maybe.m_20185_() - mob.m_20185_(), dz = maybe.m_20189_() - mob.m_20189_();
        double distance = Math.sqrt(dx * dx + dz * dz);
        // Guards the division below when the target stands almost straight above or below.
        if (distance < 0.001) return false;
        ux = dx / distance; uz = dz / distance;
        longest = CaptainDash.longest(distance);
        // The way is checked past the target by OVERRUN, so the charge can carry through the spot
        // where the target stands.
        return CaptainDash.run(new CaptainLeap.Cells(level), mob, ux, uz, distance + CaptainDash.OVERRUN);
    }

    @Override
    public boolean m_8045_() {
        return phase != Phase.DONE && mob.m_6084_() && !mob.m_20159_();
    }

    @Override
    public void m_8056_() {
        // Resets the per-run fields so a previous dash does not leak into this one.
        phase = Phase.WINDUP; t = 0; charged = false;
        WarriorState.of(mind).dashing = true;
        mob.m_21573_().m_26573_();
        mob.m_21561_(true);
        CaptainLeap.pose(mob, CaptainRage.POSE_SHOULDER);
        if (mob.m_9236_() instanceof ServerLevel level) CaptainDash.snort(level, mob);
    }

    @Override
    public void m_8037_() {
        if (!(mob.m_9236_() instanceof ServerLevel level) || phase == Phase.DONE) return;
        t++;
        LivingEntity tg = target;
        switch (phase) {
            case WINDUP -> {
                mob.m_21573_().m_26573_();
                if (tg != null) mob.m_21563_().m_24960_(tg, 30.0F, 30.0F);
                if (t < CaptainDash.WINDUP) return;
                // Call the dash off if the target or the way no longer holds
                if (tg == null || !tg.m_6084_() || !ShieldBash.counted(tg) || StunnedEffect.isStunned(mob) || !mob.m_20096_()
                        || mob.m_20270_(tg) > 7.5 || !aim(level, tg)) {
                    // charged is still false here, so m_8041_ keeps this RETRY time and does not
                    // overwrite it with a cooldown.
                    WarriorState.of(mind).dashReady = level.m_46467_() + CaptainDash.RETRY;
                    phase = Phase.DONE;
                    return;
                }
                // The aim call in the check above refreshed ux, uz and longest, so the charge
                // heads for the target's current position.
                phase = Phase.CHARGE; t = 0; charged = true;
                CaptainDash.dashes++;
                CaptainLeap.pose(mob, CaptainRage.POSE_DASH);
                // Yaw from the direction: ux 0 and uz 1 give 0 degrees, while ux 1 and uz 0 give
                // -90.
                mob.m_146922_((float) Math.toDegrees(Math.atan2(-ux, uz)));
                mob.m_5618_(mob.m_146908_());
            }
            case CHARGE -> charge(level, tg);
            case RECOVER -> {
                mob.m_21573_().m_26573_();
                if (t >= CaptainDash.RECOVER) phase = Phase.DONE;
            }
            default -> {}
        }
    }

    private void charge(ServerLevel level, @Nullable LivingEntity tg) {
        mob.m_21573_().m_26573_();
        // Hit the target when the slightly widened hull, stretched half a step ahead, touches it
        if (tg != null && tg.m_6084_() && tg.m_9236_() == level) {
            // The box grows by 0.35 on each horizontal side and stretches half of one tick's
            // travel along the dash direction.
            AABB hull = mob.m_20191_().m_82377_(0.35, 0, 0.35)
                    .m_82363_(ux * CaptainDash.SPEED * 0.5, 0, uz * CaptainDash.SPEED * 0.5);
            if (hull.m_82381_(tg.m_20191_())) { CaptainDash.hit(level, mob, tg, ux, uz); recover(); return; }
        }
        boolean ahead = CaptainDash.run(new CaptainLeap.Cells(level), mob, ux, uz, 1.1);
        // Stop when the dash is used up, blocked by a wall after the first ticks, or the way ahead is shut
        if (t > longest || (t > 2 && mob.f_19862_)
                || !ahead) { Vec3 v = mob.m_20184_(); mob.m_20334_(0.0, Math.min(0.0, v.f_82480_), 0.0); recover(); return; }
        Vec3 v = mob.m_20184_();
        mob.m_20334_(ux * CaptainDash.SPEED, v.f_82480_, uz * CaptainDash.SPEED);
        mob.f_19812_ = true;
        mob.m_146922_((float) Math.toDegrees(Math.atan2(-ux, uz)));
        mob.m_5618_(mob.m_146908_());
        // Dust is spawned on even ticks only.
        if (t % 2 == 0) CaptainDash.dust(level, mob);
    }

    private void recover() {
        phase = Phase.RECOVER; t = 0;
        CaptainLeap.pose(mob, CaptainRage.POSE_NONE);
    }

    @Override
    public void m_8041_() {
        WarriorState ws = WarriorState.of(mind);
        ws.dashing = false;
        long now = mob.m_9236_().m_46467_();
        // A raging captain gets RAGE_COOLDOWN instead of COOLDOWN.
        if (charged) { ws.lastDash = now; ws.dashReady = now + (CaptainRage.is(mob) ? CaptainDash.RAGE_COOLDOWN : CaptainDash.COOLDOWN); }
        // recover() already reset the pose on the way into RECOVER; a dash stopped during the
        // windup or the charge is reset here.
        if (phase != Phase.RECOVER) CaptainLeap.pose(mob, CaptainRage.POSE_NONE);
        phase = Phase.DONE;
        target = null;
    }

    @Override public String toString() {
        WarriorState ws = mind.warrior;
        return "CaptainDashGoal[" + phase + " t " + t + ", ready " + (ws != null ? ws.dashReady : 0L) + "]";
    }
}
