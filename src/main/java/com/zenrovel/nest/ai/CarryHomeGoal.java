/*
 * Moves a mob's carried loot into its home nest's treasury. m_8036_ checks at most once every 40
 * game ticks and starts only if home() accepts the mob and free() holds. home() requires loot
 * carrying to be enabled, DeathPile to report a load, the mob not to be a raider, and the nest to
 * be ACTIVE and not dissolved. m_8037_ either banks the load at once when no player is within the
 * out-of-sight range, or walks to the outer gate and then to the first treasury chest. It opens
 * the lid for LID_TICKS, then hands the load over. Leftover loot or a stuck walk sets retryAt,
 * which blocks both m_8036_ and m_8045_ for RETRY ticks.
 */
package com.zenrovel.nest.ai;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.DeathPile;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.NestState;
import com.zenrovel.nest.NestThieves;
import com.zenrovel.nest.Treasury;
import com.zenrovel.nest.build.Anchors;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.raid.RaidRules;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * A zombie carrying loot walks it home to its active nest, through the gate, and
 * stashes it in the treasury chest. When no player is near enough to see, the
 * load is banked directly instead of walked.
 */
public class CarryHomeGoal extends Goal {

    private static final int CHECK = 40;
    private static final int SIGHT = 20;
    private static final int LID_TICKS = 10;
    /**
     * Back-off in ticks, applied after a hand-over that leaves loot behind or a walk that gets
     * stuck.
     */
    private static final int RETRY = 1200;
    private static final double AT_GATE = 3.0;
    private static final double REACH = 2.5;
    /**
     * A live target within 8 blocks stops carrying. The distance is compared squared, as 64.
     */
    private static final double FIGHT = 8.0;

    private final PathfinderMob mob;
    private final ZombieMind mind;
    private final Trek trek;

    /**
     * The nest chosen at start. m_8045_ stops the goal if home() later resolves a different nest.
     */
    private int nestId;
    private long nextCheck;
    private long retryAt;
    private int lid = -1; //ticks spent at the open chest; -1 while walking
    private @Nullable BlockPos chest;

    public CarryHomeGoal(PathfinderMob mob, ZombieMind mind) {
        this.mob = mob;
        this.mind = mind;
        this.trek = Trek.noLoad(mob);
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (!(mob.m_9236_() instanceof ServerLevel level) || mind.home == null) return false;
        long now = level.m_46467_();
        // nextCheck only advances once both time gates have passed, so a blocked call does not
        // push the next check back.
        if (now < nextCheck || now < retryAt) return false;
        nextCheck = now + CHECK;

        Nest nest = home(level);
        if (nest == null || !free()) return false;
        nestId = nest.id;
        return true;
    }

    private @Nullable Nest home(ServerLevel level) {
        if (!SZConfig.lootCarryHome()) return null;
        // Raiders and mobs with nothing to carry never deliver.
        if (mind.home == null || !DeathPile.carries(mob) || RaidRules.raider(mob)) return null;
        Nest nest = NestManager.byId(level, mind.home.nestId);
        return nest != null && nest.state == NestState.ACTIVE && !nest.dissolved ? nest : null;
    }

    private boolean free() {
        LivingEntity target = mob.m_5448_();
        // Free means m_20159_ is false, the task is not PATIENT, and there is either no target, a
        // target whose m_6084_ is false, or a target farther than FIGHT.
        return !mob.m_20159_()
                && mind.task != ZombieMind.Activity.PATIENT
                && (target == null || !target.m_6084_() || mob.m_20280_(target) > FIGHT * FIGHT);
    }

    @Override
    public boolean m_8045_() {
        if (lid >= 0) return true; //chest already open: finish the stash
        if (!(mob.m_9236_() instanceof ServerLevel level)) return false;
        if (level.m_46467_() < retryAt || !free()) return false;
        Nest nest = home(level);
        return nest != null && nest.id == nestId;
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8056_() {
        lid = -1;
        chest = null;
        trek.reset();
        // Marks the mob as delivering. m_8041_ only clears DELIVER or STASH, so a task set by
        // something else in the meantime is left alone.
        mind.task = ZombieMind.Activity.DELIVER;
    }

    @Override
    public void m_8041_() {
        // If stopped mid-stash, close the lid this goal opened.
        if (lid >= 0 && chest != null && mob.m_9236_() instanceof ServerLevel level) {
            Treasury.lid(level, chest, false, mob);
        }
        lid = -1;
        chest = null;
        trek.reset();
        mob.m_21573_().m_26573_();
        if (mind.task == ZombieMind.Activity.DELIVER || mind.task == ZombieMind.Activity.STASH) {
            mind.task = null;
        }
    }

    @Override
    public void m_8037_() {
        if (!(mob.m_9236_() instanceof ServerLevel level)) return;
        Nest nest = NestManager.byId(level, nestId);
        // If the nest is gone, idle this tick. m_8045_ ends the goal through home().
        if (nest == null) return;
        long now = level.m_46467_();

        if (lid >= 0) {
            //Mid-stash: look at the open chest, then hand the load over and close it.
            if (chest != null) mob.m_21563_().m_24946_(
                    chest.m_123341_() + 0.5, chest.m_123342_() + 0.5, chest.m_123343_() + 0.5);
            // lid goes from 0 at the chest up to LID_TICKS, so the hand-over runs ten ticks after
            // opening.
            lid++;
            if (lid >= LID_TICKS) {
                DeathPile.handOver(mob, stack -> Treasury.deposit(level, nest, stack, level.m_46467_()));
                if (chest != null) Treasury.lid(level, chest, false, mob);
                lid = -1;
                // If DeathPile still reports a load, part of it was not taken, so back off instead
                // of retrying on the next tick.
                if (DeathPile.carries(mob)) retryAt = now + RETRY;
            }
            return;
        }

        //No player close enough to watch: bank the load without walking it.
        if ((now + mob.m_19879_()) % SIGHT == 0
                && !NestManager.playerWithin(level, mob.m_20182_(), SZConfig.nestOutOfSight(), true)) {
            // This check runs one tick in SIGHT, staggered by m_19879_. For example, time 1000 and
            // value 20 give 1020 % 20 = 0.
            paper(level, nest);
            return;
        }

        //No layout yet: wait.
        NestLayout layout = NestManager.layoutIfReady(nest);
        if (layout == null) return;

        // The cached chest is refreshed once per SIGHT ticks, or at once whenever none is cached.
        if (chest == null || (now + mob.m_19879_()) % SIGHT == 0) {
            chest = Treasury.firstChest(level, nest, layout);
        }

        Anchors anchors = layout.anchors();
        // Fallback order for the destination: the spot in front of the chest, then the delivery
        // anchor, then the inner gate.
        BlockPos spot = chest != null ? Treasury.front(level, chest)
                : anchors.delivery != null ? anchors.delivery : anchors.gateInside;

        //Outside the nest and away from the gate: walk to the outer gate first, then on to the chest.
        boolean inside = NestPopulation.inside(nest, layout, mob.m_20183_());
        double hx = anchors.gateOutside.m_123341_() + 0.5 - mob.m_20185_();
        double hz = anchors.gateOutside.m_123343_() + 0.5 - mob.m_20189_();
        // A mob outside the nest that is more than 3 blocks horizontally from the outer gate's
        // centre heads for the gate first. For example, 2 blocks off on each axis gives 8, which
        // is not over 9, so it goes straight to the spot.
        BlockPos target = (!inside && hx * hx + hz * hz > AT_GATE * AT_GATE) ? anchors.gateOutside : spot;
        trek.to(target);
        trek.tick(1.0, 1.0);

        // Reaching only counts on the final leg. Without a chest, arriving within 1.5 blocks is
        // enough; with a chest, reaches() must hold.
        boolean inReach = target == spot
                && (chest == null ? trek.arrived(1.5) : reaches(chest));
        if (inReach) {
            mob.m_21573_().m_26573_();
            mind.task = ZombieMind.Activity.STASH;
            if (chest != null) {
                Treasury.lid(level, chest, true, mob);
                // The hand-over happens in the lid branch on later ticks, not here.
                lid = 0;
            } else {
                //No chest: deposit straight into the treasury.
                DeathPile.handOver(mob, stack -> Treasury.deposit(level, nest, stack, level.m_46467_()));
                if (DeathPile.carries(mob)) retryAt = now + RETRY;
            }
            return;
        }

        // After a stuck walk, retryAt makes m_8045_ return false on its next call, which ends the
        // goal.
        if (trek.stuck()) retryAt = now + RETRY;
    }

    //Banks the load without walking; falls back to depositing it into the treasury.
    private void paper(ServerLevel level, Nest nest) {
        // The time returned by NestThieves.eta stamps both the bank call and the deposits, while
        // retryAt still uses the real game time.
        long now = NestThieves.eta(level, nest, mob);
        // If bank returns true, it has taken the load; otherwise the load goes straight into the
        // treasury.
        if (NestPopulation.bank(level, nest, mob, -2, now)) return;

        DeathPile.handOver(mob, stack -> Treasury.deposit(level, nest, stack, now));
        if (DeathPile.carries(mob)) retryAt = level.m_46467_() + RETRY;
    }

    private boolean reaches(BlockPos pos) {
        Vec3 c = Vec3.m_82512_(pos);
        double dx = mob.m_20185_() - c.f_82479_, dz = mob.m_20189_() - c.f_82481_;
        // Within reach means within 2.5 blocks horizontally of the block centre, and the point
        // from m_146892_ within 3 blocks of that centre, compared squared as 9.
        return dx * dx + dz * dz <= REACH * REACH && mob.m_146892_().m_82557_(c) <= 3.0 * 3.0;
    }
}
