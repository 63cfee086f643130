package com.zenrovel.merc.goal;

import com.zenrovel.merc.MercKind;
import com.zenrovel.merc.Mercenary;
import com.zenrovel.merc.SafeFooting;
import com.zenrovel.merc.Sappers;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * A sapper working its job: walk to each step, act on it within {@link #REACH}, move to the next.
 * Mine steps are only walked to along a path {@link SafeFooting} accepts, and are skipped while a foe
 * stands at them; a step that can't be reached in time is skipped too.
 */
public class SapperGoal extends Goal {

    /** Within this of a step it acts on it. */
    public static final double REACH = 2.5;
    /** A live target closer than this takes the sapper off its job. */
    public static final double FOE_CLOSE = 6.0;
    /** Ticks between path updates. */
    public static final int REPATH = 10;
    /** Walk ticks between checks for a foe at a mine step. */
    public static final int FOE_EVERY = 10;
    /** How far ahead each tick of work sets the sapper's walk hold. */
    public static final long WALK_HOLD = 40L;
    /** Counts ticks this goal has run. */
    public static int testTicks;

    private final Mercenary merc;
    private int walk;
    private int repath;
    private boolean setAny;

    public SapperGoal(Mercenary merc) {
        this.merc = merc;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    private boolean active() {
        if (merc.kind() != MercKind.SAPPER || !merc.canAct() || merc.m_5803_() || merc.sapperJob == null) return false;
        LivingEntity t = merc.m_5448_();
        // A dead target or one past FOE_CLOSE leaves the sapper working; only a live near foe
        // stops it.
        return t == null || !t.m_6084_() || merc.m_20280_(t) > FOE_CLOSE * FOE_CLOSE;
    }

    @Override
    public boolean m_8036_() {
        return active();
    }

    @Override
    public boolean m_8045_() {
        return active();
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8056_() {
        walk = 0;
        repath = 0;
    }

    @Override
    public void m_8041_() {
        // Stops walking on stop so the path doesn't carry over to other goals.
        merc.m_21573_().m_26573_();
    }

    @Override
    public void m_8037_() {
        Sappers.Job job = merc.sapperJob;
        if (job == null || !(merc.m_9236_() instanceof ServerLevel level)) return;
        testTicks++;
        Sappers.Step step = job.current();
        if (step == null) {
            // A finished job reports whether any step other than a TAKE succeeded, then the flag
            // is reset for the next job.
            Sappers.done(merc, job, setAny);
            setAny = false;
            return;
        }
        // Renewed every working tick, so the hold lapses WALK_HOLD ticks after the goal stops.
        merc.sapperWalkUntil = level.m_46467_() + WALK_HOLD;

        Vec3 at = Vec3.m_82539_(step.cell());
        boolean mine = step.act() == Sappers.Act.MINE;
        // Foe checks run only on walk ticks that are multiples of FOE_EVERY, including the first
        // tick at each step when walk is 0.
        if (mine && walk % FOE_EVERY == 0 && Sappers.foeAtMine(level, step)) {
            // A foe at the cell skips it, and drops the later steps that lie outside.
            int at0 = job.at;
            Sappers.testMineWhy = "foe at " + step.cell().m_123344_();
            // Only steps after the current one are filtered; the current one is skipped by next.
            job.steps.subList(at0 + 1, job.steps.size()).removeIf(s -> Sappers.outside(level, merc, s));
            next(job);
            return;
        }
        merc.m_21563_().m_24946_(at.f_82479_, at.f_82480_, at.f_82481_);
        // Acting within REACH comes before pathing, so a reached step never waits on a repath.
        if (merc.m_20238_(at) <= REACH * REACH) {
            merc.m_21573_().m_26573_();
            if (Sappers.act(level, merc, step) && step.act() != Sappers.Act.TAKE) setAny = true;
            next(job);
            return;
        }
        // Repath is 0 after next or start, so a new step paths on its first walking tick.
        if (--repath <= 0) {
            repath = REPATH;
            if (mine) {
                Path path = merc.m_21573_().m_7864_(step.cell(), 1);
                if (path == null || !SafeFooting.safe(path)) {
                    Sappers.testMineWhy = (path == null ? "no path to " : "unsafe path to ") + step.cell().m_123344_();
                    next(job);// no safe way to this cell: skip it
                    return;
                }
                merc.m_21573_().m_26536_(path, 0.9);
            } else merc.m_21573_().m_26519_(at.f_82479_, at.f_82480_, at.f_82481_, 0.9);
        }
        // WALK_HOLD * 15 is 600 walk ticks.
        if (++walk > WALK_HOLD * 15) {// thirty seconds on one cell means the route isn't there
            Sappers.testMineWhy = "too long to " + step.cell().m_123344_();
            next(job);
        }
    }

    private void next(Sappers.Job job) {
        // Advancing also resets walk and repath so the next step starts with a fresh timeout and
        // an immediate path.
        job.at++;
        walk = 0;
        repath = 0;
    }
}
