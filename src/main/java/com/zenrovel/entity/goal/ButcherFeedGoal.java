/*
 * Finds wounded mobs near a butcher and hands each a piece of meat. The start check runs at most
 * once every 20 ticks, gathers candidates from a box scan plus the Infirmary's patients, puts
 * lying patients first and then the nearest, and takes the first of up to three that is within
 * hand-over reach or has a full path. A static weak map claims each patient for one butcher: start
 * writes the claim, and handing over or stopping releases it. The butcher's mind shows FEED for
 * the same span.
 */
package com.zenrovel.entity.goal;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.ai.goal.EatGoal;
import com.zenrovel.entity.ButcherZombie;
import com.zenrovel.nest.farm.Infirmary;

import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.pathfinder.Path;

/**
 * The butcher's other trade: handing meat to wounded zombies, lying
 * patients first, then free ones. Handed over at arm's reach.
 */
public class ButcherFeedGoal extends Goal {

    /**
     * Compared squared (2.2 * 2.2 = 4.84) against squared distances, so no square root is taken.
     */
    private static final double HAND_OVER = 2.2;
    /**
     * Once the counter reaches this, the continue check fails and the goal stops.
     */
    private static final int GIVE_UP_TICKS = 300;

    /** One butcher per patient. */
    private static final Map<Mob, WeakReference<ButcherZombie>> BEING_FED = new WeakHashMap<>();

    private final ButcherZombie butcher;
    @Nullable
    private Mob patient;
    @Nullable
    private Path path;
    /**
     * Set only after the early guards pass, so a butcher that lacks meat or has a target checks
     * again on the very next tick.
     */
    private long nextCheck;
    private int ticks;

    public ButcherFeedGoal(ButcherZombie butcher) {
        this.butcher = butcher;
        m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    /**
     * Shared by the scan, the Infirmary loop and the continue check, so a patient that drops out
     * of need mid-approach ends the goal. A mind busy eating is skipped; a null mind passes here,
     * though the box scan itself demands one.
     */
    public static boolean needsFood(Mob mob) {
        var mind = ZombieMind.get(mob);
        return mob.m_6084_() && !mob.m_21525_() && EatGoal.canEat(mob) && !(mob instanceof ButcherZombie)
            && mob.m_21223_() <= mob.m_21233_() - 4
            && mob.m_21206_().m_41619_()
            && mob.m_5448_() == null
            && (mind == null || mind.task != ZombieMind.Activity.EAT);
    }

    /** Clear every feeding claim. */
    public static void clearClaims() {
        BEING_FED.clear();
    }

    @Override
    public boolean m_8036_() {
        long now = butcher.m_9236_().m_46467_();
        int radius = SZConfig.BUTCHER_FEED_RADIUS.get();
        if (now < nextCheck || radius <= 0 || !butcher.hasMeat() || butcher.m_5448_() != null
            || butcher.m_20159_() || !SZConfig.EATING.get() || SZConfig.EAT_HEARTS.get() <= 0) {
            return false;
        }
        nextCheck = now + 20;
        List<Mob> wounded = butcher.m_9236_().m_6443_(Mob.class,
            butcher.m_20191_().m_82377_(radius, radius * 0.5, radius),
            m -> m != butcher && ZombieMind.get(m) != null && needsFood(m) && isFree(m));
        // Infirmary patients count even outside the scan box.
        for (Mob lying : Infirmary.patientsFor(butcher)) {
            // The contains check keeps a patient that is both in the box and on the Infirmary list
            // from appearing twice.
            if (!wounded.contains(lying) && needsFood(lying) && isFree(lying)) wounded.add(lying);
        }
        // False sorts before true, so lying patients (key false) lead; ties go to the smaller
        // squared distance.
        wounded.sort(Comparator.comparing((Mob m) -> !Infirmary.isLying(m))
            .thenComparingDouble(m -> m.m_20280_(butcher)));
        // Within hand-over reach no path is needed; otherwise only a
        // full path will do. A few candidates are tried.
        for (Mob m : wounded.subList(0, Math.min(3, wounded.size()))) {
            // A null path tells start not to move at all.
            if (butcher.m_20280_(m) < HAND_OVER * HAND_OVER) { patient = m; path = null; return true; }
            Path p = butcher.m_21573_().m_6570_(m, 1);
            // Partial paths are skipped without memory, so the same candidates are tried again on
            // the next scan.
            if (p != null && p.m_77403_()) { patient = m; path = p; return true; }
        }
        return false;
    }

    private boolean isFree(Mob mob) {
        WeakReference<ButcherZombie> owner = BEING_FED.get(mob);
        ButcherZombie o = owner == null ? null : owner.get();
        // A claim cleared by the weak reference, held by this butcher, or held by a butcher that
        // fails the check is treated as free.
        return o == null || o == butcher || !o.m_6084_();
    }

    @Override
    public void m_8056_() {
        ticks = 0;
        if (patient != null) BEING_FED.put(patient, new WeakReference<>(butcher));
        if (path != null) butcher.m_21573_().m_26536_(path, 1.1);
        setTask(true);
    }

    @Override
    public boolean m_8045_() {
        return patient != null && needsFood(patient) && butcher.hasMeat()
            && butcher.m_5448_() == null && ticks < GIVE_UP_TICKS;
    }

    @Override
    public void m_8037_() {
        ticks++;
        if (patient == null) return;
        butcher.m_21563_().m_24960_(patient, 30, 30);

        // Reaching the patient ends this feeding even if no meat came out.
        if (butcher.m_20280_(patient) < HAND_OVER * HAND_OVER) {
            ItemStack piece = butcher.takeMeat();
            if (!piece.m_41619_()) {
                patient.m_8061_(EquipmentSlot.OFFHAND, piece);
                patient.m_21409_(EquipmentSlot.OFFHAND, 0);
                patient.m_21563_().m_24960_(butcher, 30, 30);
                butcher.m_6674_(InteractionHand.OFF_HAND);
                butcher.m_9236_().m_6263_(null, patient.m_20185_(), patient.m_20186_(), patient.m_20189_(),
                    SoundEvents.f_12019_, SoundSource.HOSTILE, 0.8F, 0.7F);
            }
            // Must come before patient is nulled, since release reads it.
            release();
            patient = null;
        } else if (ticks % 10 == 0) {
            // Re-paths every 10 ticks so a moving patient is followed.
            butcher.m_21573_().m_5624_(patient, 1.1);
        }
    }

    private void release() {
        if (patient != null) {
            WeakReference<ButcherZombie> owner = BEING_FED.get(patient);
            // Only this butcher's own claim is removed, so one taken over by another butcher
            // survives.
            if (owner != null && owner.get() == butcher) BEING_FED.remove(patient);
        }
    }

    @Override
    public void m_8041_() {
        release();
        patient = null;
        path = null;
        butcher.m_21573_().m_26573_();
        setTask(false);
    }

    private void setTask(boolean on) {
        var mind = ZombieMind.get(butcher);
        if (mind != null) {
            // FEED is cleared only if still set, leaving any other task untouched.
            if (on) mind.task = ZombieMind.Activity.FEED;
            else if (mind.task == ZombieMind.Activity.FEED) mind.task = null;
        }
    }
}
