/*
 * A Captain zombie that is fighting can mark a nearby Medic mercenary who has healed in the last
 * HEALED ticks. CaptainOrders then sends the squad after her and plays a gesture. The start check
 * is throttled twice: nextLook allows one full check every LOOK ticks, and nextMark blocks new
 * marks for EVERY ticks after one is made. The Medic found there is handed to the start method in
 * the healer field. The goal never continues, so each activation makes exactly one mark.
 */
package com.zenrovel.merc.goal;

import com.zenrovel.ai.ZombieMind;
import com.zenrovel.merc.MercKind;
import com.zenrovel.merc.MercRaids;
import com.zenrovel.merc.Mercenary;
import com.zenrovel.warrior.Berserk;
import com.zenrovel.warrior.CaptainOrders;
import com.zenrovel.warrior.CaptainRage;
import com.zenrovel.warrior.WarriorKind;

import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Lets a fighting Captain mark a nearby Medic mercenary who healed recently,
 * sending his squad after her. Runs once per activation and then waits
 * {@link #EVERY} ticks before marking again.
 */
public class MarkHealerGoal extends Goal {

    public static final int LOOK = 20;
    /** How recently, in ticks, the Medic must have healed. */
    public static final int HEALED = 100;
    /** Ticks between marks. */
    public static final int EVERY = 400;
    public static final double NEAR = 16.0;

    public static int marked;

    /**
     * A very negative starting time, so the first check is never blocked by nextMark.
     */
    private static final long LONG_AGO = -(1L << 61);

    private final PathfinderMob mob;
    private final ZombieMind mind;
    private long nextMark = LONG_AGO;
    private long nextLook;
    @Nullable private Mercenary healer;

    public MarkHealerGoal(PathfinderMob mob, ZombieMind mind) {
        this.mob = mob;
        this.mind = mind;
        // No flags, so the goal runs alongside movement and look goals.
        m_7021_(EnumSet.noneOf(Goal.Flag.class));
    }

    @Override
    public boolean m_8036_() {
        if (Mercenary.loaded(mob.m_9236_()) <= 0) return false;
        if (!(mob.m_9236_() instanceof ServerLevel level)) return false;
        long now = level.m_46467_();
        if (now < nextLook || now < nextMark) return false;
        // nextLook is set before the raid, kind, rage and scatter checks, so a rejected check
        // still waits LOOK ticks.
        nextLook = now + LOOK;

        if (!MercRaids.on()) return false;
        if (WarriorKind.of(mob) != WarriorKind.CAPTAIN) return false;
        if (Berserk.is(mob)) return false;
        if (CaptainRage.is(mob)) return false;
        // Captains that are scattering from something until scatterUntil do not mark.
        if (mind.scatterFrom != null && now < mind.scatterUntil) return false;

        LivingEntity foe = mob.m_5448_();
        if (foe == null || !foe.m_6084_()) return false;

        healer = healer(now);
        return healer != null;
    }

    @Override
    public boolean m_8045_() {
        return false; // instantaneous
    }

    @Override
    public void m_8056_() {
        // The cached Medic is taken and cleared so no stale reference outlives this activation.
        Mercenary medic = healer;
        healer = null;
        if (medic == null || !(mob.m_9236_() instanceof ServerLevel level)) return;
        long now = level.m_46467_();
        // This blocks the next mark for 400 ticks, enforced by the nextMark test in the start
        // check.
        nextMark = now + EVERY;
        marked++;
        var troops = CaptainOrders.squad(mob);
        List<Mob> herd = CaptainOrders.mark(level, mob, medic, troops, now);
        CaptainOrders.gesture(level, mob, medic.m_20182_(), herd);
    }

    /** The nearest living Medic within range who healed recently and isn't leaving. */
    @Nullable
    private Mercenary healer(long now) {
        Mercenary best = null;
        double bestSq = Double.MAX_VALUE;
        var medics = mob.m_9236_().m_6443_(Mercenary.class,
                mob.m_20191_().m_82400_(NEAR),
                v -> v.m_6084_() && v.kind() == MercKind.MEDIC && !v.leaving()
                        && now - v.healedAt <= HEALED);

        for (var medic : medics) {
            double distSq = mob.m_20280_(medic);
            // The query area is a box, so this check trims it to a sphere. A Medic at offset (12,
            // 0, 12) is inside the box but about 16.97 blocks away, and is rejected.
            if (distSq <= NEAR * NEAR && distSq < bestSq) { bestSq = distSq; best = medic; }
        }
        return best;
    }
}
