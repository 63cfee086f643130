package com.zenrovel.merc.goal;

import com.zenrovel.merc.Mercenary;

import java.util.EnumSet;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.goal.Goal;

/** Follow posture: keep a short leash on the owner. Starting and stopping at different distances keeps
 *  the merc from jittering every tick at the boundary. */
public class MercFollowGoal extends Goal {

    public static final double START = 5.0;   // begin walking when this far from the owner
    public static final double STOP  = 3.0;   // then walk until this close

    private final Mercenary merc;
    private int repath;

    public MercFollowGoal(Mercenary merc) {
        this.merc = merc;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        ServerPlayer owner = merc.followsNow() && merc.canAct() ? merc.owner() : null;
        // Squared compare: the merc starts when more than 5 blocks away (25).
        return owner != null && owner.m_9236_() == merc.m_9236_()
                && merc.m_20280_(owner) > START * START;
    }

    @Override
    public boolean m_8045_() {
        ServerPlayer owner = merc.followsNow() && merc.canAct() ? merc.owner() : null;
        // It keeps following until within 3 blocks (9). Between 3 and 5 it neither starts nor
        // stops.
        return owner != null && owner.m_9236_() == merc.m_9236_()
                && merc.m_20280_(owner) > STOP * STOP;
    }

    @Override public void m_8056_() { repath = 0; }

    @Override public void m_8041_() { merc.m_21573_().m_26573_(); }

    @Override
    public void m_8037_() {
        // followsNow is not checked here; the continue check drops the goal when it turns false.
        ServerPlayer owner = merc.owner();
        if (owner == null) return;
        merc.m_21563_().m_24960_(owner, 10f, merc.m_8132_());
        // repath is 0 after a start, so the first path goes out at once, then every 5 ticks.
        if (--repath <= 0) {          // re-path on a schedule, not every tick
            repath = 5;
            merc.m_21573_().m_5624_(owner, 1.0);
        }
    }
}
