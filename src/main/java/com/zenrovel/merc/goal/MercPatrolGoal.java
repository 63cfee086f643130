package com.zenrovel.merc.goal;

import com.zenrovel.merc.BaseInside;
import com.zenrovel.merc.Mercenary;
import com.zenrovel.nest.NestAccess;

import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/** Patrol posture. A call to a spot comes first: the merc walks there. Otherwise a merc with a bed
 *  walks a random leg every few seconds. Inside a known base it picks a random interior cell (near the
 *  bed by day, anywhere at night); without one it circles the bed by day, or the base farther out at
 *  night. Legs into unloaded terrain are skipped. */
public class MercPatrolGoal extends Goal {

    public static final int    DAY_RANGE  = 16;      // max daytime distance from the bed
    public static final int    NIGHT_MIN = 24;       // night legs keep at least this far out
    public static final int    NIGHT_MAX = 32;       // and at most this far
    public static final int    WALK_TICKS = 300;     // give up a leg after 15s
    public static final int    TRIES = 24;           // interior cells tried per leg
    public static final double CALL_CLOSE = 2.0;     // a call counts as reached this close

    private static final double STEP       = 0.6;     // patrol speed

    private final Mercenary merc;
    private int cooldown, ticks;

    public MercPatrolGoal(Mercenary merc) {
        this.merc = merc;
        m_7021_(EnumSet.of(Flag.MOVE));
    }

    /** TEST SEAM: patrol targets are recorded here when non-null. */
    @Nullable
    public static List<BlockPos> testPoints;
    /** TEST SEAM: shorter cooldowns and legs. */
    public static boolean testQuick;

    @Override
    public boolean m_8036_() {
        // A call is read before the cooldown, so it is acted on at every check.
        BlockPos call = merc.calledTo();
        if (call != null && merc.canAct() && !merc.m_5803_()) {
            Vec3 c = Vec3.m_82539_(call);
            // Arriving does not clear the call, so the goal simply stops starting.
            if (merc.m_20238_(c) <= CALL_CLOSE * CALL_CLOSE) return false;          // arrived
            // A call overrides patrolling: walk to the called spot.
            return merc.m_21573_().m_26519_(c.f_82479_, c.f_82480_, c.f_82481_, 1.0);
        }
        if (--cooldown > 0) return false;
        if (!merc.patrolsNow() || !merc.canAct() || merc.m_5803_()) return false;
        if (merc.bed() == null || !(merc.m_9236_() instanceof ServerLevel level)) return false;
        // The cooldown is set only once the patrol checks pass: 100 to 199 ticks between legs, or
        // 5 in tests.
        cooldown = testQuick ? 5 : 100 + merc.m_217043_().m_188503_(100);
        long tod = merc.timeOfDay();
        // Night is the half-open window from NIGHT up to but not including MORNING.
        boolean night = tod >= Mercenary.NIGHT && tod < Mercenary.MORNING;
        BlockPos bed = merc.bed();
        if (BaseInside.known(level, merc.base())) {
            double maxDistSq = DAY_RANGE * DAY_RANGE;
            boolean anywhere = night;      // at night any interior cell will do
            // By day a cell must be 2 to 16 blocks from the bed (4 and 256 squared). At night any
            // cell passes.
            BlockPos in = BaseInside.randomCell(level, merc.base(), merc.m_217043_(), TRIES,
                    c -> anywhere || c.m_123331_(bed) <= maxDistSq && c.m_123331_(bed) >= 4.0);
            if (in != null) {
                note(in);
                return merc.m_21573_().m_26519_(in.m_123341_() + 0.5, in.m_123342_(), in.m_123343_() + 0.5, 0.6);
            }
            // Clearing night makes the fallback a daytime circle around the bed, not a wide one
            // around the base.
            night = false;         // no cell found: fall back to circling the bed
        }
        // A night leg circles the base if there is one, else the bed.
        BlockPos from = night && merc.base() != null ? merc.base() : bed;
        double angle = merc.m_217043_().m_188500_() * Math.PI * 2;
        // A night radius falls in 24..32 blocks and a day radius in 2..16.
        double r = night
                ? NIGHT_MIN + merc.m_217043_().m_188500_() * (NIGHT_MAX - NIGHT_MIN)
                : 2.0 + merc.m_217043_().m_188500_() * (DAY_RANGE - 2);
        // Height always comes from the bed, even when circling the base.
        BlockPos to = BlockPos.m_274561_(from.m_123341_() + 0.5 + Math.cos(angle) * r,
                bed.m_123342_(), from.m_123343_() + 0.5 + Math.sin(angle) * r);
        // Never walk a leg into unloaded terrain.
        if (!NestAccess.loaded(level, to)) return false;
        note(to);
        return merc.m_21573_().m_26519_(to.m_123341_() + 0.5, to.m_123342_(), to.m_123343_() + 0.5, STEP);
    }

    private static void note(BlockPos at) {
        // At most 256 points are recorded.
        if (testPoints != null && testPoints.size() < 256) testPoints.add(at.m_7949_());
    }

    @Override
    public boolean m_8045_() {
        // At 2 per tick, WALK_TICKS of 300 ends a leg after 150 tick calls, or 20 gives 10 calls
        // in tests.
        return ticks < (testQuick ? 20 : WALK_TICKS) && merc.patrolsNow() && merc.canAct()
                && !merc.m_21573_().m_26571_();
    }

    @Override
    public void m_8056_() { ticks = 0; }

    @Override
    public void m_8037_() { ticks += 2; }                  // accounts for the slow-AI cadence

    @Override
    public void m_8041_() { merc.m_21573_().m_26573_(); }
}
