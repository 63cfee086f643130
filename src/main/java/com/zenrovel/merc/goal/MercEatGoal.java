/*
 * Walks a hungry merc to a food chest and has it eat there. m_8036_ scans at most once per
 * LOOK_EVERY calls and asks MercFood for a chest; the result is held in chest until eatAt runs or
 * the goal stops, and clearing it ends the goal through m_8045_.
 */
package com.zenrovel.merc.goal;

import com.zenrovel.merc.MercFood;
import com.zenrovel.merc.Mercenary;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/** A hungry merc with a bed walks to a chest that MercFood finds food in and eats from it once close,
 *  or when the walk has taken REACH_TICKS. Declines while asleep, fighting or unable to act. */
public class MercEatGoal extends Goal {

    public static final double EAT_NEAR   = 2.5;     // chest use reach
    public static final int    REACH_TICKS = 300;
    public static final int    LOOK_EVERY = 10;

    private final Mercenary merc;
    @Nullable private BlockPos chest;
    private int cooldown;
    private int ticks;

    public MercEatGoal(Mercenary merc) {
        this.merc = merc;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // cooldown starts at 0, so the first call drops it to -1 and scans at once.
        if (--cooldown > 0) return false;
        cooldown = LOOK_EVERY;
        if (!(merc.canAct() && !merc.m_5803_() && merc.m_5448_() == null
                && merc.bed() != null && merc.wantsFood())) return false;
        if (!(merc.m_9236_() instanceof ServerLevel sl)) return false;
        chest = MercFood.findFood(sl, merc);
        return chest != null;
    }

    @Override
    public boolean m_8045_() {
        return chest != null && merc.canAct() && !merc.m_5803_() && merc.m_5448_() == null;
    }

    @Override public boolean m_183429_() { return true; }

    @Override public void m_8056_() { ticks = 0; walk(); }

    @Override public void m_8037_() {
        if (chest == null) return;
        ticks++;
        Vec3 at = Vec3.m_82512_(chest);
        merc.m_21563_().m_24946_(at.f_82479_, at.f_82480_, at.f_82481_);
        // Compares squared distances (2.5 * 2.5 = 6.25) to the chest centre; after 300 ticks eatAt
        // is called even if the merc never got close.
        if (merc.m_20238_(at) <= EAT_NEAR * EAT_NEAR || ticks >= REACH_TICKS) {
            merc.m_21573_().m_26573_();
            merc.eatAt(chest);
            // With chest null, m_8045_ returns false and the goal stops.
            chest = null;
        } else if (ticks % 40 == 0 || merc.m_21573_().m_26571_()) {
            walk();
        }
    }

    private void walk() {
        if (chest != null)
            merc.m_21573_().m_26519_(chest.m_123341_() + 0.5, chest.m_123342_(), chest.m_123343_() + 0.5, 0.8);
    }

    @Override public void m_8041_() { chest = null; ticks = 0; merc.m_21573_().m_26573_(); }
}
