package com.zenrovel.nest.ai;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.MarauderZombie;
import com.zenrovel.entity.SpecialZombie;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.NestThieves;
import com.zenrovel.nest.Treasury;
import com.zenrovel.nest.build.Anchors;
import com.zenrovel.nest.build.NestLayout;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Carries a thief's loot home: to a free trophy frame for the carried block when there is one,
 * else to a chest, whose lid is held open for a moment while the load is stashed, else to the
 * delivery spot.
 *
 * While no player is near, the load can be handed over without walking
 * ([NestThieves#deliverOutOfSight]).
 */
public class DeliverLootGoal extends Goal {

    /**
     * Ticks between start checks, and between rechecks of the home nest while running.
     */
    private static final int CHECK = 40;
    /** How often a carrier is checked for an out-of-sight delivery. */
    private static final int SIGHT = 20;
    /**
     * Ticks the chest lid stays open before the load is handed over and the lid shuts.
     */
    private static final int LID_TICKS = 10;
    /**
     * Ticks to wait before trying again after a handover fails or the mob wedges.
     */
    private static final int RETRY = 1200;
    /**
     * Within this many blocks of the outer gate (horizontally), the mob counts as at the gate and
     * heads for its goal.
     */
    private static final double AT_GATE = 3.0;
    private static final double REACH = 2.5;

    private final PathfinderMob mob;
    private final Trek trek;
    private int nestId;
    private long nextCheck;
    private long recheck;
    private long retryAt;
    /**
     * Ticks the lid has been open, or -1 while no lid is held open; any value of 0 or more keeps
     * the goal running.
     */
    private int lid = -1;
    @Nullable private BlockPos chest;
    /** A trophy frame when this load has one, else null and the goal is a chest. */
    @Nullable private Anchors.TrophySlot slot;

    public DeliverLootGoal(PathfinderMob mob) {
        this.mob = mob;
        this.trek = new Trek(mob);
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override public boolean m_8036_() {
        if (!(mob.m_9236_() instanceof ServerLevel) || mob.m_20159_()) return false;
        long now = mob.m_9236_().m_46467_();
        // Both gates are needed: nextCheck spaces out the search, and retryAt holds the goal back
        // after a failure.
        if (now < nextCheck || now < retryAt) return false;
        nextCheck = now + CHECK;
        Nest nest = NestThieves.homeFor(mob);
        if (nest == null) return false;
        nestId = nest.id;
        return true;
    }

    /** Once started it does not quit when the carried item runs out mid-lid: the lid has to close
        and the thief has to leave, or it stands at the table looking at nothing. */
    @Override public boolean m_8045_() {
        // An open lid keeps the goal running even after the loot is gone, so the lid always gets
        // closed.
        if (lid >= 0) return true;
        if (!(mob.m_9236_() instanceof ServerLevel) || !(mob instanceof SpecialZombie t) || !t.carriesLoot()) return false;
        long now = mob.m_9236_().m_46467_();
        if (now < retryAt) return false;
        if (mob.m_20159_()) return false;
        // Stop once its home is no longer the nest it set out for.
        if (now >= recheck) {
            recheck = now + CHECK;
            Nest nest = NestThieves.homeFor(mob);
            if (nest == null || nest.id != nestId) return false;
        }
        return true;
    }

    @Override public boolean m_183429_() { return true; }

    @Override public void m_8056_() {
        lid = -1;
        chest = null;
        slot = null;
        // So m_8045_ does not recheck the home nest straight away.
        this.recheck = mob.m_9236_().m_46467_() + CHECK;
        trek.reset();
        // Cleared again in m_8041_, so the flag only holds while this goal runs.
        if (mob instanceof MarauderZombie m) m.delivering = true;
        task(ZombieMind.Activity.DELIVER);
    }

    @Override public void m_8041_() {
        // Stopped mid-lid: close it here, or the chest would stay open.
        if (lid >= 0 && chest != null && mob.m_9236_() instanceof ServerLevel sl) Treasury.lid(sl, chest, false, mob);
        lid = -1;
        chest = null;
        slot = null;
        trek.reset();
        mob.m_21573_().m_26573_();
        if (mob instanceof MarauderZombie m) m.delivering = false;
        ZombieMind mind = ZombieMind.get(mob);
        // Clears only the tasks this goal set, so a task set since by something else is left
        // alone.
        if (mind != null && (mind.task == ZombieMind.Activity.DELIVER || mind.task == ZombieMind.Activity.STASH)) mind.task = null;
    }

    @Override public void m_8037_() {
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return;
        Nest nest = NestManager.byId(sl, nestId);
        // No layout yet means there is nowhere to walk, so the tick does nothing until one exists.
        NestLayout L = nest != null ? NestManager.layoutIfReady(nest) : null;
        if (L == null) return;
        long now = sl.m_46467_();
        if (lid >= 0) {
            // Stand still facing the lid while it is held open.
            if (chest != null) mob.m_21563_().m_24946_(chest.m_123341_() + 0.5, chest.m_123342_() + 0.5, chest.m_123343_() + 0.5);
            // With LID_TICKS 10, the handover comes on the tenth tick after the lid opens. The lid
            // closes whether or not the handover worked.
            if (++lid >= LID_TICKS) {
                if (!NestThieves.arrive(sl, nest, mob, null)) retryAt = now + RETRY;
                if (chest != null) Treasury.lid(sl, chest, false, mob);
                lid = -1;
            }
            return;
        }

        // With no player near, hand the load over without walking. Checked on an offset tick
        // rather than every tick.
        if ((now + mob.m_19879_()) % SIGHT == 0
                && !NestManager.playerWithin(sl, mob.m_20182_(), SZConfig.nestOutOfSight(), true)
                && NestThieves.deliverOutOfSight(sl, nest, mob)) return;

        // The target is picked again on the same offset tick, so a frame that frees up or fills is
        // noticed within SIGHT ticks.
        if ((chest == null && slot == null) || (now + mob.m_19879_()) % SIGHT == 0) pick(sl, nest, L);
        Anchors A = L.anchors();
        BlockPos where = slot != null ? slot.pos() : chest;
        BlockPos front = slot != null ? slot.pos().m_121945_(slot.facing())
                : chest != null ? Treasury.front(sl, chest) : (A.delivery != null ? A.delivery : A.gateInside);
        boolean inside = NestPopulation.inside(nest, L, mob.m_20183_());
        double gx = mob.m_20185_() - (A.gateOutside.m_123341_() + 0.5), gz = mob.m_20189_() - (A.gateOutside.m_123343_() + 0.5);
        // Outside the yard and away from the gate it walks to the gate first; once inside it goes
        // straight for its goal.
        boolean outside = !inside && gx * gx + gz * gz > AT_GATE * AT_GATE;
        BlockPos goal = outside ? A.gateOutside : front;
        trek.to(goal);
        trek.tick(1.0, 1.0);
        // Reaching a frame or chest uses the tighter reaches test, while a bare spot only needs
        // trek to arrive within 1.5.
        if (goal != front || !(where != null ? reaches(where) : trek.arrived(1.5))) {
            // Back off for a while if it has wedged.
            if (trek.stuck()) retryAt = now + RETRY;
            return;
        }
        mob.m_21573_().m_26573_();
        if (slot != null) {
            // Trophy loads go to the frame, if it is still free.
            task(ZombieMind.Activity.STASH);
            BlockState held = block();
            // The frame is checked again on arrival. If it has been taken, null is passed and the
            // load is handed over without a frame.
            if (!NestThieves.arrive(sl, nest, mob, held == null || Treasury.freeSlot(sl, nest, L, held) == null ? null : slot)) {
                retryAt = now + RETRY;
            }
        } else if (chest != null) {
            Treasury.lid(sl, chest, true, mob);
            lid = 0;
            task(ZombieMind.Activity.STASH);
        } else if (!NestThieves.arrive(sl, nest, mob, null)) {
            retryAt = now + RETRY; // no frame or chest to use
        }
    }

    /** A free trophy frame for the carried block first, else the first chest. */
    private void pick(ServerLevel sl, Nest nest, NestLayout L) {
        BlockState held = block();
        slot = held != null ? Treasury.freeSlot(sl, nest, L, held) : null;
        chest = slot != null ? null : Treasury.firstChest(sl, nest, L);
    }

    /** The block the mob carries, if any. */
    @Nullable private BlockState block() {
        return NestThieves.carriedBlock(mob);
    }

    private boolean reaches(BlockPos pos) {
        Vec3 c = Vec3.m_82512_(pos);
        double dx = mob.m_20185_() - c.f_82479_, dz = mob.m_20189_() - c.f_82481_;
        // The second test limits the eye-to-centre distance to 3 blocks, so a target far above or
        // below does not count.
        return dx * dx + dz * dz <= REACH * REACH && mob.m_146892_().m_82557_(c) <= 3.0 * 3.0;
    }

    private void task(ZombieMind.Activity a) {
        ZombieMind mind = ZombieMind.get(mob);
        if (mind != null) mind.task = a;
    }
}
