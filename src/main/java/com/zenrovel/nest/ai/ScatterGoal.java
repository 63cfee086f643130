package com.zenrovel.nest.ai;

import com.zenrovel.ai.ZombieMind;

import java.util.EnumSet;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.phys.Vec3;

/**
 * Flee away from {@code mind.scatterFrom} until the scatter timer runs out.
 * Targeting is suspended while the scatter lasts.
 */
public class ScatterGoal extends Goal {

    private static final int STEP = 40;
    private static final double SPEED = 1.2D;

    private final PathfinderMob mob;
    private final ZombieMind mind;
    private int step;

    public ScatterGoal(PathfinderMob mob, ZombieMind mind) {
        this.mob = mob;
        this.mind = mind;
        // Flags MOVE and LOOK, so while scattering no other goal that claims movement or looking
        // can run alongside.
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        return mind.scatterFrom != null
                && mob.m_9236_().m_46467_() < mind.scatterUntil
                && !mob.m_20159_();
    }

    @Override
    public boolean m_8045_() {
        // Re-read the clock every tick through m_8036_(): a fresh shot pushes scatterUntil
        // out and the scatter carries on without anything having to tell the goal.
        return m_8036_();
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8056_() {
        this.step = 0;
        this.mob.m_6710_(null);
        // Targeting goals are switched off for the whole scatter and switched back on in
        // m_8041_(), which runs however the scatter ends.
        this.mob.f_21346_.m_25355_(Flag.TARGET);
        // A faltering mind shows FALTER instead of SCATTER, though the flight itself is the same.
        this.mind.task = this.mind.faltering ? ZombieMind.Activity.FALTER : ZombieMind.Activity.SCATTER;
    }

    @Override
    public void m_8041_() {
        this.mob.f_21346_.m_25374_(Flag.TARGET);
        // Spent: a shot only earns one scatter, and without clearing it here m_8036_()
        // would hand it a fresh one while the timer has not yet run out.
        this.mind.scatterFrom = null;
        // Done panicking; the flag does not outlive the scatter it was for.
        this.mind.faltering = false;
        // Clear the task only if it is still ours, so a task set by another goal is left alone.
        if (this.mind.task == ZombieMind.Activity.SCATTER || this.mind.task == ZombieMind.Activity.FALTER) {
            this.mind.task = null;
        }
    }

    @Override
    public void m_8037_() {
        Vec3 from = this.mind.scatterFrom;
        // The counter starts at zero, so the first tick already picks a spot; after that a new
        // spot comes every STEP ticks, 40 ticks or two seconds.
        if (from == null || --this.step > 0) return;
        this.step = STEP;

        // Pick a new spot away from the source every STEP ticks.
        Vec3 spot = DefaultRandomPos.m_148407_(this.mob, 16, 7, from);
        // No spot found this round: keep the current path and try again after STEP ticks.
        if (spot != null) {
            this.mob.m_21573_().m_26519_(spot.f_82479_, spot.f_82480_, spot.f_82481_, SPEED);
        }
    }
}
