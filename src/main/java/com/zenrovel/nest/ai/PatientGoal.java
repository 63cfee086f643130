package com.zenrovel.nest.ai;

import com.zenrovel.ai.ZombieMind;
import com.zenrovel.ai.goal.EatGoal;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.farm.Infirmary;
import com.zenrovel.nest.secret.Extra;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.pathfinder.Path;

/**
 * An injured zombie walks to the head of a cot in the nest's infirmary and lies down there until it is
 * nearly whole again, then gets back up. A cot is claimed through {@link Infirmary} while it is in use
 * and released when the goal stops.
 */
public class PatientGoal extends Goal {
    private static final int LOOK_EVERY = 20;   // idle staleness check
    private static final int CHECK_EVERY = 5;   // safety check while lying down
    private static final int GIVE_UP = 300;     // reaching the cot
    private static final int EAT_TICKS = 32;
    private static final long REST = 600L;      // after giving up: stay off the cot for a while
    /// How close to the head of the cot the body must get before it lies down.
    private static final double LIE_REACH = 1.6;

    private final PathfinderMob mob;
    private final ZombieMind mind;

    private int lookIn;
    private int ticks;
    private int eating;
    private long restUntil;
    private boolean lying;
    private boolean done;
    @Nullable private BlockPos cot;
    @Nullable private Extra room;

    public PatientGoal(PathfinderMob mob, ZombieMind mind) {
        this.mob = mob;
        this.mind = mind;
        // Offsetting the first check by entity id spreads the idle checks of a herd over
        // LOOK_EVERY ticks; the first one comes after 1 to 20 ticks, e.g. id 45 gives 1 + 5 = 6.
        this.lookIn = 1 + Math.floorMod(mob.m_19879_(), LOOK_EVERY); // de-sync: no herd ticks together
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
    }

    @Override
    public boolean m_8036_() {
        if (--lookIn > 0 || !(mob.m_9236_() instanceof ServerLevel level)) return false;
        lookIn = LOOK_EVERY;
        if (mind.home == null) return false; // not linked to a nest

        long now = level.m_46467_();
        Nest nest = Infirmary.nestOf(mob);
        Extra chamber = nest != null ? Infirmary.room(nest) : null;

        // Already asleep: stay only on a cot of this chamber that can be claimed
        if (mob.m_5803_()) {
            BlockPos bed = mob.m_21257_().orElse(BlockPos.f_121853_);
            int bedAt = chamber != null ? Infirmary.cotAt(chamber, bed) : -1;
            // Claiming the bed it already lies in has to succeed too; a cot held by another mob
            // makes this one get up.
            if (bedAt < 0 || !Infirmary.claimAt(chamber, bedAt, mob)) {
                // The bed is gone, or it is somebody else's to lie in. Get up.
                // Keepers are left asleep.
                if (mind.home.job != Job.KEEPER) mob.m_5796_();
                return false;
            }
            begin(chamber, Infirmary.head(chamber, bedAt), true);
            return true;
        }

        // After giving up or being disturbed, no new cot is sought until restUntil, REST ticks
        // later.
        if (chamber == null || now < restUntil || !Infirmary.wantsCot(mob, mind, now)) return false;

        int at = Infirmary.claim(level, chamber, mob);
        if (at < 0) return false;
        begin(chamber, Infirmary.head(chamber, at), false);
        return true;
    }

    private void begin(Extra chamber, BlockPos head, boolean down) {
        room = chamber;
        cot = head;
        lying = down;
        done = false;
        ticks = 0;
        eating = 0;
    }

    @Override
    public boolean m_8045_() {
        return !done && cot != null && room != null;
    }

    @Override
    public boolean m_183429_() { return true; }

    @Override
    public void m_8056_() {
        mind.task = ZombieMind.Activity.PATIENT;
        // Already asleep on the cot: settle in right away
        if (lying) lieDown();
    }

    @Override
    public void m_8037_() {
        ticks++;
        if (cot == null || room == null || !(mob.m_9236_() instanceof ServerLevel level)) {
            done = true;
            return;
        }
        long now = level.m_46467_();
        int at = Infirmary.cotAt(room, cot);

        if (!lying) {
            // Re-validate while walking: a cot that became unusable is not worth finishing the walk.
            boolean rubble = ticks % CHECK_EVERY == 0
                    && (!Infirmary.wantsCot(mob, mind, now) || at < 0
                        || !Infirmary.holds(mob, cot)
                        || !Infirmary.stands(level, room, at)
                        || Infirmary.room(Infirmary.nestOf(mob)) != room);
            if (rubble) {
                rest(now);
                return;
            }
            // Walking for more than GIVE_UP ticks counts as failure and starts the rest period,
            // just as a cot turning unusable does.
            if (ticks > GIVE_UP) { rest(now); return; }

            double dx = mob.m_20185_() - (cot.m_123341_() + 0.5);
            double dz = mob.m_20189_() - (cot.m_123343_() + 0.5);
            // Lying down needs the body within LIE_REACH of the block centre horizontally, less
            // than one block off in height, and inside the chamber.
            if (dx * dx + dz * dz <= LIE_REACH * LIE_REACH && Math.abs(mob.m_20186_() - cot.m_123342_()) < 1.0
                    && Infirmary.inRoom(room, mob.m_20183_())) {
                lieDown();
            } else if (ticks % 10 == 1) {
                Path path = mob.m_21573_().m_7864_(cot, 0);
                if (path != null) mob.m_21573_().m_26536_(path, 1.0);
            }
            return;
        }

        // Lying down
        mob.m_21573_().m_26573_();
        // Being woken by anything else ends the goal as a disturbance and starts the rest period.
        if (!mob.m_5803_()) { rest(now); return; } // disturbed

        // Keep facing along the bed
        float yaw = room.face.m_122435_();
        mob.m_146922_(yaw);
        mob.m_5616_(yaw);
        mob.m_5618_(yaw);

        // Checked every few ticks
        if (ticks % CHECK_EVERY == 0) {
            Player prey = Infirmary.playerNear(mob);
            NestLink link = mind.home;
            if (prey != null) {
                // Get up and go for the player
                rest(now);
                mob.m_6710_(prey);
                return;
            }
            // Health within one point of the maximum counts as healed; for example, 19 of 20 is
            // enough.
            if (mob.m_21223_() >= mob.m_21233_() - 1.0f) {
                done = true; // up, back to work
                return;
            }
            // A raid, a live target, an alarm or a cot that no longer stands or belongs to this
            // nest's chamber ends the stay and starts the rest period.
            if (link == null || link.raid != 0 || mob.m_5448_() != null
                    || Infirmary.alarmed(mind, now)
                    || at < 0 || !Infirmary.stands(level, room, at)
                    || Infirmary.room(Infirmary.nestOf(mob)) != room) {
                rest(now);
                return;
            }
        }

        // Eat off-hand food while lying down
        if (EatGoal.isFood(mob.m_21206_())) {
            // The off-hand swing is started only once per meal; a new one starts after each
            // EAT_TICKS ticks while food remains.
            if (eating == 0) mob.m_6674_(InteractionHand.OFF_HAND);
            eating++;
            if (eating % 4 == 0)
                level.m_6263_(null, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), SoundEvents.f_11912_,
                        SoundSource.HOSTILE, 0.4f, 0.9f);
            if (eating >= EAT_TICKS) {
                Infirmary.eat(level, mob);
                eating = 0;
            }
        } else {
            eating = 0;
        }
    }

    private void lieDown() {
        if (cot == null || room == null) return;
        mob.m_21573_().m_26573_();
        if (!mob.m_5803_()) mob.m_5802_(cot);
        float yaw = room.face.m_122435_();
        mob.m_146922_(yaw);
        mob.m_5616_(yaw);
        mob.m_5618_(yaw);
        lying = true;
        // Targeting is switched off while lying on the cot
        NestLink link = mind.home;
        if (link != null) link.targetsOff = true;
        // Target goals stay off until stop turns the flag back on, which happens only when lying
        // was set here.
        mob.f_21346_.m_25355_(Goal.Flag.TARGET);
    }

    private void rest(long now) {
        // Every early exit goes through here, so a new cot is only sought REST ticks later.
        restUntil = now + REST;
        done = true;
    }

    @Override
    public void m_8041_() {
        // Only a goal that laid the mob down wakes it; a mob asleep for other reasons is left
        // alone.
        if (mob.m_5803_() && lying) mob.m_5796_();
        if (lying) {
            NestLink link = mind.home;
            if (link != null) link.targetsOff = false; // targeting back on once up
            mob.f_21346_.m_25374_(Goal.Flag.TARGET);
        }
        // The cot claim is released on every stop path, whether the mob was lying, walking or
        // giving up.
        if (cot != null) Infirmary.release(mob, cot);
        mob.m_21573_().m_26573_();
        cot = null;
        room = null;
        lying = false;
        eating = 0;
        if (mind.task == ZombieMind.Activity.PATIENT) mind.task = null;
    }
}
