/*
 * Keeps a captain mob standing on the captain spot of its nest's HQ room, facing a point five
 * blocks toward the table, and every so often turning to point at the map spot. m_8036_ resolves
 * the room through the mob's home link and the nest manager, then caches three positions: the
 * spot, the look-ahead point and the map point. m_8037_ reads these caches every tick, and m_8041_
 * clears the spot, so m_8045_ fails until m_8036_ fills it again. Two counters drive the idle
 * loop: nextPoint counts down while the mob looks ahead, and pointing counts down while it faces
 * the map.
 */
package com.zenrovel.nest.ai;

import com.zenrovel.ai.ZombieMind;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.build.kits.ExtraKit;
import com.zenrovel.nest.hq.Hq;
import com.zenrovel.nest.secret.Extra;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * The nest captain stands at his spot in the HQ room, looking down the table,
 * and every so often points at the map. Runs only while his home link is in the
 * HQ phase, he has no target and is not riding anything.
 */
public class CaptainHqGoal extends Goal {

    /**
     * Bounds in ticks for the wait between pointing bouts. The wait is POINT_MIN plus a random
     * offset bounded by POINT_MAX - POINT_MIN + 1, which is 101.
     */
    public static final int POINT_MIN = 100;
    public static final int POINT_MAX = 200;
    /**
     * Length of one pointing bout. The arm swings when the countdown reaches 20, which is halfway
     * through.
     */
    public static final int POINT_TICKS = 40;

    private static final double SPEED = 0.9;
    /**
     * Horizontal tolerance in blocks around the spot. m_8037_ compares it squared, as 0.25.
     */
    private static final double AT_SPOT = 0.5;

    private final PathfinderMob mob;
    private final ZombieMind mind;
    private final Trek walk;
    private @Nullable BlockPos spot;
    private @Nullable Vec3 ahead;
    private @Nullable Vec3 map;
    private int nextPoint;
    private int pointing;

    public CaptainHqGoal(PathfinderMob mob, ZombieMind mind) {
        this.mob = mob;
        this.mind = mind;
        this.walk = new Trek(mob).repathEvery(20);
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    private @Nullable Extra room() {
        NestLink h = mind.home;
        // No room is returned if the home link is missing, the phase is not HQ, the hq flag is
        // off, m_5448_ is non-null or m_20159_ is true. m_8045_ repeats these same checks without
        // the room lookup.
        if (h == null || h.phase != NestLink.Phase.HQ || !h.hq || mob.m_5448_() != null || mob.m_20159_()) {
            return null;
        }
        // The nest lookup needs a ServerLevel, so on any other level the goal never starts.
        if (!(mob.m_9236_() instanceof ServerLevel level)) return null;
        Nest n = NestManager.byId(level, h.nestId);
        return n != null ? Hq.room(n) : null;
    }

    @Override
    public boolean m_8036_() {
        // The room lookup runs only one tick in ten, staggered by m_19879_. For example, tick
        // count 37 and value 3 give 40 % 10 = 0, which is a check tick.
        if (((mob.f_19797_ + mob.m_19879_()) % 10) != 0) return false;
        Extra e = room();
        if (e == null) return false;
        spot = e.spot(ExtraKit.SPOT_CAPTAIN);
        // The look-ahead point is five blocks from the spot in the Hq.tableward direction, one
        // block up, centred on its block. It is null when the room has no captain spot.
        ahead = spot != null
                ? Vec3.m_82512_(spot.m_5484_(Hq.tableward(e), 5).m_7494_()) : null;
        // The map point is centred on its block and raised by 0.5.
        map = Vec3.m_82512_(e.spot(ExtraKit.SPOT_MAP)).m_82520_(0.0, 0.5, 0.0);
        // m_8037_ still returns early on every tick where ahead or map is null.
        return spot != null;
    }

    @Override
    public boolean m_8045_() {
        NestLink h = mind.home;
        return spot != null && h != null && h.phase == NestLink.Phase.HQ && h.hq
                && mob.m_5448_() == null && !mob.m_20159_();
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8056_() {
        walk.reset();
        walk.to(spot);
        pointing = 0;
        nextPoint = POINT_MIN + mob.m_217043_().m_188503_(POINT_MAX - POINT_MIN + 1);
    }

    @Override
    public void m_8037_() {
        if (spot == null || ahead == null || map == null) return;

        // The position is measured against the spot's bottom centre. For example, being 0.4 off on
        // x and 0.3 off on z gives 0.16 + 0.09 = 0.25, which is not over 0.25, so the mob counts
        // as on the mark.
        Vec3 at = Vec3.m_82539_(spot);
        double dx = mob.m_20185_() - at.f_82479_;
        double dz = mob.m_20189_() - at.f_82481_;
        if (dx * dx + dz * dz > AT_SPOT * AT_SPOT || Math.abs(mob.m_20186_() - at.f_82480_) >= 1.5) {
            // Off the mark: walk back to it.
            walk.tick(SPEED, AT_SPOT);
            return;
        }

        // Once on the mark, navigation is stopped so the mob holds the spot while it looks around.
        mob.m_21573_().m_26573_();

        if (pointing > 0) {
            // Pointing at the map: keep looking at it, swing the arm halfway through.
            pointing--;
            mob.m_21563_().m_24950_(map.f_82479_, map.f_82480_, map.f_82481_, 30.0f, 30.0f);
            // The swing fires once, on the twentieth tick of the bout, when the decremented
            // countdown equals 20.
            if (pointing == 20) mob.m_6674_(InteractionHand.MAIN_HAND);
            return;
        }

        mob.m_21563_().m_24950_(ahead.f_82479_, ahead.f_82480_, ahead.f_82481_, 30.0f, 30.0f);
        mob.m_5618_(mob.m_6080_());

        // The wait only counts down while the mob is on the mark and not pointing, so time spent
        // walking back does not count toward the next point.
        if (--nextPoint <= 0) {
            nextPoint = POINT_MIN + mob.m_217043_().m_188503_(POINT_MAX - POINT_MIN + 1);
            pointing = POINT_TICKS;
        }
    }

    @Override
    public void m_8041_() {
        walk.reset();
        mob.m_21573_().m_26573_();
        // Clearing the spot makes m_8045_ false and forces m_8036_ to resolve the room again
        // before the goal can run.
        spot = null;
    }
}
