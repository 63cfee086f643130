package com.zenrovel.merc.goal;

import com.zenrovel.merc.MercKind;
import com.zenrovel.merc.MercMode;
import com.zenrovel.merc.Mercenary;
import com.zenrovel.merc.Standards;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Standard-bearer / blimey keep their banner close: when no live target
 * demands them and they have strayed far from the rally point, they walk
 * back to it. Stood / busy → left alone.
 */
public class BannerGoal extends Goal {
    /**
     * Goal state is kept per mercenary; rally is refreshed on each scan and repath, and cleared on
     * stop.
     */
    private final Mercenary merc;
    @Nullable private Vec3 rally; private int look, repath;
    public static final int LOOK_EVERY = 10, REPATH = 10;

    public BannerGoal(Mercenary m) { merc = m; m_7021_(EnumSet.of(Flag.MOVE)); }

    private boolean active() {
        return (merc.kind() == MercKind.STANDARD_BEARER || merc.kind() == MercKind.BLIMEY)
                && merc.canAct() && !merc.m_5803_() && merc.mode() != MercMode.STAND
                && merc.flag(Mercenary.FLAG_BANNER) && (merc.m_5448_() == null || !merc.m_5448_().m_6084_());
    }

    @Override public boolean m_8036_() {
        if (!active()) return false;
        // The look counter drops by 2 per call, so with LOOK_EVERY 10 the rally is rescanned about
        // every 5th call.
        if ((look -= 2) > 0) return false; look = LOOK_EVERY;
        rally = Standards.rally(merc);
        // Squared distance: more than RALLY_NEAR (6) blocks away starts the walk back.
        return rally != null && merc.m_20238_(rally) > Standards.RALLY_NEAR * Standards.RALLY_NEAR; // > ~6m — only claw back when lost
    }

    @Override public boolean m_8045_() {
        // Keeps running only while the navigator still has a path; reaching the rally or being
        // stopped ends the goal.
        return active() && rally != null && !merc.m_21573_().m_26571_();
    }

    @Override public void m_8056_() { repath = 0; }

    @Override public void m_8037_() {
        if (--repath > 0) return; repath = REPATH;
        rally = Standards.rally(merc);
        // Stops within 5 blocks (25 squared), short of the 6-block start threshold, so the goal
        // does not flicker on and off at the edge.
        if (rally == null || merc.m_20238_(rally) <= 25) { merc.m_21573_().m_26573_(); return; }
        merc.m_21573_().m_26519_(rally.f_82479_, rally.f_82480_, rally.f_82481_, 1.0);
    }

    @Override public void m_8041_() { merc.m_21573_().m_26573_(); rally = null; }
}
