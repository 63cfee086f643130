/*
 * Keeps a leaving mutant walking: while isLeaving() holds it picks a new spot up to 16 blocks out
 * every 60 ticks, or sooner if m_21573_().m_26571_() is true, steering off the nearest player
 * within 64 blocks when one exists.
 */
package com.zenrovel.entity.goal;

import com.zenrovel.entity.MutantZombie;

import java.util.EnumSet;

import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** While the mutant is leaving, keep walking off, away from the nearest player if there is one. */
public class MutantLeaveGoal extends Goal {
    private final MutantZombie mutant;
    private int repath;

    public MutantLeaveGoal(MutantZombie mutant) {
        this.mutant = mutant;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    @Override
    public boolean m_8036_() {
        return mutant.isLeaving();
    }

    @Override
    public void m_8056_() {
        // Zero makes the first tick's pre-decrement give -1, so a destination is chosen at once.
        repath = 0;
    }

    @Override
    public void m_8037_() {
        // After repath is set to 60, the next 59 ticks skip only while m_26571_ is false, so a
        // true result forces an early repick.
        if (--repath > 0 && !mutant.m_21573_().m_26571_()) return;
        repath = 60;
        Player anyone = mutant.m_9236_().m_5788_(mutant.m_20185_(), mutant.m_20186_(), mutant.m_20189_(), 64.0, EntitySelector.f_20408_);
        Vec3 away = anyone == null
                ? DefaultRandomPos.m_148403_(mutant, 16, 7)
                : DefaultRandomPos.m_148407_(mutant, 16, 7, anyone.m_20182_());
        if (away != null) mutant.m_21573_().m_26519_(away.f_82479_, away.f_82480_, away.f_82481_, 1.0);
    }
}
