package com.zenrovel.hunter;

import java.util.EnumSet;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.phys.Vec3;

/**
 * While a mob is frightened it drops its target and, every half second,
 * walks to a point about 8 blocks away from the fright's source.
 */
public class FrightGoal extends Goal {

    /** How far it tries to get. */
    public static final int AWAY = 8;

    /**
     * Walk speed passed to the navigator, as a multiplier of the mob's own speed.
     */
    public static final double SPEED = 1.25;

    private final PathfinderMob mob;
    private long nextMove;

    public FrightGoal(PathfinderMob mob) {
        this.mob = mob;
        // Claims both movement and looking, so goals needing either flag cannot run while it is
        // frightened.
        m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        return Fright.is(mob);
    }

    @Override
    public boolean m_8045_() {
        // A dead mob stops fleeing even if the fright has not run out.
        return mob.m_6084_() && Fright.is(mob);
    }

    @Override
    public void m_8056_() {
        mob.m_6710_(null);
        mob.m_21561_(false);
        // Zero lets the first tick pick a point at once instead of waiting half a second.
        nextMove = 0;
    }

    @Override
    public void m_8037_() {
        // other goals may still hand it a target; keep it cleared while fleeing
        if (mob.m_5448_() != null) mob.m_6710_(null);
        if (mob.m_9236_().m_46467_() < nextMove) return;
        // Repaths every 10 ticks; between those ticks the mob keeps its current path.
        nextMove = mob.m_9236_().m_46467_() + 10;

        Vec3 source = Fright.source(mob);
        if (source == null) return;
        Vec3 away = DefaultRandomPos.m_148407_(mob, AWAY, 7, source);
        // A random point no farther from the source than the mob already is would not help, so it
        // is replaced.
        if (away == null || away.m_82557_(source) <= mob.m_20238_(source)) {
            // no spot farther from the source was found: head straight away from it
            Vec3 dir = new Vec3(mob.m_20185_() - source.f_82479_, 0, mob.m_20189_() - source.f_82481_);
            // Standing on the source leaves no direction; turning from its own facing gives one.
            if (dir.m_82556_() < 1.0E-4) dir = Vec3.m_82498_(0, mob.m_146908_() + 180);
            away = mob.m_20182_().m_82549_(dir.m_82541_().m_82490_(AWAY));
        }
        mob.m_21573_().m_26519_(away.f_82479_, away.f_82480_, away.f_82481_, SPEED);
        // Looks at eye height so the head stays level rather than tilting toward the ground point.
        mob.m_21563_().m_24946_(away.f_82479_, mob.m_20188_(), away.f_82481_);
    }

    @Override
    public void m_8041_() {
        // Stopping the path stops it walking on once the fright ends.
        mob.m_21573_().m_26573_();
    }
}
