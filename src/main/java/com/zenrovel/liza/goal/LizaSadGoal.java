package com.zenrovel.liza.goal;

import com.zenrovel.liza.Liza;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.phys.Vec3;

/**
 * Sadness, worn.
 *
 * <p>While she is sad, keeps her moving away from the point she became sad
 * at, picking a new destination each time she arrives.
 */
public class LizaSadGoal extends Goal {

    /** Horizontal range of the points she walks to. */
    public static final int AWAY = 10;
    /** Vertical span scanned for those points. */
    public static final int CLIMB = 7;
    /** Candidates drawn per pick; the farthest from where she was struck wins. */
    public static final int TRIES = 6;
    /**
     * She moves faster than her usual walking speed.
     */
    public static final double SPEED = 1.3;

    private final Liza liza;

    public LizaSadGoal(Liza liza) {
        this.liza = liza;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        return liza.sadNow() && liza.sadFrom() != null;
    }

    @Override
    public boolean m_8045_() {
        // The goal ends as soon as she stops being sad or the point is cleared.
        return m_8036_();
    }

    @Override
    public void m_8056_() {
        run();
    }

    @Override
    public void m_8037_() {
        // A new destination is picked only when the current path is finished.
        if (liza.m_21573_().m_26571_()) run();
    }

    @Override
    public void m_8041_() {
        liza.m_21573_().m_26573_();
    }

    /**
     * Draws a few points away from where she was struck and heads for the
     * one farthest from it. No point at all leaves her where she is.
     */
    private void run() {
        Vec3 from = liza.sadFrom();
        if (from == null) return;
        Vec3 best = null;
        for (int t = 0; t < TRIES; t++) {
            Vec3 to = DefaultRandomPos.m_148407_(liza, AWAY, CLIMB, from);
            // Squared distances give the same order as real ones, so the farthest candidate still
            // wins.
            if (to != null && (best == null || to.m_82557_(from) > best.m_82557_(from))) {
                best = to;
            }
        }
        if (best != null) liza.m_21573_().m_26519_(best.f_82479_, best.f_82480_, best.f_82481_, SPEED);
    }
}
