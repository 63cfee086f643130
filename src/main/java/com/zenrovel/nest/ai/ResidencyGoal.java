/*
 * Does one nest member's bookkeeping on a staggered ten-tick cadence. A pass first drops or
 * releases the member if its nest is gone or it has been named, then lets an active raid claim the
 * pass. Otherwise it records position and inside state on the link, recomputes the phase, and only
 * then runs leash, targeting and label, since all three read the new phase. Arming checks and sun
 * burial come last; both act through the same shared link.
 */
package com.zenrovel.nest.ai;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.Burrowing;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.ButcherZombie;
import com.zenrovel.entity.SpecialZombie;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestClock;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.farm.Infirmary;
import com.zenrovel.nest.raid.RaidDirector;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps a nest member's residency state current. Every ten ticks it
 * recomputes the member's phase, leashes its target, switches its targeting
 * on or off and sets its activity label.
 *
 * <p>The goal itself moves nothing; movement belongs to the phase's own goals.
 */
public class ResidencyGoal extends Goal {
    // A returning or joining zombie keeps its targeting only with a player this close
    private static final double TARGETS_ON = 8.0;
    /**
     * Also serves as the leash for the forge, headquarters and pens posts.
     */
    private static final double RETURNING_LEASH = 10.0;
    private static final double GUARD_LEASH = 24.0;
    private static final double KEEPER_LEASH = 32.0;
    /**
     * Added to the configured forage radius, so a roaming member keeps a target up to that far
     * past its own foraging range, measured from outside the gate.
     */
    private static final double ROAM_EXTRA = 32.0;
    /**
     * Doubles as the cooldown after a successful arming check and as the window after grogginess
     * ends in which checks run on every pass.
     */
    private static final int ARM_WINDOW = 60;

    private final PathfinderMob mob;
    private final ZombieMind mind;
    private final boolean armable;

    public ResidencyGoal(PathfinderMob mob, ZombieMind mind) {
        this.mob = mob;
        this.mind = mind;
        this.armable = !(mob instanceof SpecialZombie); // special zombies are not armed from the treasury
    }

    @Override
    public boolean m_8036_() { return this.mind.home != null; }

    @Override
    public boolean m_8045_() { return this.mind.home != null; }

    @Override
    public boolean m_6767_() { return false; }

    /**
     * Ticking every game tick keeps the staggered check exact: with entity id 3 it passes only
     * when the game time ends in 7, a tick that could be skipped if the goal ran on alternate
     * ticks.
     */
    @Override
    public boolean m_183429_() { return true; }

    @Override
    public void m_8037_() {
        NestLink link = this.mind.home;
        if (link == null || !(this.mob.m_9236_() instanceof ServerLevel level)) return;
        long now = level.m_46467_();
        // Every ten ticks, staggered by entity id.
        if ((now + this.mob.m_19879_()) % 10L != 0L) return;
        // A missing, dead or dissolved nest unlinks the member and skips the rest of the pass.
        Nest n = NestManager.byId(level, link.nestId);
        if (n == null || !n.isAlive() || n.dissolved) {
            NestPopulation.unlink(this.mob, null, now);
            return;
        }
        // A named zombie leaves the nest, unless the name is a debug label.
        if (this.mob.m_8077_() && !this.mind.debugNamed) {
            NestPopulation.release(level, n, this.mob);
            return;
        }
        // A nonzero raid id hands the pass to the raid director first; if it reports nothing done,
        // normal residency bookkeeping follows.
        if (link.raid != 0 && RaidDirector.memberTick(level, n, this.mob, this.mind, link, now)) {
            return; // the raid handled this member this tick
        }
        // Without a ready layout the pass is skipped and the link keeps its old state until a
        // later pass.
        NestLayout layout = NestManager.layoutIfReady(n);
        if (layout == null) return;
        NestPopulation.refresh(link, n, layout);
        link.at = this.mob.m_20182_();
        // The stored inside flag is what the return-home goal reads to pick the gate side and to
        // admit joiners.
        link.inside = NestPopulation.inside(n, layout, this.mob.m_20183_());
        LivingEntity target = this.mob.m_5448_();
        boolean night = NestClock.night(NestClock.tod(level));
        if (target != null && target.m_6084_()) {
            link.lastTarget = now;
            // By day, a live target extends an alert that is still running.
            if (!night && now < link.alertUntil) link.alertUntil = now + NestPopulation.ALERT_TICKS;
        }
        // A returning zombie is home once it stands inside.
        if (link.returning && link.inside) {
            // Cleared before the phase is recomputed below, so the new phase is worked out from a
            // link no longer marked returning.
            link.returning = false;
            link.write(this.mob);
        }
        link.carrying = this.mob instanceof SpecialZombie thief && thief.carriesLoot();
        NestLink.Phase beat = NestPopulation.phaseOf(level, n, layout, link, now);
        link.phase = beat;
        // The flag is only written when it turns on, so the link is written on the transition
        // rather than every pass.
        if (beat == NestLink.Phase.RETURNING && !link.returning) {
            link.returning = true;
            link.write(this.mob);
        }
        // These three run after the phase is stored because each of them switches on it.
        this.leash(link, target);
        this.targeting(level, link);
        this.label(link, now);
        // Guards and workers check the treasury for gear every fourth pass,
        // or every pass while shortly after being groggy.
        if (link.phase == NestLink.Phase.GUARD_POST || link.phase == NestLink.Phase.WORK) {
            // The quotient rotates across passes, so roughly one pass in four qualifies; a success
            // sets armUntil to now plus 60, so a member armed at tick 1000 is not checked again
            // before 1060.
            if ((now / 10 % 4 == 0 || now < link.groggyUntil + ARM_WINDOW)
                    && this.armable && link.armUntil <= now
                    && ArmFromTreasuryGoal.worthArming(level, n, layout, this.mob, link, now)) {
                link.armUntil = now + ARM_WINDOW;
            }
        }
        // Caught outside in daylight and exposed to the sun: head home and
        // try to bury in place.
        if (!link.inside && level.m_46461_() && Burrowing.exposedToSun(this.mob)) {
            // Returning stays set even if burying fails; only the buried flag is rolled back.
            link.returning = true;
            link.buried = true;
            link.write(this.mob);
            if (!Burrowing.tryBury(this.mob)) {
                link.buried = false;
            }
        }
    }

    /**
     * Drops the current target when it is farther than the phase's limit from an anchor, compared
     * squared: a guard post's limit of 24 becomes 576. Returning and joining anchor on the zombie
     * itself; post-based phases without a post, and unlisted phases, keep the target.
     */
    private void leash(NestLink link, @Nullable LivingEntity target) {
        if (target == null) return;
        Vec3 from;
        double limit;
        switch (link.phase) {
            case RETURNING, JOINING -> {
                from = this.mob.m_20182_();
                limit = RETURNING_LEASH;
            }
            case GUARD_POST -> {
                if (link.post == null) return;
                from = Vec3.m_82539_(link.post);
                limit = GUARD_LEASH;
            }
            case ROAM -> {
                from = Vec3.m_82539_(link.gateOutside);
                limit = SZConfig.NEST_FORAGE_RADIUS.get() + ROAM_EXTRA;
            }
            case KEEP -> {
                if (link.post == null) return;
                from = Vec3.m_82539_(link.post);
                limit = KEEPER_LEASH;
            }
            case FORGE -> {
                if (link.post == null) return;
                from = Vec3.m_82539_(link.post);
                limit = RETURNING_LEASH;
            }
            case BUTCHERY -> {
                if (link.post == null) return;
                from = Vec3.m_82539_(link.post);
                limit = 8.0;
            }
            case HQ -> {
                if (link.post == null) return;
                from = Vec3.m_82539_(link.post);
                limit = RETURNING_LEASH;
            }
            case PENS -> {
                if (link.post == null) return;
                from = Vec3.m_82539_(link.post);
                limit = RETURNING_LEASH;
            }
            case TRADE -> {
                if (link.post == null) return;
                from = Vec3.m_82539_(link.post);
                limit = 16.0;
            }
            default -> { return; }
        }
        if (target.m_20238_(from) > limit * limit) {
            this.mob.m_6710_(null);
        }
    }

    private void targeting(ServerLevel level, NestLink link) {
        // Targeting goes off for a sleeping keeper, a member lying in the infirmary, or a
        // returning or joining member with no matching player within eight blocks.
        boolean off = link.keeperAsleep || Infirmary.isLying(this.mob)
                || ((link.phase == NestLink.Phase.RETURNING || link.phase == NestLink.Phase.JOINING)
                        && level.m_5788_(this.mob.m_20185_(), this.mob.m_20186_(), this.mob.m_20189_(),
                                TARGETS_ON, EntitySelector.f_20406_) == null);
        // Flipping the TARGET control flag only on change means the selector is touched once per
        // transition, not every pass.
        if (off != link.targetsOff) {
            link.targetsOff = off;
            if (off) this.mob.f_21346_.m_25355_(Goal.Flag.TARGET);
            else this.mob.f_21346_.m_25374_(Goal.Flag.TARGET);
        }
    }

    /**
     * Maps the phase to an activity label, with grogginess overriding it; an awake keeper gets no
     * label, and a butcher roaming after livestock shows as hunting for the larder.
     */
    private void label(NestLink link, long now) {
        ZombieMind.Activity phaseBeat = switch (link.phase) {
            case RETURNING -> ZombieMind.Activity.HOME;
            case JOINING -> ZombieMind.Activity.JOIN;
            case GUARD_POST -> ZombieMind.Activity.GUARD;
            case KEEP -> link.keeperAsleep ? ZombieMind.Activity.KEEP : null;
            case FORGE -> ZombieMind.Activity.SMITH_WORK;
            case TRADE -> ZombieMind.Activity.HAND_WORK;
            case BEDTIME -> ZombieMind.Activity.BED;
            case LOOKOUT_POST -> ZombieMind.Activity.LOOKOUT;
            case SCRIBE -> ZombieMind.Activity.SCRIBE_WRITE;
            case ROAM -> link.job == Job.BUTCHER
                    && this.mob.m_5448_() != null && ButcherZombie.isLivestock(this.mob.m_5448_())
                    ? ZombieMind.Activity.HUNT_LARDER : ZombieMind.Activity.ROAM;
            default -> null;
        };
        if (now < link.groggyUntil) phaseBeat = ZombieMind.Activity.GROGGY;
        ZombieMind.Activity existing = this.mind.task;
        // Gate, building and stocking work keep their own labels.
        boolean gateWork = (existing == ZombieMind.Activity.UNSEAL
                || existing == ZombieMind.Activity.SEAL)
                && link.phase == NestLink.Phase.GUARD_POST;
        boolean building = (existing == ZombieMind.Activity.DIG_NEST
                || existing == ZombieMind.Activity.BUILD_NEST) && link.phase == NestLink.Phase.WORK;
        boolean stocking = existing == ZombieMind.Activity.STOCK_LARDER
                || existing == ZombieMind.Activity.BUTCHER_CHOP
                || existing == ZombieMind.Activity.PATIENT
                || existing == ZombieMind.Activity.GARDENER
                || existing == ZombieMind.Activity.FELLER;
        // The label is overwritten only when it is empty or a nest activity, and never while gate
        // work at a guard post, building during work, or stocking, treatment, gardening or felling
        // is under way.
        if ((existing == null || NestPopulation.isNestActivity(existing)) && !gateWork && !building && !stocking) {
            this.mind.task = phaseBeat;
        }
    }
}
