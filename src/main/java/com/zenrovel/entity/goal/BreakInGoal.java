package com.zenrovel.entity.goal;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.BlockBreaker;
import com.zenrovel.ai.SiegeRules;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.defence.WallGuard;
import com.zenrovel.entity.SpecialZombie;
import com.zenrovel.registry.ModTags;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.ForgeEventFactory;

/**
 * Once a special zombie has walked as close to its break-in destination as
 * ordinary pathing gets it, plan a path that treats weak blocks as open, walk
 * to the first such barrier on it and break it, then go on with the next one
 * if it is already in reach.
 */
public class BreakInGoal extends Goal {
    /** Ticks between planning attempts. */
    private static final int CHECK_TICKS = 20;
    /** Ticks to wait after a plan found no barrier that may be broken. */
    private static final int RETRY_TICKS = 60;
    /** Longest the goal keeps running at once. */
    private static final int MAX_TICKS = 600;
    /**
     * Compared squared against the distance from the eyes to the block centre, so 6.25.
     */
    private static final double REACH = 2.5;
    /** How long a barrier the mob could not walk up to is left out of plans. */
    private static final long UNREACHABLE_TICKS = 600L;
    /** How long a barrier that may not be broken is left out of plans. */
    private static final long PROTECTED_TICKS = 6000L;

    private enum Phase { APPROACH, BREAK }

    /** Marks nodes that hold a barrier as breach and keeps diagonals from cutting past one. */
    private final class SeeThroughEvaluator extends WalkNodeEvaluator {
        @Override
        public BlockPathTypes m_7209_(BlockGetter view, int x, int y, int z, Mob mob) {
            BlockPathTypes type = super.m_7209_(view, x, y, z, mob);
            // Only cells the mob may path through at all (cost not negative) are turned into
            // breach nodes.
            if (mob.m_21439_(type) >= 0.0F && BreakInGoal.this.barrierAt(x, y, z) != null) {
                return BlockPathTypes.BREACH;
            }
            return type;
        }

        /** No diagonal step past a barrier. */
        @Override
        protected boolean m_77629_(Node from, @Nullable Node forward, @Nullable Node side,
                                   @Nullable Node diagonal) {
            return super.m_77629_(from, forward, side, diagonal)
                    && !isBarrier(forward) && !isBarrier(side) && !isBarrier(diagonal);
        }

        private boolean isBarrier(@Nullable Node node) {
            return node != null
                    && BreakInGoal.this.barrierAt(node.f_77271_, node.f_77272_, node.f_77273_) != null;
        }
    }

    /** The region the planner searches, in which every block the goal may see through reads as air. */
    private static final class SeeThroughRegion extends PathNavigationRegion {
        private final BreakInGoal goal;

        SeeThroughRegion(Level level, BlockPos from, BlockPos to, BreakInGoal goal) {
            super(level, from, to);
            this.goal = goal;
        }

        @Override
        public BlockState m_8055_(BlockPos pos) {
            BlockState state = super.m_8055_(pos);
            // Every see-through block reads as plain air, so the planner routes through it.
            return goal.seeThrough(pos, state) ? Blocks.f_50016_.m_49966_() : state;
        }

        // Collision checks read blocks through this chunk view, not getBlockState.
        @Override
        public BlockGetter m_7925_(int x, int z) {
            BlockGetter chunk = super.m_7925_(x, z);
            return chunk == null ? null : new SeeThroughView(chunk, this.goal);
        }
    }

    /** The chunk view {@link SeeThroughRegion} hands out, with the same substitution. */
    private record SeeThroughView(BlockGetter inner, BreakInGoal goal) implements BlockGetter {
        @Override
        public @Nullable BlockEntity m_7702_(BlockPos pos) {
            return inner.m_7702_(pos);
        }

        @Override
        public BlockState m_8055_(BlockPos pos) {
            BlockState state = inner.m_8055_(pos);
            return goal.seeThrough(pos, state) ? Blocks.f_50016_.m_49966_() : state;
        }

        @Override
        public FluidState m_6425_(BlockPos pos) {
            return inner.m_6425_(pos);
        }

        @Override
        public int m_141928_() {
            return inner.m_141928_();
        }

        @Override
        public int m_141937_() {
            return inner.m_141937_();
        }
    }

    /** Whether a block counts as open when planning: weak, not open, not avoided, and quick to break. */
    boolean seeThrough(BlockPos pos, BlockState state) {
        if (!state.m_204336_(ModTags.WEAK) || state.m_60795_()) return false;
        if (state.m_61138_(BlockStateProperties.f_61446_)
                && state.m_61143_(BlockStateProperties.f_61446_)) {
            // Returning false keeps the open door as itself, so it is not counted as a barrier to
            // break.
            return false; // an open door: the pathfinder walks through these on its own
        }
        Long until = avoid.get(pos);
        // A position stays out of plans until the game time stored for it has passed.
        if (until != null && until > mob.m_9236_().m_46467_()) return false;
        return BlockBreaker.canBreakQuick(mob, mob.m_9236_(), pos, state);
    }

    /**
     * The cell as a barrier, if it is a see-through block with collision.
     * At {@code feetY} a block low enough to step onto is not a barrier;
     * {@code Integer.MIN_VALUE} turns that exception off.
     */
    private @Nullable BlockPos barrierCell(int x, int y, int z, int feetY) {
        Level level = mob.m_9236_();
        BlockPos pos = new BlockPos(x, y, z);
        BlockState state = level.m_8055_(pos);
        if (!seeThrough(pos, state)) return null;
        VoxelShape shape = state.m_60812_(level, pos);
        if (shape.m_83281_()) return null;
        // A low block at foot level, no higher than the step height, is walked onto rather than
        // broken.
        if (y == feetY && shape.m_83297_(Direction.Axis.Y) <= mob.getStepHeight()) return null;
        return pos;
    }

    /** The first barrier, if any, in the space the mob's body takes up standing at this node. */
    private @Nullable BlockPos barrierAt(int originX, int originY, int originZ) {
        // Footprint is floor(width + 1). Width 0.6 covers 1 cell; width 1.4 covers 2×2.
        int width = Math.max(1, Mth.m_14143_(mob.m_20205_() + 1.0F));
        int height = Math.max(1, Mth.m_14167_(mob.m_20206_()));
        for (int h = 0; h < height; h++) {
            for (int x = 0; x < width; x++) {
                for (int z = 0; z < width; z++) {
                    BlockPos pos = barrierCell(originX + x, originY + h, originZ + z, originY);
                    if (pos != null) return pos;
                }
            }
        }
        return null;
    }

    /**
     * The index of the first node from {@code from} on that holds a barrier.
     * A barrier that may be broken becomes {@link #barrier}; one that may not
     * is avoided for a long time and -1 is returned, as it is with none at all.
     */
    private int firstBarrier(Path path, int from, long now) {
        int height = Math.max(1, Mth.m_14167_(mob.m_20206_()));
        for (int i = Math.max(0, from); i < path.m_77398_(); i++) {
            Node node = path.m_77375_(i);
            BlockPos found = barrierAt(node.f_77271_, node.f_77272_, node.f_77273_);
            if (found == null && i > 0) {
                // On a step up or down, also check the headroom above the lower
                // node that the body passes through on its way to the higher one.
                Node lower = null;
                Node upper = null;
                if (node.f_77272_ < path.m_77375_(i - 1).f_77272_) {
                    lower = node;
                    upper = path.m_77375_(i - 1);
                } else if (node.f_77272_ > path.m_77375_(i - 1).f_77272_) {
                    lower = path.m_77375_(i - 1);
                    upper = node;
                }
                if (lower != null && upper != null) {
                    // Body height 2, lower node y=64, upper y=65: only y=66 is checked, the cell
                    // the head passes through while stepping.
                    for (int y = lower.f_77272_ + height; y <= upper.f_77272_ + height - 1
                            && found == null; y++) {
                        found = barrierCell(lower.f_77271_, y, lower.f_77273_, Integer.MIN_VALUE);
                    }
                }
            }
            if (found == null) continue;
            if (mayBreak(found)) {
                barrier = found;
                return i;
            }
            // Not allowed to break here (fluid beside it or the event denied it).
            avoid.put(found.m_7949_(), now + PROTECTED_TICKS);
            return -1;
        }
        return -1;
    }

    private boolean mayBreak(BlockPos pos) {
        Level level = mob.m_9236_();
        BlockState state = level.m_8055_(pos);
        return !BlockBreaker.touchesFluid(level, pos) && ForgeEventFactory.onEntityDestroyBlock(mob, pos, state);
    }

    private final PathfinderMob mob;
    private final SpecialZombie special;
    private final SeeThroughEvaluator evaluator = new SeeThroughEvaluator();
    private @Nullable PathFinder pathFinder;
    private final Map<BlockPos, Long> avoid = new HashMap<>();
    private @Nullable Path route;
    private @Nullable BlockPos barrier;
    /** Index of the route node at which the current barrier was found. */
    private int barrierIndex;
    private @Nullable Phase phase;
    private int ticks;
    private long nextCheck;

    public <T extends PathfinderMob & SpecialZombie> BreakInGoal(T mob) {
        this.mob = mob;
        this.special = mob;
        evaluator.m_77351_(true);
        evaluator.m_77355_(false);
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public boolean m_8036_() {
        // Planning is costly, so it runs at most once per CHECK_TICKS.
        long now = mob.m_9236_().m_46467_();
        if (now < nextCheck) return false;
        nextCheck = now + CHECK_TICKS;
        Vec3 goal = special.breakInDestination();
        if (goal == null || special.atDestination() || !mob.m_20096_() || mob.m_20159_() || recentlyAttacked()) {
            return false;
        }
        if (!SZConfig.breaking() || !SiegeRules.griefAllowed(mob, ZombieMind.get(mob))) {
            return false;
        }
        if (!walkedAsFarAsItCan(goal)) return false;
        // Expired entries are pruned only once the map passes 64, keeping the sweep rare.
        if (avoid.size() > 64) avoid.values().removeIf(until -> until <= now);
        route = planWayIn(goal);
        barrierIndex = route == null ? -1 : firstBarrier(route, 0, now);
        if (barrierIndex < 0) {
            route = null;
            // With no breakable barrier, the next attempt waits three seconds instead of one.
            nextCheck = now + RETRY_TICKS;
            return false;
        }
        return true;
    }

    /**
     * True when ordinary pathing cannot reach the destination and its best
     * partial path already ends within two blocks of the mob.
     */
    private boolean walkedAsFarAsItCan(Vec3 goal) {
        Path current = mob.m_21573_().m_26570_();
        if (current != null && !current.m_77392_() && current.m_77403_()
                && current.m_77406_().m_203193_(goal) < 4.0) {
            return false;
        }
        Path fresh = mob.m_21573_().m_7864_(BlockPos.m_274446_(goal), 1);
        // A fresh path that reaches the destination means the way is open.
        if (fresh == null || fresh.m_77403_()) return false;
        Node end = fresh.m_77395_();
        // A path with no end node also counts as stuck here.
        return end == null
                || mob.m_20275_(end.f_77271_ + 0.5, end.f_77272_, end.f_77273_ + 0.5) <= 4.0;
    }

    private boolean recentlyAttacked() {
        return mob.m_21188_() != null && mob.f_19797_ - mob.m_21213_() < 20;
    }

    /** A path to the destination through a world where see-through blocks are air; null unless it reaches. */
    private @Nullable Path planWayIn(Vec3 goal) {
        int range = Math.max(8, (int) mob.m_21133_(Attributes.f_22277_));
        // Built once, so its node limit of range × 16 uses the follow range seen on first use.
        if (pathFinder == null) pathFinder = new PathFinder(evaluator, range * 16);
        BlockPos from = mob.m_20183_();
        // The region reaches 8 blocks past the search range on every side, so planning does not
        // run off its edge.
        int pad = range + 8;
        PathNavigationRegion region =
                new SeeThroughRegion(mob.m_9236_(), from.m_7918_(-pad, -pad, -pad), from.m_7918_(pad, pad, pad), this);
        // BreakInGoal's planner reads every block through the SeeThroughRegion, not the live
        // level.
        Path found = pathFinder.m_77427_(region, mob, Set.of(BlockPos.m_274446_(goal)), range, 1, 1.0f);
        return found == null || !found.m_77403_() ? null : found;
    }

    @Override
    public void m_8056_() {
        ticks = 0;
        phase = Phase.APPROACH;
        setTask(true);
        // Index 0 means the barrier is at the start node, so the mob stays put and breaks from
        // where it stands.
        if (route == null || barrierIndex <= 0) {
            mob.m_21573_().m_26573_();
            return;
        }
        // Walk the route up to the node before the barrier.
        List<Node> walked = new ArrayList<>(barrierIndex);
        for (int i = 0; i < barrierIndex; i++) walked.add(route.m_77375_(i));
        Node last = walked.get(walked.size() - 1);
        mob.m_21573_().m_26536_(
                new Path(walked, new BlockPos(last.f_77271_, last.f_77272_, last.f_77273_), true), 1.0);
    }

    @Override
    public boolean m_8045_() {
        return phase != null && barrier != null && ticks < MAX_TICKS && mob.m_6084_() && !mob.m_20159_()
                && !recentlyAttacked() && SZConfig.breaking() && special.breakInDestination() != null
                && !special.atDestination();
    }

    @Override
    public void m_8037_() {
        if (barrier == null || phase == null || !(mob.m_9236_() instanceof ServerLevel level)) return;
        ticks++;
        long now = level.m_46467_();
        // Siege rules are checked again every 10 ticks, since they can change while breaking.
        if (ticks % 10 == 0 && !SiegeRules.griefAllowed(mob, ZombieMind.get(mob))) {
            phase = null;
            return;
        }
        BlockState state = level.m_8055_(barrier);
        // The barrier is already gone or open.
        if (!seeThrough(barrier, state) || state.m_60812_(level, barrier).m_83281_()) {
            nextBarrierOrDone(now);
            return;
        }
        if (phase == Phase.APPROACH) {
            if (inReach(barrier)) {
                phase = Phase.BREAK;
                mob.m_21573_().m_26573_();
            } else if (mob.m_21573_().m_26571_()) {
                // The walk ended without reaching the barrier: leave it out of plans for a while.
                avoid.put(barrier.m_7949_(), now + UNREACHABLE_TICKS);
                // Keeps the goal from replanning straight into the same unreachable barrier.
                nextCheck = now + RETRY_TICKS;
                phase = null;
            }
            return;
        }
        if (!inReach(barrier)) {
            phase = null;
            return;
        }
        mob.m_21573_().m_26573_();
        mob.m_21563_().m_24946_(barrier.m_123341_() + 0.5, barrier.m_123342_() + 0.5, barrier.m_123343_() + 0.5);
        ZombieMind mind = ZombieMind.get(mob);
        if (mind != null) mind.lastBreakIn = now;
        // The first tick makes ticks 1, so the swing happens straight away.
        if (ticks % 10 == 1) {
            // A swing and hit sound every half second.
            mob.m_6674_(InteractionHand.MAIN_HAND);
            BlockBreaker.playHitSound(level, this.barrier, state);
            WallGuard.struck(level, this.barrier);
        }
        // Damage builds up on every tick; the swing and sound only mark it.
        if (BlockBreaker.hit(level, this.barrier, BlockBreaker.progressPerTick(mob, level, this.barrier, state))) {
            BlockBreaker.breakBlock(level, this.barrier, state, mob);
            nextBarrierOrDone(now);
        }
    }

    /** Moves on to the next barrier on the route if one is already in reach, otherwise ends. */
    private void nextBarrierOrDone(long now) {
        if (route != null) {
            // firstBarrier overwrites barrier when it finds one, so the reach check tests the new
            // block.
            int next = firstBarrier(route, barrierIndex, now);
            if (next >= 0 && barrier != null && inReach(barrier)) {
                barrierIndex = next;
                phase = Phase.BREAK;
                return;
            }
        }
        phase = null;
    }

    /** The block's centre is within reach of the eyes and within two blocks horizontally. */
    private boolean inReach(BlockPos pos) {
        Vec3 centre = Vec3.m_82512_(pos);
        return mob.m_146892_().m_82557_(centre) <= REACH * REACH
                && Mth.m_144952_(mob.m_20185_() - centre.f_82479_)
                        + Mth.m_144952_(mob.m_20189_() - centre.f_82481_) <= 4.0;
    }

    @Override
    public void m_8041_() {
        phase = null;
        route = null;
        barrier = null;
        mob.m_21573_().m_26573_();
        setTask(false);
    }

    private void setTask(boolean on) {
        ZombieMind mind = ZombieMind.get(mob);
        if (mind == null) return;
        if (on) {
            mind.task = ZombieMind.Activity.BREAKING;
        } else if (mind.task == ZombieMind.Activity.BREAKING) {
            mind.task = null;
        }
    }
}
