package com.zenrovel.nest.ai;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.build.NestLayout;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.phys.Vec3;

/**
 * Idle wandering for nest members in the roam phase. Inside the nest some stroll around the room
 * and the rest head for the gate; outside they stay within the forage radius of the gate.
 */
public class NestRoamGoal extends Goal {
    /**
     * A pause lasts from 40 to 120 ticks inclusive, hence the +1 on the bound.
     */
    private static final int PAUSE_MIN = 40, PAUSE_MAX = 120; // 2-6s standing around between walks

    private final PathfinderMob mob;
    private final ZombieMind mind;
    private int pause;
    @Nullable private Vec3 dest;

    public NestRoamGoal(PathfinderMob mob, ZombieMind mind) {
        this.mob = mob;
        this.mind = mind;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        NestLink nest = mind.home;
        if (nest == null || nest.phase != NestLink.Phase.ROAM || mob.m_5448_() != null) return false;
        if (mob.m_20159_() || !(mob.m_9236_() instanceof ServerLevel level)) return false;
        // The pause counts down only while canUse is polled; each poll past zero restarts it, even
        // if no spot is found.
        if (--pause > 0) return false;
        pause = PAUSE_MIN + mob.m_217043_().m_188503_(PAUSE_MAX - PAUSE_MIN + 1);
        dest = pick(level, nest);
        return dest != null;
    }

    @Override
    public boolean m_8045_() {
        NestLink nest = mind.home;
        return nest != null && nest.phase == NestLink.Phase.ROAM && mob.m_5448_() == null
                && !mob.m_21573_().m_26571_();
    }

    @Override
    public void m_8056_() {
        if (dest != null) mob.m_21573_().m_26519_(dest.f_82479_, dest.f_82480_, dest.f_82481_, 0.9);
    }

    @Override
    public void m_8041_() {
        dest = null;
    }

    /** Inside: a spot in the room for some, the gate for the rest. Outside: a spot near the gate. */
    @Nullable
    private Vec3 pick(ServerLevel level, NestLink nest) {
        Vec3 gate = Vec3.m_82539_(nest.gateOutside);
        int yard = SZConfig.NEST_FORAGE_RADIUS.get();
        if (nest.inside) {
            // About a third of the members, picked by UUID, stroll around the room; a spot outside
            // the room is not taken.
            if (Math.floorMod(mob.m_20148_().getLeastSignificantBits(), 3) == 0) {
                Nest host = NestManager.byId(level, nest.nestId);
                NestLayout plan = host != null ? NestManager.layoutIfReady(host) : null;
                Vec3 aim = LandRandomPos.m_148488_(mob, 6, 2);
                // If the layout is not ready yet, no spot is accepted and the mob just waits out
                // another pause.
                return aim != null && plan != null && plan.anchors().inRoom(BlockPos.m_274446_(aim))
                        ? aim : null;
            }
            return gate; // otherwise head for the gate
        } else {
            // Outside: head back toward the gate when too far away, else wander near it.
            if (mob.m_20182_().m_82557_(gate) > (double) yard * yard)
                return DefaultRandomPos.m_148412_(mob, 16, 7, gate, Math.PI / 2);
            Vec3 spot = LandRandomPos.m_148488_(mob, 12, 7);
            return (spot != null && spot.m_82557_(gate) <= (double) yard * yard) ? spot : null;
        }
    }
}
