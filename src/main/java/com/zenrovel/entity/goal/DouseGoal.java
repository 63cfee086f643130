/*
 * Puts out fire on the carrier itself or on a burning ally, using a scan that is throttled and
 * staggered per entity. The start check runs a scan at most every SCAN_EVERY ticks, and only when
 * the cooldown has passed, the carrier can quench, no throw is pending and it is not waiting for a
 * brute. The tick walks toward the ally until it is within THROW and visible, then swings. LANDS
 * ticks later it splashes, spends one water, starts the cooldown and clears the ally, which ends
 * the goal. While the goal runs, the ZombieMind task is set to DOUSE.
 */
package com.zenrovel.entity.goal;

import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.WaterCarrierZombie;
import com.zenrovel.entity.WaterRules;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * The water carrier puts out a burning ally (or itself): it walks into throwing range,
 * swings, and the water lands a few ticks later.
 */
public class DouseGoal extends Goal {
    /**
     * The search box is the carrier's bounding box grown by 8 blocks on each horizontal side and 4
     * vertically.
     */
    private static final double RANGE_XZ = 8.0;
    private static final double RANGE_Y = 4.0;
    /**
     * Checked against squared distance, so the limit is 3.5 * 3.5 = 12.25.
     */
    private static final double THROW = 3.5;     // throwing range
    private static final int LANDS = 8;          // ticks from swing to splash
    private static final int COOLDOWN = 40;      // ticks between douses
    private static final int GIVE_UP = 200;      // ticks before giving up
    private static final int SCAN_EVERY = 20;
    private static final double SPEED = 1.0;

    private final WaterCarrierZombie carrier;
    @Nullable private Mob ally;
    private int timer;
    private int swungAt;
    private long readyAt;
    private long nextScan;

    public DouseGoal(WaterCarrierZombie carrier) {
        this.carrier = carrier;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_6767_() {
        return true;
    }

    @Override
    public boolean m_8036_() {
        long now = carrier.m_9236_().m_46467_();
        // Stagger the first scan per entity so carriers don't all scan on the same tick.
        if (nextScan == 0) nextScan = now + Math.floorMod(carrier.m_19879_() + 10, SCAN_EVERY);
        if (now < nextScan || now < readyAt
                || !carrier.canQuench() || carrier.pendingThrow() != null
                || carrier.waitingForBrute()) return false;
        nextScan = now + SCAN_EVERY;
        ally = burningAlly();
        if (ally != null) carrier.sawWork(null);
        return ally != null;
    }

    /** The carrier itself if it burns, otherwise the nearest burning ally in range. */
    @Nullable
    private Mob burningAlly() {
        // A burning carrier comes first, before any ally.
        if (WaterRules.burningAlly(carrier)) return carrier;
        Mob best = null;
        double bestD = Double.MAX_VALUE;
        for (Mob m : carrier.m_9236_().m_6443_(Mob.class,
                carrier.m_20191_().m_82377_(RANGE_XZ, RANGE_Y, RANGE_XZ),
                m -> m != carrier && ZombieMind.get(m) != null && WaterRules.burningAlly(m))) {
            double d = m.m_20280_(carrier);
            // Squared distances are compared, and the strict less-than keeps the first match on
            // ties.
            if (d < bestD) { bestD = d; best = m; }
        }
        return best;
    }

    @Override
    public void m_8056_() {
        timer = 0;
        swungAt = -1;
        ZombieMind mind = ZombieMind.get(carrier);
        if (mind != null) mind.task = ZombieMind.Activity.DOUSE;
    }

    @Override
    public boolean m_8045_() {
        // After the swing, the goal keeps going even if the fire is already out, so the splash
        // still lands; it ends at GIVE_UP ticks or once the splash clears the ally.
        return ally != null && ally.m_6084_() && (swungAt >= 0 || WaterRules.burningAlly(ally))
                && timer < GIVE_UP
                && carrier.canQuench();
    }

    @Override
    public void m_8037_() {
        if (ally == null || !(carrier.m_9236_() instanceof ServerLevel sl)) return;
        timer++;
        if (ally != carrier) carrier.m_21563_().m_24960_(ally, 30f, 30f);

        if (swungAt < 0) {
            // Dousing itself needs no range or sight check.
            boolean close = ally == carrier
                    || (carrier.m_20280_(ally) <= THROW * THROW && carrier.m_142582_(ally));
            if (close) {
                carrier.m_21573_().m_26573_();
                carrier.m_6674_(InteractionHand.MAIN_HAND);
                swungAt = timer;
            } else if (timer % 10 == 1) {
                carrier.m_21573_().m_5624_(ally, SPEED);
            }
            return;
        }

        // The water lands a few ticks after the swing.
        if (timer - swungAt == LANDS) {
            WaterRules.douseAt(sl, ally.m_20182_());
            carrier.useWater(1);
            readyAt = sl.m_46467_() + COOLDOWN;
            ally = null;
        }
    }

    @Override
    public void m_8041_() {
        ally = null;
        carrier.m_21573_().m_26573_();
        ZombieMind mind = ZombieMind.get(carrier);
        // The task is cleared only if it is still DOUSE, so an activity set by something else is
        // kept.
        if (mind != null && mind.task == ZombieMind.Activity.DOUSE) mind.task = null;
    }
}
