/*
 * Every LOOK_EVERY checks, when CounterSappers.may allows it and no non-sapper foe is close, the
 * goal picks the first sapper from CounterSappers.targets that has a stand-off spot. It walks
 * there on a single SafeFooting path built at start, then makes one throw attempt. lastThrow
 * persists across runs and gates later scans by the configured cooldown. Each run ends after one
 * throw attempt or any failure.
 */
package com.zenrovel.merc.goal;

import com.zenrovel.SZConfig;
import com.zenrovel.merc.CounterSappers;
import com.zenrovel.merc.Mercenary;
import com.zenrovel.merc.SafeFooting;

import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * Counter-play against sappers: the mercenary walks to a stand-off spot chosen
 * by {@link CounterSappers} and throws at a sapper from there, with a cooldown
 * between throws.
 */
public class CounterSapperGoal extends Goal {
    private final Mercenary merc;
    @Nullable private Mob target;
    @Nullable private BlockPos spot;
    /**
     * now - lastThrow cannot overflow from this value, yet it is always far above any cooldown, so
     * the first scan is never blocked.
     */
    private long lastThrow = Long.MIN_VALUE / 4; // never thrown — cooldown-safe start
    private int look, walk;
    private boolean done;

    public static final int LOOK_EVERY = 10, RETRY = 40;

    public CounterSapperGoal(Mercenary m) { merc = m; m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK)); }

    private boolean foeClose() {
        LivingEntity t = merc.m_5448_();
        // Sappers are left out here, so a sapper standing nearby never blocks its own counter.
        return t != null && t.m_6084_() && merc.m_20280_(t) <= 36 && !CounterSappers.target(t);
    }

    @Override public boolean m_8036_() {
        if (++look < LOOK_EVERY) return false; look = 0;
        if (!(merc.m_9236_() instanceof ServerLevel level)) return false;
        if (!CounterSappers.may(level, merc) || foeClose()) return false;
        long now = level.m_46467_();
        // back off after a throw; a timestamp ahead of the clock doesn't block
        if (now - lastThrow < SZConfig.mercsSapperCounterTicks() && now >= lastThrow) return false;
        BlockPos base = merc.base();
        List<Mob> targets = CounterSappers.targets(level, merc, base);
        for (Mob t : targets) {
            BlockPos s = CounterSappers.spot(level, merc, base, t);
            // The check is by identity against the NOWHERE sentinel; the first sapper with a spot
            // wins.
            if (s != CounterSappers.NOWHERE) { target = t; spot = s; return true; }
        }
        // sappers exist but no spot reaches them: wait longer before the next scan
        if (!targets.isEmpty()) look = -30;
        return false;
    }

    @Override public boolean m_8045_() {
        return !done && target != null && CounterSappers.target(target) && walk <= 100
                && !foeClose() && merc.m_9236_() instanceof ServerLevel level && CounterSappers.may(level, merc);
    }

    @Override public boolean m_183429_() { return true; }

    @Override public void m_8056_() {
        walk = 0; done = false;
        // The path is built once, with no repathing. A missing or unsafe path sets done, and a
        // null spot makes the tick throw from where the mercenary stands.
        if (spot != null) {
            Path p = SafeFooting.walk(merc, merc.base(), Vec3.m_82539_(spot));
            if (p != null && SafeFooting.safe(p)) merc.m_21573_().m_26536_(p, 0.9);
            else done = true;
        } else merc.m_21573_().m_26573_();
    }

    @Override public void m_8041_() { merc.m_21573_().m_26573_(); target = null; spot = null; }

    @Override public void m_8037_() {
        Mob t = target;
        if (done || t == null || !(merc.m_9236_() instanceof ServerLevel level)) { done = true; return; }
        merc.m_21563_().m_24960_(t, 30, 30);
        walk++;
        // Arrival means no spot, m_26571_ holding, or being within 0.8 blocks of the spot's
        // center. After 100 ticks the mercenary throws from wherever it is.
        boolean there = spot == null || merc.m_21573_().m_26571_()
                || merc.m_20182_().m_82557_(Vec3.m_82539_(spot)) <= 0.8 * 0.8;
        if (!there && walk <= 100) return; // still walking
        merc.m_21573_().m_26573_();
        long now = level.m_46467_();
        // a failed throw arms a short retry instead of the full cooldown
        if (CounterSappers.ours(level, merc.base(), merc.m_20183_())
                && CounterSappers.throwAt(level, merc, t)) lastThrow = now;
        else lastThrow = now - Math.max(0, SZConfig.mercsSapperCounterTicks() - RETRY);
        done = true;
    }
}
