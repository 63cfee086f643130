/*
 * Responds to a fresh base alarm. m_8036_ polls every EVERY ticks and accepts the alarm time from
 * BaseAlarm.last only if it is new and at most FRESH old. It then snapshots up to MAX living,
 * sleeping mercenaries registered within 40 of the base, nearest to the dog first. m_8037_ walks
 * to them by index at and wakes each one on reaching REACH, or after EACH ticks if within BARK.
 * Otherwise it skips that one. wake() barks, calls alarm, bumps the static woken count and
 * advances.
 */
package com.zenrovel.defence.dog;

import com.zenrovel.defence.BaseAlarm;
import com.zenrovel.defence.ShepherdDog;
import com.zenrovel.defence.Shepherds;
import com.zenrovel.merc.MercRegistry;
import com.zenrovel.merc.Mercenary;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.ai.goal.Goal;

/** When the base alarm has just gone off, walks to the sleeping mercenaries near the base one by
 *  one, nearest first, and barks them awake. */
public class DogWakeGoal extends Goal {

    /**
     * FRESH is the maximum alarm age, ALARM is added to the time passed to Mercenary.alarm, and
     * EACH is the time budget per sleeper.
     */
    public static final long FRESH = 200, ALARM = 1200, EACH = 200;
    public static final int MAX = 10, EVERY = 10;
    /**
     * REACH and BARK are compared against squared distances.
     */
    public static final double REACH = 2.5, BARK = 8.0, SPEED = 1.3;

    public static int woken; // count of mercenaries woken

    private final ShepherdDog dog;
    private final List<UUID> sleepers = new ArrayList<>(MAX); // snapshot taken when the alarm is answered
    private long next;
    /**
     * Long.MIN_VALUE never equals a real alarm time, so the first alarm is always new.
     */
    private long answered = Long.MIN_VALUE;
    /**
     * Time at which the current sleeper became the goal.
     */
    private long since;
    /**
     * at indexes sleepers, and repath counts down to the next path request.
     */
    private int at, repath;

    public DogWakeGoal(ShepherdDog d) {
        dog = d;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        BlockPos base = dog.base();
        if (base == null || dog.m_21827_() || dog.m_5448_() != null || !Shepherds.on()
            || !(dog.m_9236_() instanceof ServerLevel level)) return false;
        long t = level.m_46467_();
        if (t < next) return false;
        next = t + EVERY;
        Long alarm = BaseAlarm.last(base);
        // answer each fresh alarm only once
        if (alarm == null || alarm == answered || t < alarm || t - alarm > FRESH) return false;
        // Recorded before the search, so an alarm that finds no sleepers is not retried.
        answered = alarm;
        sleepers.clear();
        List<Mercenary> found = new ArrayList<>();
        for (MercRegistry.Record r : MercRegistry.of(level).near(base, 40.0)) {
            if (!(level.m_8791_(r.id) instanceof Mercenary m) || !m.m_6084_() || !m.m_5803_()) continue;
            found.add(m);
        }
        // Order is fixed by squared distances at this moment and is not re-sorted while walking.
        found.sort(Comparator.comparingDouble(m -> m.m_20280_(dog))); // nearest first
        for (Mercenary m : found) {
            if (sleepers.size() >= MAX) break;
            sleepers.add(m.m_20148_());
        }
        return !sleepers.isEmpty();
    }

    @Override
    public void m_8056_() {
        at = 0;
        since = dog.m_9236_().m_46467_();
        // Zero makes the first tick request a path at once.
        repath = 0;
    }

    @Override
    public boolean m_8045_() {
        // Stops after the last sleeper, or as soon as the dog gains a target or m_21827_ holds.
        return at < sleepers.size() && dog.m_5448_() == null && !dog.m_21827_();
    }

    @Override
    public boolean m_183429_() { return true; }

    @Override
    public void m_8037_() {
        if (!(dog.m_9236_() instanceof ServerLevel level)) return;
        long t = level.m_46467_();
        Mercenary m = current(level);
        // A dead or awake sleeper is skipped immediately, with since reset for the next one.
        if (m == null) { nextOne(t); return; } // gone or already awake: move on
        dog.m_21563_().m_24960_(m, 30.0f, 30.0f);
        double d = dog.m_20280_(m);
        if (d <= REACH * REACH) { wake(level, m, t); return; }
        // Since since resets per sleeper, each one gets its own EACH ticks. For example, at 201
        // ticks a dog 6 blocks away (36 ≤ 64) still barks, but at 10 blocks (100) it moves on.
        if (t - since > EACH) { // took too long: bark if close enough, else skip this one
            if (d <= BARK * BARK) wake(level, m, t); else nextOne(t);
            return;
        }
        // Asks for a new path every 10 ticks, or sooner if m_26571_ reports navigation done.
        if (--repath <= 0 || dog.m_21573_().m_26571_()) {
            repath = 10;
            dog.m_21573_().m_5624_(m, SPEED);
        }
    }

    /** The sleeper we're walking to right now, or null if it's gone / already awake. */
    @Nullable
    private Mercenary current(ServerLevel level) {
        return at < sleepers.size() && level.m_8791_(sleepers.get(at)) instanceof Mercenary m
            && m.m_6084_() && m.m_5803_() ? m : null;
    }

    private void wake(ServerLevel level, Mercenary m, long t) {
        dog.m_5496_(SoundEvents.f_12617_, 1.0f, 1.0f);
        // The mercenary receives the expiry time t+ALARM.
        m.alarm(t + ALARM);
        m.m_5796_();
        woken++;
        nextOne(t);
    }

    private void nextOne(long t) {
        at++;
        since = t;
        repath = 0;
    }

    @Override
    public void m_8041_() {
        // Halts any walk still in progress.
        dog.m_21573_().m_26573_();
        sleepers.clear();
        at = 0;
    }
}
