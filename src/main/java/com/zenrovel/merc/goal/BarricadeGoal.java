/*
 * Every LOOK_EVERY checks, when no living target is close and Barricades.may allows it, the goal
 * asks Barricades for a plan made of a cell and a standing spot. It then walks toward the standing
 * spot on SafeFooting paths and places the barricade with Barricades.set once near enough. The
 * plan is set when the goal starts and cleared when it stops. The done flag ends a run after one
 * placement or any failure, and walk caps the attempt at WALK_TICKS ticks.
 */
package com.zenrovel.merc.goal;

import com.zenrovel.merc.Barricades;
import com.zenrovel.merc.Mercenary;
import com.zenrovel.merc.SafeFooting;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * When no foe is close, the mercenary walks to a planned spot and sets a
 * barricade there. Gated on {@link Barricades#may}.
 */
public class BarricadeGoal extends Goal {
    private final Mercenary merc;
    @Nullable private Barricades.Plan plan;
    private int look, walk, repath;
    /**
     * Set after a placement, a missing plan or a refused route, and reset when the goal starts, so
     * each run places at most one barricade.
     */
    private boolean done;

    public static final int LOOK_EVERY = 20, WALK_TICKS = 300, REPATH = 20;
    public static final double REACH = 1.5, SET_REACH = 2.5;

    public BarricadeGoal(Mercenary m) { merc = m; m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK)); }

    private boolean foeClose() {
        LivingEntity t = merc.m_5448_();
        return t != null && t.m_6084_() && merc.m_20280_(t) <= 36;
    }

    @Override public boolean m_8036_() {
        // With LOOK_EVERY at 20, calls one to nineteen return false and the twentieth resets look
        // to 0 and scans.
        if (++look < LOOK_EVERY) return false; look = 0;
        if (!(merc.m_9236_() instanceof ServerLevel level)) return false;
        if (foeClose() || !Barricades.may(level, merc)) return false;
        plan = Barricades.plan(level, merc);
        return plan != null;
    }

    @Override public boolean m_8045_() {
        // Since walk is compared with <=, the run gives up after 301 ticks, so an unreachable
        // stand spot cannot hold the goal forever.
        return !done && plan != null && walk <= WALK_TICKS && !foeClose()
                && merc.m_9236_() instanceof ServerLevel level && Barricades.may(level, merc);
    }

    @Override public boolean m_183429_() { return true; }

    /**
     * Setting repath to 0 makes the first tick decrement it to -1 and request a path at once.
     */
    @Override public void m_8056_() { walk = 0; repath = 0; done = false; }

    @Override public void m_8041_() { merc.m_21573_().m_26573_(); plan = null; }

    @Override public void m_8037_() {
        Barricades.Plan p = plan;
        if (done || p == null || !(merc.m_9236_() instanceof ServerLevel level)) { done = true; return; }
        Vec3 cell = Vec3.m_82539_(p.cell());
        Vec3 stand = Vec3.m_82539_(p.stand());
        merc.m_21563_().m_24946_(cell.f_82479_, cell.f_82480_ + 0.5, cell.f_82481_);
        walk++;
        // Placement happens within REACH of the stand spot, or within SET_REACH of the cell once
        // m_26571_ holds, so a path that ends short still lets the barricade go up.
        boolean there = merc.m_20182_().m_82557_(stand) <= REACH * REACH
                || (merc.m_21573_().m_26571_() && merc.m_20182_().m_82557_(cell) <= SET_REACH * SET_REACH);
        if (there) {
            merc.m_21573_().m_26573_();
            Barricades.set(level, merc, p);
            done = true;
            return;
        }
        if (--repath <= 0) {
            repath = REPATH;
            Path path = SafeFooting.walk(merc, merc.base(), stand);
            // A route that Barricades.way rejects ends the run rather than being walked.
            if (!Barricades.way(level, merc, merc.base(), path)) { done = true; return; } // no acceptable route
            merc.m_21573_().m_26536_(path, 1.0);
        }
    }
}
