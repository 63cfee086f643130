package com.zenrovel.merc.goal;

import com.zenrovel.merc.Mercenary;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;

/** Sleep posture: while the merc may rest, walk to its own bed and sleep in it. The walk is re-issued
 *  every 40 ticks or when the navigation stops; after GIVE_UP ticks the goal backs off for a while. */
public class MercSleepGoal extends Goal {

    public static final double LIE_DOWN = 2.0;
    public static final int    GIVE_UP  = 400;       // ticks to reach the bed before backing off
    public static final int    LOOK_EVERY = 10;

    private final Mercenary merc;
    private int cooldown, ticks;

    public MercSleepGoal(Mercenary merc) {
        this.merc = merc;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    @Override
    public boolean m_8036_() {
        // cooldown starts at 0, so the first check runs at once.
        if (--cooldown > 0) return false;
        cooldown = LOOK_EVERY;
        return merc.mayRest();
    }

    @Override
    public boolean m_8045_() {
        // ticks only grows while awake with a bed, so time spent asleep never reaches GIVE_UP.
        return ticks < GIVE_UP && merc.mayRest();
    }

    @Override
    public boolean m_183429_() { return true; }

    @Override
    public void m_8056_() {
        ticks = 0;
        walk();
    }

    @Override
    public void m_8037_() {
        BlockPos bed = merc.bed();
        if (bed == null || merc.m_5803_()) return;
        ticks++;
        double dx = merc.m_20185_() - (bed.m_123341_() + 0.5), dz = merc.m_20189_() - (bed.m_123343_() + 0.5);
        // The merc lies down within 2 blocks flat and 1.5 vertically of the bed.
        if (dx * dx + dz * dz <= LIE_DOWN * LIE_DOWN && Math.abs(merc.m_20186_() - bed.m_123342_()) <= 1.5) {
            if (!merc.mayRest()) return;     // no longer allowed to rest: don't lie down
            merc.m_21573_().m_26573_();
            merc.m_5802_(bed);
            // Resetting ticks after lying down gives a later wake-up a full GIVE_UP again.
            ticks = 0;
        } else if (ticks % 40 == 0 || merc.m_21573_().m_26571_()) {
            walk();                         // re-issue the walk on a slow tempo / when stuck
        }
    }

    private void walk() {
        BlockPos bed = merc.bed();
        if (bed != null) merc.m_21573_().m_26519_(bed.m_123341_() + 0.5, bed.m_123342_(), bed.m_123343_() + 0.5, 0.7);
    }

    @Override
    public void m_8041_() {
        if (merc.m_5803_()) merc.m_5796_();    // wake if stopped while asleep
        merc.m_21573_().m_26573_();
        // After giving up, wait longer before trying again.
        cooldown = ticks >= GIVE_UP ? 300 : LOOK_EVERY;
        // ticks is cleared only after the cooldown has read it.
        ticks = 0;
    }
}
