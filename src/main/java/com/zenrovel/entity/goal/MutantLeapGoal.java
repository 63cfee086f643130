package com.zenrovel.entity.goal;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.horde.HordeRules;
import com.zenrovel.horde.MutantLeap;
import com.zenrovel.horde.WarnRing;
import com.zenrovel.registry.ModSounds;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Leap: when the mutant has been stuck short of its target for a while and has no way there on foot, it
 * crouches, warns nearby players, flies along a planned arc and slams down at the landing point.
 */
public class MutantLeapGoal extends Goal {

    /** Ticks between checks. */
    public static final int CHECK = 10;
    /** Ticks the target may go unseen and still be leapt at. */
    public static final int SEEN_MEMORY = 200;
    /**
     * Not read in this goal.
     */
    public static final double REACH = 2.5D;
    /** How much nearer the target must get to restart the stuck clock. */
    public static final double PROGRESS = 1.0D;
    /** Range within which players are told of the leap. */
    public static final double NEWS = 32.0D;
    /** How often, in ticks, the ring sparks DURING the windup. */
    public static final int RING_EVERY = 5;
    /** How long, in ticks, the beast spends landing before it may think again. */
    public static final int AFTER = 10;
    /** A plan is never made already inside the warrior's fists. */
    public static final double FISTS = 4.0D;

    private enum Phase { NONE, CROUCH, FLIGHT, LAND }

    /** Why the last check answered the way it did. */
    public static String testWhy = "";

    private final MutantZombie mutant;
    private long nextCheck;
    private long retryAt;
    /**
     * MIN_VALUE marks no prior look, so the first valid check only starts the stuck clock.
     */
    private long stuckSince = Long.MIN_VALUE;
    /**
     * Starts past the memory window so the target counts as unseen until the sensing sees him.
     */
    private long lastSeen = -SEEN_MEMORY - 1;
    private double best = Double.MAX_VALUE;
    @Nullable
    private MutantLeap.Plan plan;
    private Phase phase = Phase.NONE;
    private int timer;

    public MutantLeapGoal(MutantZombie mutant) {
        this.mutant = mutant;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK, Goal.Flag.JUMP));
    }

    public boolean m_183429_() { return true; }

    /** Restarts the stuck clock from the given distance. */
    private void unstuck(long gt, double dist) {
        stuckSince = gt;
        best = dist;
    }

    @Override
    public boolean m_8036_() {
        long gt = mutant.m_9236_().m_46467_();
        if (gt < nextCheck) return false;
        nextCheck = gt + CHECK;
        var t = mutant.m_5448_();
        if (!MutantLeap.on() || mutant.isLeaving() || !(t instanceof Player p) || !HordeRules.victim(p)
            || p.m_9236_() != mutant.m_9236_() || !(mutant.m_9236_() instanceof ServerLevel sl)) {
            unstuck(gt, Double.MAX_VALUE); testWhy = "off or no player"; return false;
        }
        // Remember when the target was last seen.
        if (mutant.m_21574_().m_148306_(p)) lastSeen = gt;
        double flat = Math.sqrt((p.m_20185_() - mutant.m_20185_()) * (p.m_20185_() - mutant.m_20185_())
            + (p.m_20189_() - mutant.m_20189_()) * (p.m_20189_() - mutant.m_20189_()));
        double dy = p.m_20186_() - mutant.m_20186_();
        // Any of these resets the clock to the current distance, so being stuck must build up
        // again without break.
        if (stuckSince == Long.MIN_VALUE || gt - lastSeen > SEEN_MEMORY || !MutantLeap.inReach(flat, dy)
            || mutant.m_20270_(p) <= FISTS || reaches(p)) {
            testWhy = gt - lastSeen > SEEN_MEMORY ? "unseen" : !MutantLeap.inReach(flat, dy) ? "out of reach"
                : mutant.m_20270_(p) <= FISTS ? "at his fists"
                : stuckSince == Long.MIN_VALUE ? "first look" : "a path reaches";
            unstuck(gt, flat); return false;
        }
        // Getting nearer restarts the stuck clock.
        if (flat < best - PROGRESS) { unstuck(gt, flat); testWhy = "nearer"; return false; }
        // Wait until stuck long enough, off cooldown, ready, on the ground and out of water and lava.
        if (gt - stuckSince < SZConfig.mutantLeapStuckTicks() || gt < retryAt || gt < mutant.leapReadyAt
            || !mutant.readyForSpecial() || !mutant.m_20096_() || mutant.m_20069_()
            || mutant.m_20077_() || !mutant.allowed(MutantZombie.Act.LEAP_CROUCH)) {
            testWhy = gt - stuckSince < SZConfig.mutantLeapStuckTicks()
                ? "stuck " + (gt - stuckSince) + " (path " + note() + ")"
                : gt < mutant.leapReadyAt ? "cooldown" : gt < retryAt ? "retry" : "busy";
            return false;
        }
        // A path on foot that reaches the target means no leap.
        String path = note();
        // A fresh probe toward the target's block is made only once every other wait has passed,
        // as it is the dearest check.
        if (mutant.m_21573_() instanceof com.zenrovel.ai.path.SmartNavigation sn) {
            net.minecraft.world.level.pathfinder.Path probe = sn.probe(p.m_20183_(), 1);
            if (probe != null && probe.m_77403_()) {
                unstuck(gt, flat); retryAt = gt + 100; testWhy = "a way on foot (path " + path + ")"; return false;
            }
        }
        plan = MutantLeap.plan(sl, mutant, p);
        // A failed probe or plan waits 100 ticks before the next try.
        if (plan == null) { retryAt = gt + 100; testWhy = "no landing or arc"; return false; }
        testWhy = "plan (path " + path + ")";
        return true;
    }

    /** The end of the current path, in words, for the test message. */
    private String note() {
        net.minecraft.world.level.pathfinder.Path pa = mutant.m_21573_().m_26570_();
        net.minecraft.world.level.pathfinder.Node end = pa == null ? null : pa.m_77395_();
        return end == null ? "none" : end.f_77271_ + " " + end.f_77272_ + " " + end.f_77273_ + (pa.m_77403_() ? " reached" : "");
    }

    /** Whether the current path ends close to the player. */
    private boolean reaches(net.minecraft.world.entity.player.Player p) {
        var pa = mutant.m_21573_().m_26570_();
        var end = pa == null ? null : pa.m_77395_();
        // 7.25 is a squared distance, so the path end must lie within about 2.7 blocks of a point
        // half a block above the player's feet.
        return end != null
            && end.m_77288_().m_203198_(p.m_20185_(), p.m_20186_() + 0.5, p.m_20189_()) <= 7.25;
    }

    @Override
    public void m_8056_() {
        phase = Phase.CROUCH;
        timer = 0;
        mutant.m_21573_().m_26573_();
        mutant.setAct(MutantZombie.Act.LEAP_CROUCH);
        mutant.m_5496_(ModSounds.MUTANT_LEAP.get(), 2.5f, 0.9f);
        if (mutant.m_9236_() instanceof ServerLevel sl) {
            // Warn players nearby.
            for (var sp : sl.m_6907_()) if (sp.m_20280_(mutant) <= NEWS * NEWS) {
                sp.m_5661_(Component.m_237115_("zenrovel.mutant.leap"), true);
            }
            ring(sl);
        }
    }

    /** Marks the landing point. */
    private void ring(ServerLevel sl) {
        if (plan != null) WarnRing.dust(sl, plan.to(), SZConfig.mutantLeapRadius(), WarnRing.RED);
    }

    /** The flight may not be interrupted. */
    public boolean m_6767_() { return this.phase != Phase.FLIGHT; }

    @Override
    public boolean m_8045_() {
        // The flight runs to landing alone; stun or leaving must never strand him mid-air.
        // Every other phase keeps the guard.
        if (this.phase == Phase.FLIGHT) return mutant.m_6084_();
        return this.phase != Phase.NONE && this.plan != null && mutant.m_6084_()
            && !mutant.isStunned() && !mutant.isLeaving();
    }

    @Override
    public void m_8037_() {
        if (!(mutant.m_9236_() instanceof ServerLevel sl) || this.plan == null) { this.phase = Phase.NONE; return; }
        this.timer++;
        mutant.m_21573_().m_26573_();
        switch (phase) {
            case CROUCH -> {
                mutant.m_21563_().m_24950_(plan.to().f_82479_, plan.to().f_82480_ + 1.0, plan.to().f_82481_, 30f, 30f);
                if (timer % RING_EVERY == 0) ring(sl);
                // Takeoff comes once the configured warning ticks have passed, with the ring
                // redrawn every RING_EVERY ticks.
                if (timer > SZConfig.mutantLeapWarnTicks()) takeOff(sl);
            }
            case FLIGHT -> fly(sl);
            case LAND -> { if (timer >= AFTER) phase = Phase.NONE; }
            case NONE -> { }
        }
    }

    private void takeOff(ServerLevel sl) {
        // Re-plan the arc from where the mutant stands now.
        MutantLeap.Plan again = plan == null ? null : MutantLeap.arc(sl, mutant, mutant.m_20182_(), plan.to());
        if (again == null || !mutant.m_20096_()) {
            // No arc, or not on the ground: give up and retry later.
            retryAt = sl.m_46467_() + 100;
            phase = Phase.NONE;
            return;
        }
        plan = again;
        phase = Phase.FLIGHT;
        timer = 0;
        MutantLeap.leaps++;
        // Cooldown begins only on a real takeoff; an aborted one waits only the 100-tick retry.
        mutant.leapReadyAt = sl.m_46467_() + SZConfig.mutantLeapCooldownTicks();
        mutant.setAct(MutantZombie.Act.LEAP);
        mutant.airborne(true);
        // noPhysics lets the set positions pass through blocks along the arc; endFlight must clear
        // it.
        mutant.f_19794_ = true;
        mutant.m_6853_(false);
        fly(sl);
    }

    /** Moves the mutant along the arc, one frame per tick, and lands it at the end. */
    private void fly(ServerLevel sl) {
        MutantLeap.Plan pl = this.plan;
        if (pl == null) return;
        if (mutant.act() != MutantZombie.Act.LEAP) mutant.setAct(MutantZombie.Act.LEAP);
        // At least 1 so the fraction below never divides by zero; on the last frame timer equals
        // span and the landing runs.
        int span = Math.max(1, pl.ticks());
        if (timer >= span) { land(sl, pl); return; }
        Vec3 here = pl.at((double) timer / span);
        // Place at this frame and move toward the next.
        Vec3 ahead = pl.at((double) (timer + 1) / span);
        mutant.m_6034_(here.f_82479_, here.f_82480_, here.f_82481_);
        mutant.m_20256_(ahead.m_82546_(here));
        // Fall distance is zeroed each frame so the arc deals no fall damage on landing.
        mutant.f_19789_ = 0;
        // Keep looking at the landing point.
        mutant.m_21563_().m_24950_(pl.to().f_82479_, pl.to().f_82480_ + 1.0, pl.to().f_82481_, 30f, 30f);
        double dx = ahead.f_82479_ - here.f_82479_, dz = ahead.f_82481_ - here.f_82481_;
        // Yaw is only turned when horizontal motion is above 0.01 per tick, so a near vertical
        // frame keeps the last facing.
        if (dx * dx + dz * dz > 1.0E-4) {
            float y = (float) (Math.atan2(dz, dx) * 57.29577951308232) - 90f;
            mutant.m_146922_(y); mutant.m_5618_(y);
        }
    }

    private void land(ServerLevel sl, MutantLeap.Plan pl) {
        Vec3 at = MutantLeap.landingNow(sl, pl);
        if (at == null) {
            // No landing left: come down at the last free point of the arc, without the slam.
            Vec3 drop = MutantLeap.lastFree(sl, mutant, pl, Math.max(1, pl.ticks()));
            endFlight();
            mutant.m_6034_(drop.f_82479_, drop.f_82480_, drop.f_82481_);
            mutant.m_20256_(Vec3.f_82478_);
            mutant.f_19789_ = 0;
            mutant.setAct(MutantZombie.Act.IDLE);
            phase = Phase.LAND;
            timer = 0;
            return;
        }
        endFlight();
        mutant.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        mutant.m_20256_(Vec3.f_82478_);
        mutant.m_6853_(true);
        mutant.f_19789_ = 0;
        mutant.setAct(MutantZombie.Act.SLAM);
        MutantLeap.land(sl, mutant, at);
        phase = Phase.LAND;
        timer = 0;
    }

    private void endFlight() {
        mutant.f_19794_ = false;
        mutant.airborne(false);
    }

    @Override
    public void m_8041_() {
        // Also checks the noPhysics flag so a flight cut off by death never leaves it set.
        if (this.phase == Phase.FLIGHT || this.mutant.f_19794_) this.endFlight();
        this.phase = Phase.NONE;
        this.plan = null;
        // Restart the stuck clock.
        long gt = this.mutant.m_9236_().m_46467_();
        unstuck(gt, Double.MAX_VALUE);
        this.mutant.specialDone();
    }
}
