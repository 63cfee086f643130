package com.zenrovel.nest.ai;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.BlockBreaker;
import com.zenrovel.ai.Role;
import com.zenrovel.ai.Roles;
import com.zenrovel.ai.SpecialHands;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestConstruction;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestProtection;
import com.zenrovel.nest.OpResult;
import com.zenrovel.nest.OpSafety;
import com.zenrovel.nest.WorkOrder;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.Op;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Nest worker: claims a dig or build order from {@link NestConstruction}, walks to the order's stand
 * block and, once in reach, breaks the block through {@link BlockBreaker#hammer} or places it, applying
 * the change through {@link OpSafety}. Every outcome is reported back and the next order is claimed
 * straight away.
 */
public class NestWorkGoal extends Goal {
    private static final int RECLAIM = 20;
    private static final int PLACE_EVERY = 15;
    private static final int BUILDER_PLACE_EVERY = 10;
    private static final int RECHECK = 10;
    private static final int WAIT = 60;
    private static final double AT_STAND = 0.8;
    /** Ticks between line-of-sight checks. */
    private static final int SIGHT_EVERY = 5;

    @Nullable private static ItemStack stonePickaxe;

    private final PathfinderMob mob;
    private final ZombieMind mind;
    private final Trek trek;
    private final BlockBreaker.SwingTimer swing = new BlockBreaker.SwingTimer();
    @Nullable private WorkOrder order;
    private int reclaim, timer, recheck, waited, sight;
    private boolean seen;

    public NestWorkGoal(PathfinderMob mob, ZombieMind mind) {
        this.mob = mob;
        this.mind = mind;
        this.trek = new Trek(mob);
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
    }

    @Override
    public boolean m_8036_() {
        NestLink nest = mind.home;
        if (nest == null || nest.job != Job.WORKER || nest.phase != NestLink.Phase.WORK
                || mob.m_20159_() || !(mob.m_9236_() instanceof ServerLevel level)) return false;
        // The worker stays off the job while armUntil lies in the future.
        if (nest.armUntil > level.m_46467_()) return false;
        // A dead target is dropped; a living one keeps the worker off the job.
        LivingEntity target = mob.m_5448_();
        if (target != null && !target.m_6084_()) mob.m_6710_(null);
        else if (target != null) return false;
        // Claiming is tried only once every 20 polls, to keep claim calls rare.
        if (--reclaim > 0) return false;
        reclaim = RECLAIM;
        Nest host = NestManager.byId(level, nest.nestId);
        // A missing nest gives no order, so the goal does not start.
        order = host != null ? NestConstruction.claim(host, mob, level.m_46467_()) : null;
        return order != null;
    }

    @Override
    public boolean m_8045_() {
        NestLink nest = mind.home;
        LivingEntity target = mob.m_5448_();
        return order != null && nest != null && nest.job == Job.WORKER && nest.phase == NestLink.Phase.WORK
                && (target == null || !target.m_6084_()) && !mob.m_20159_()
                && nest.armUntil <= mob.m_9236_().m_46467_();
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8056_() {
        begin();
    }

    private void begin() {
        trek.reset();
        timer = 0;
        recheck = 0;
        waited = 0;
        sight = 0;
        seen = false;
        if (order != null) mind.task = order.kind() == WorkOrder.Kind.DIG
                ? ZombieMind.Activity.DIG_NEST : ZombieMind.Activity.BUILD_NEST;
    }

    @Override
    public void m_8041_() {
        Nest masked = nest();
        // Any order still held when the goal stops is reported FAILED, so it is not left claimed.
        if (order != null && masked != null)
            NestConstruction.done(masked, order, NestConstruction.Outcome.FAILED, mob.m_9236_().m_46467_());
        order = null;
        trek.reset();
        mob.m_21573_().m_26573_();
        if (mind.task == ZombieMind.Activity.DIG_NEST || mind.task == ZombieMind.Activity.BUILD_NEST)
            mind.task = null;
        // The pause before the next claim is 10 polls, shorter than the usual 20.
        reclaim = 10; // try claiming again after a short pause
    }

    @Nullable
    private Nest nest() {
        NestLink link = mind.home;
        return link != null && mob.m_9236_() instanceof ServerLevel level
                ? NestManager.byId(level, link.nestId) : null;
    }

    @Override
    public void m_8037_() {
        Nest nest = nest();
        NestLayout layout = nest != null ? NestManager.layoutIfReady(nest) : null;
        if (order == null || layout == null || !(mob.m_9236_() instanceof ServerLevel level)) {
            order = null;
            return;
        }
        long now = level.m_46467_();
        // If another worker now holds the order, dropping it here makes canContinueToUse false.
        if (!NestConstruction.keep(nest, order, mob, now)) {
            order = null; // the order is no longer ours; the goal stops and claims again
            return;
        }
        if (!there(level)) {
            // Not in reach yet: walk to the stand.
            trek.to(order.stand());
            trek.tick(1.0, AT_STAND);
            if (trek.stuck()) {
                // Can't get there: fail the order and take another.
                NestConstruction.fail(nest, order, now, true, false);
                next(nest, now);
            }
            return;
        }
        mob.m_21573_().m_26573_();
        BlockPos at = order.pos();
        mob.m_21563_().m_24946_(at.m_123341_() + 0.5, at.m_123342_() + 0.5, at.m_123343_() + 0.5);
        if (order.kind() == WorkOrder.Kind.DIG) dig(level, nest, layout, now);
        else build(level, nest, layout, now);
    }

    /** On the stand within reach of the block, or otherwise close enough with a line of sight to it. */
    private boolean there(ServerLevel level) {
        BlockPos stand = order.stand();
        BlockPos pos = order.pos();
        // Never place a block into its own body, nor dig out the block it stands on.
        if (order.kind() == WorkOrder.Kind.PLACE ? mob.m_20191_().m_82381_(new AABB(pos))
                : mob.m_20183_().m_7495_().equals(pos)) return false;
        // The eye may be at most 6.5 blocks from the block centre, compared squared.
        double reach = 6.5 * 6.5;
        double dx = mob.m_20185_() - (stand.m_123341_() + 0.5);
        double dz = mob.m_20189_() - (stand.m_123343_() + 0.5);
        // "On the stand" means within 1 block horizontally and under 1.5 vertically of the stand's
        // centre.
        if (dx * dx + dz * dz <= 1.0 && Math.abs(mob.m_20186_() - stand.m_123342_()) < 1.5
                && mob.m_146892_().m_82557_(Vec3.m_82512_(pos)) <= reach) return true;
        if (--sight <= 0) {
            sight = SIGHT_EVERY;
            // The cached sight result is reused for 5 ticks between ray casts.
            seen = inSight(level, pos);
        }
        return seen;
    }

    private boolean inSight(ServerLevel level, BlockPos pos) {
        Vec3 eye = mob.m_146892_();
        Vec3 center = Vec3.m_82512_(pos);
        // 36 is 6 squared, so sight only counts within 6 blocks of the eye.
        if (eye.m_82557_(center) > 36.0) return false;
        BlockHitResult hit = level.m_45547_(new ClipContext(eye, center,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob));
        // A ray that hits the target block itself still counts as seen.
        return hit.m_6662_() == HitResult.Type.MISS || hit.m_82425_().equals(pos);
    }

    // -- digging ---------------------------------------------------------------------------------

    private void dig(ServerLevel level, Nest nest, NestLayout layout, long now) {
        BlockPos at = order.pos();
        Op op = NestConstruction.op(nest, layout, order);
        // The safety check runs only every 10 ticks, not on each tap.
        if (--recheck <= 0) {
            recheck = RECHECK;
            OpResult check = check(level, nest, layout, op);
            if (check == OpResult.RETRY) { hold(nest, now, RECHECK); return; }
            if (check != OpResult.APPLIED) { result(nest, check, now); return; }
        }
        BlockState state = NestAccess.state(level, at);
        // Returning here neither counts as waiting nor fails the order.
        if (state == null) return; // block not readable right now; try again next tick
        float tap = progressPerTick(mob, level, at, state);
        // Breaking is held back only at the last tap; the crack builds up until then.
        if (BlockBreaker.crack(level, at) + tap >= 1.0F && !NestConstruction.ready(nest, now))
            return; // about to break, but the nest isn't ready for it yet
        if (!BlockBreaker.hammer(mob, level, at, state, tap, swing)) return; // not broken yet
        OpResult result = apply(level, nest, layout, op);
        if (result == OpResult.APPLIED) {
            // Event 2001 plays the break effect for the broken state.
            level.m_46796_(2001, at, Block.m_49956_(state));
            Roles.wearTool(mob, state);
        }
        // RETRY at the break: fail this order and take another.
        if (result == OpResult.RETRY) {
            NestConstruction.fail(nest, order, now, false, true);
            next(nest, now);
            return;
        }
        result(nest, result, now);
    }

    // -- building --------------------------------------------------------------------------------

    private void build(ServerLevel level, Nest nest, NestLayout layout, long now) {
        if (--timer > 0) return;
        // The timer is reset before the check, so a retry waits one full placement interval.
        timer = placeTicks(mob);
        mob.m_6674_(InteractionHand.MAIN_HAND);
        Op op = NestConstruction.op(nest, layout, order);
        OpResult check = check(level, nest, layout, op);
        if (check == OpResult.RETRY) {
            // Standing in the target cell: step back onto the stand.
            if (mob.m_20191_().m_82381_(new AABB(order.pos()))) {
                BlockPos stand = order.stand();
                mob.m_21566_().m_6849_(stand.m_123341_() + 0.5, stand.m_123342_(), stand.m_123343_() + 0.5, 1.0);
            }
            // The timer's length counts toward the 60-tick wait limit.
            hold(nest, now, timer);
            return;
        }
        if (check == OpResult.APPLIED) {
            // If the nest is not ready, the placement is tried again after 2 ticks without
            // counting toward the wait.
            if (!NestConstruction.ready(nest, now)) { timer = 2; return; }
            BlockPos at = order.pos();
            check = apply(level, nest, layout, op);
            if (check == OpResult.APPLIED) {
                // Play the placing sound of the block now in the world.
                BlockState placed = NestAccess.state(level, at);
                SoundType sound = (placed != null ? placed : op.state()).m_60827_();
                level.m_5594_(null, at, sound.m_56777_(), SoundSource.HOSTILE,
                        (sound.m_56773_() + 1.0F) / 2.0F, sound.m_56774_() * 0.8F);
                level.m_142346_(mob, GameEvent.f_157797_, at);
            } else if (check == OpResult.RETRY) {
                // RETRY at placing: fail this order and take another.
                NestConstruction.fail(nest, order, now, false, true);
                next(nest, now);
                return;
            }
        }
        result(nest, check, now);
    }

    // -- seam plumbing ---------------------------------------------------------------------------

    /** Check the op, using the repair rules for repair orders. */
    private OpResult check(ServerLevel level, Nest nest, NestLayout layout, Op op) {
        return order.repair() ? OpSafety.checkRepair(level, nest, layout, op) : OpSafety.check(level, nest, layout, op);
    }

    private OpResult apply(ServerLevel level, Nest nest, NestLayout layout, Op op) {
        // This is a counter, not a flag, so nested applies stay marked until the outermost one
        // ends; finally keeps it balanced even on an exception.
        NestProtection.ownWork++;
        try {
            return order.repair() ? OpSafety.repair(level, nest, layout, op, mob)
                    : OpSafety.apply(level, nest, layout, op, mob);
        } finally {
            NestProtection.ownWork--;
        }
    }

    private void result(Nest nest, OpResult result, long now) {
        NestConstruction.finish(nest, order, result, now);
        next(nest, now);
    }

    private void hold(Nest nest, long now, int ticks) {
        // Waiting counts at least 1 per hold, so zero ticks still move toward the limit.
        waited += Math.max(1, ticks);
        if (waited >= WAIT) { // waited too long: give the order up
            NestConstruction.fail(nest, order, now, false, false);
            next(nest, now);
        }
    }

    private void next(Nest nest, long now) {
        order = NestConstruction.claim(nest, mob, now);
        // A fresh order resets the timers; with none, the goal ends on its next check.
        if (order != null) begin();
    }

    /**
     * Break progress per tick, scaled by the nest growth and work speed settings. Without a working
     * tool the time per hardness is capped at three times what a stone pickaxe would take.
     */
    public static float progressPerTick(Mob mob, ServerLevel level, BlockPos at, BlockState state) {
        float ticks;
        if (!Roles.enabled()) ticks = BlockBreaker.classicTicksPerHardness();
        else if (Roles.toolWorks(mob, state)) ticks = Roles.ticksPerHardness(mob, state);
        else {
            float hard = Math.max(0.0F, state.m_60800_(level, at));
            // Example: with a stone pickaxe cost of 60, the time is capped at 180 ticks per
            // hardness.
            ticks = Math.min(SpecialHands.ticksPerHardness(state, hard), 3.0F * stonePickaxeTicks(state));
        }
        float rate = (float) (SZConfig.NEST_GROWTH_SPEED.get() * SZConfig.nestWorkSpeed());
        return BlockBreaker.progressPerTick(mob, level, at, state, ticks) * rate;
    }

    /** Ticks between block placements: builders place faster, scaled by the nest work speed, never under 4. */
    public static int placeTicks(Mob mob) {
        int base = Role.of(mob) == Role.BUILDER ? BUILDER_PLACE_EVERY : PLACE_EVERY;
        // Example: at speed 2.0 a builder gets round(10/2) = 5 ticks, and at speed 4.0 gets max(4,
        // 3) = 4.
        return Math.max(4, (int) Math.round(base / SZConfig.nestWorkSpeed()));
    }

    /** Ticks per hardness a stone pickaxe would take on this block; fixed values where it isn't the right tool. */
    private static float stonePickaxeTicks(BlockState state) {
        // One shared stack is created lazily and used only to query mining speed.
        if (stonePickaxe == null) stonePickaxe = new ItemStack(Items.f_42427_);
        if (stonePickaxe.m_41735_(state))
            return 90.0F / Math.max(1.0F, stonePickaxe.m_41691_(state));
        if (state.m_204336_(BlockTags.f_144283_)) return 45.0F;
        return 60.0F;
    }
}
