/*
 * Chooses an attack target for the shepherd dog from living entities in a box around it, in
 * priority order: marked entities first, then RotWolf instances, then attackers of nearby
 * villagers together with mobs pressing one. m_8036_ runs the search at most once every EVERY
 * ticks, and only while the dog has a base and Shepherds.on() holds. The result is kept in found,
 * given to the dog and f_26137_ in m_8056_, and cleared in m_8041_. Every candidate must pass
 * fair().
 */
package com.zenrovel.defence.dog;

import com.zenrovel.defence.ShepherdDog;
import com.zenrovel.defence.Shepherds;
import com.zenrovel.entity.CollectorZombie;
import com.zenrovel.entity.RotWolf;
import com.zenrovel.hunter.SightMarks;
import com.zenrovel.merc.MercRules;

import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.phys.AABB;

/** Picks the nearest threat around the base for the dog to attack. */
public class DogGuardGoal extends TargetGoal {

    /**
     * RANGE is both the horizontal half-width of the search box and the largest allowed distance,
     * compared squared. CLOSE is how near a mob must be to its villager.
     */
    public static final double RANGE = 24.0, CLOSE = 4.0;
    /**
     * LOOK_AT caps how many entities each scan examines.
     */
    public static final int EVERY = 10, HURT_WITHIN = 100, LOOK_AT = 16;

    private final ShepherdDog dog;
    /**
     * Earliest time of the next search.
     */
    private long next;
    @Nullable private LivingEntity found;

    public DogGuardGoal(ShepherdDog d) {
        super(d, true);
        dog = d;
        m_7021_(EnumSet.of(Goal.Flag.TARGET));
    }

    @Override
    public boolean m_8036_() {
        long t = dog.m_9236_().m_46467_();
        if (t < next || dog.base() == null || !Shepherds.on()) return false;
        // Set before searching, so an empty search also waits EVERY ticks. For example, a search
        // at t=100 allows the next one at 110.
        next = t + EVERY;
        found = find();
        return found != null;
    }

    @Override
    public void m_8056_() {
        dog.m_6710_(found);
        f_26137_ = found;
        super.m_8056_();
    }

    @Override
    public void m_8041_() {
        super.m_8041_();
        found = null;
    }

    @Nullable
    private LivingEntity find() {
        // bestD starts at RANGE squared (576), so only entities within 24 blocks can win.
        AABB box = dog.m_20191_().m_82377_(RANGE, 8.0, RANGE);
        LivingEntity best = null;
        double bestD = RANGE * RANGE;
        // marked targets come first
        int marks = 0;
        for (LivingEntity e : dog.m_9236_().m_6443_(LivingEntity.class, box, SightMarks::marked)) {
            // marks counts every marked entity visited, including those fair() rejects, so at most
            // 16 are examined.
            if (marks++ >= LOOK_AT) break;
            double d = e.m_20280_(dog);
            // With <=, a later entity at an equal distance replaces the earlier one.
            if (d <= bestD && fair(e)) { bestD = d; best = e; }
        }
        // A fair marked entity wins even when a wolf or villager attacker is closer.
        if (best != null) return best;
        for (RotWolf w : dog.m_9236_().m_6443_(RotWolf.class, box, w -> fair(w))) {
            double d = w.m_20280_(dog);
            if (d <= bestD) { bestD = d; best = w; }
        }
        if (best != null) return best;

        // Whoever recently hurt a nearby villager, then mobs closing in on one.
        int[] seen = { 0 };
        // seen is incremented inside the predicate and only for living villagers. Past 16, the
        // predicate rejects the rest.
        List<AbstractVillager> villagers =
            dog.m_9236_().m_6443_(AbstractVillager.class, box,
                villager -> villager.m_6084_() && seen[0]++ < LOOK_AT);
        for (AbstractVillager v : villagers) {
            LivingEntity by = v.m_21188_();
            if (by == null || v.f_19797_ - v.m_21213_() >= HURT_WITHIN) continue;
            if (fair(by)) {
                double d = by.m_20280_(dog);
                if (d <= bestD) { bestD = d; best = by; }
            }
        }
        // Attackers and these mobs share one bestD, so the nearest across both groups wins rather
        // than attackers first.
        int[] foes = { 0 };
        for (Mob m : dog.m_9236_().m_6443_(Mob.class, box,
                mob -> (mob.m_5448_() instanceof AbstractVillager) && foes[0]++ < LOOK_AT)) {
            LivingEntity v = m.m_5448_();
            // Squared, so the mob must be within CLOSE blocks of the villager it
            // targets.
            if (v == null || m.m_20280_(v) > CLOSE * CLOSE) continue;
            if (fair(m)) {
                double d = m.m_20280_(dog);
                if (d <= bestD) { bestD = d; best = m; }
            }
        }
        return best;
    }

    private boolean fair(LivingEntity e) {
        // Rejects dead entities, non-foes, CollectorZombies, entities the dog may not bite, and
        // anything not near the base within 40.
        if (!e.m_6084_()
            || !MercRules.foe(e)
            || e instanceof CollectorZombie
            || !dog.mayBite(e)
            || !dog.nearBase(e.m_20185_(), e.m_20189_(), 40.0)) {
            return false;
        }
        // Distance is measured to the dog, not to the base.
        if (e.m_20280_(dog) > RANGE * RANGE) return false;
        // outside our land only when already close
        return dog.ours(e.m_20183_()) || e.m_20280_(dog) <= ShepherdDog.NEAR_SELF * ShepherdDog.NEAR_SELF;
    }
}
