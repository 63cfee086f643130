package com.zenrovel.ai.goal;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.BlockBreaker;
import com.zenrovel.ai.Climbing;
import com.zenrovel.ai.DigPlanner;
import com.zenrovel.ai.HordeCall;
import com.zenrovel.ai.Role;
import com.zenrovel.ai.Roles;
import com.zenrovel.ai.Scaffolding;
import com.zenrovel.ai.SiegeRules;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.SpecialZombie;
import com.zenrovel.registry.ModBlocks;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Mining / pillaring / bridging / tunneling: when a zombie is stuck with its goal above,
 * below, blocked outright, or across a gap, it works the terrain.
 *
 * <p>"Stuck" means either the zombie has not moved a block for a while, or it has no usable
 * path and has not closed the distance to its goal for a while.
 *
 * <p>Modes:
 * <ul>
 *   <li><b>BREAK</b> — a block is in the way (head height, feet height, overhead or straight below).</li>
 *   <li><b>PILLAR</b> — the goal is above with nothing to break: build a tower under itself.</li>
 *   <li><b>BRIDGE</b> — a gap toward its goal: lay a floor of rotten scaffolding.</li>
 *   <li><b>TUNNEL</b> — follow a route from {@link DigPlanner}, clearing and filling cells on the way.</li>
 * </ul>
 */
public class SiegeGoal extends Goal {
    private static final int STUCK_TICKS = 30;                 // no movement for 30 ticks → stuck
    /** No progress toward the goal this long, without a usable path → stuck. */
    private static final int NO_PROGRESS_TICKS = 20 * 5;
    private static final int MAX_SESSION_TICKS = 20 * 30;      // give up a session that has gone on 30s
    private static final int MAX_BREAKS_PER_SESSION = 3;
    /** Time cap for a tunnel session. */
    private static final int MAX_TUNNEL_TICKS = 20 * 240;
    /** Most blocks one tunnel run may break. */
    private static final int MAX_TUNNEL_BREAKS = 48;
    /** Ticks allowed to walk one route step once its cells are clear, before the tunnel is given up. */
    private static final int MAX_TICKS_TO_WALK_A_STEP = 200;

    private enum Mode { BREAK, PILLAR, BRIDGE, TUNNEL }

    private final PathfinderMob mob;
    private final ZombieMind mind;

    // stuck tracking
    @Nullable private Vec3 lastGoal;
    @Nullable private Vec3 anchor;
    private long anchorTime;
    private long lastCheck;
    private long nextAllowed;           // don't start a new session before this time
    private double bestDist;            // closest the zombie has yet been to its goal point
    private long bestTime;              // when it last got closer

    @Nullable private Mode mode;
    @Nullable private BlockPos workPos;
    /** The block state at {@link #workPos} when work on it began; if it changes, whether it may
     *  still be broken is checked again. */
    @Nullable private net.minecraft.world.level.block.state.BlockState workState;
    @Nullable private Direction dir;
    /** The block the zombie last jumped from while climbing; scaffolding goes there once the
     *  zombie is a full block above it. */
    @Nullable private BlockPos jumpFrom;
    /** Last feet position seen while bridging; moving to a new block resets the idle counter. */
    @Nullable private BlockPos lastFeet;
    private boolean placedThisJump;
    private int sessionTicks;
    private int breaks;
    private int placed;

    // ── tunnel-session state ──────────────────────────────────────────────
    /** Ticks spent on the current block or route step. */
    private int stepTicks;

    public SiegeGoal(PathfinderMob mob, ZombieMind mind) {
        this.mob = mob;
        this.mind = mind;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public boolean m_8036_() {
        long now = mob.m_9236_().m_46467_();
        Vec3 goal = pursuitPoint(now);
        if (goal == null || specialShouldStop()) {
            lastGoal = null;
            return false;
        }
        trackProgress(goal, now);
        if (now < nextAllowed || !isStuck(goal, now) || !mayGrief()) return false;
        if (BlockBreaker.stuckInPitch(mob)) {
            return false;
        }
        // On a ladder only a hatch overhead may be broken.
        if (Climbing.hangsOn(mob)) {
            if (planFromLadder(goal)) return true;
            callForHelp(goal, now);
            // Waiting 60 ticks before the next attempt keeps a stuck zombie from re-planning every
            // tick.
            nextAllowed = now + 60L;
            return false;
        }
        if (plan(goal, false)) return true;
        // Nothing one step away works → search for a route.
        boolean canDig = SZConfig.TUNNELING.get() && SZConfig.breaking();
        // A Builder searches too, for a route it can build without digging.
        boolean builder = Roles.enabled() && Role.of(mob) == Role.BUILDER;
        // Tunnel searches are spaced by nextTunnelSearch; a failed search or given-up tunnel
        // pushes it 200 ticks ahead.
        if ((canDig || builder) && now >= nextTunnelSearch) {
            // DigPlanner lets only a few zombies, across all levels, plan a route per tick; the
            // others retry after 2 to 11 ticks.
            if (!DigPlanner.tryAcquire(mob.m_9236_())) {
                // Another zombie is planning this tick: retry shortly.
                nextAllowed = now + 2 + mob.m_217043_().m_188503_(10);
                return false;
            }
            if (planTunnel(goal, now, canDig)) return true;
            noRouteFound = true;
        }
        // No route exists: a Builder may pillar even with the horde nearby.
        if (builder && noRouteFound && plan(goal, true)) return true;
        callForHelp(goal, now);
        nextAllowed = now + 60L;
        return false;
    }

    private boolean noRouteFound;

    /** A special zombie stops sieging when it was just hurt or has reached its destination. */
    private boolean specialShouldStop() {
        if (!(mob instanceof SpecialZombie special)) return false;
        // A hit taken within the last 20 ticks counts as just hurt.
        boolean attacked = mob.m_21188_() != null && mob.f_19797_ - mob.m_21213_() < 20;
        return attacked || special.atDestination();
    }

    /** Ask the horde for help, at most once every 200 ticks. A special zombie only calls when
     *  its target is a survival player within 2 blocks of the goal. */
    private void callForHelp(Vec3 goal, long now) {
        // A normal zombie always calls; a special zombie only for a survival player within 2
        // blocks of the goal (4.0 is 2 squared).
        if (!(mob instanceof com.zenrovel.entity.SpecialZombie)
                || (mob.m_5448_() instanceof net.minecraft.world.entity.player.Player p
                        && !p.m_7500_() && !p.m_5833_()
                        && goal.m_82557_(p.m_20182_()) < 4.0)) {
            if (now - mind.lastHelpCallTime < 200L) return;
            mind.lastHelpCallTime = now;
            net.minecraft.world.entity.LivingEntity tgt = mob.m_5448_();
            // With no target, whether the call counts as player-driven comes from the mind's
            // current interest.
            boolean byPlayer = tgt != null
                    ? tgt instanceof net.minecraft.world.entity.player.Player
                    : mind.interestFromPlayer();
            HordeCall.callForHelp(mob, goal, byPlayer);
        }
    }

    @Override
    public boolean m_8045_() {
        // Every mode stops when the zombie rides something, a special zombie should stop, or
        // griefing is no longer allowed.
        if (mode == null || mob.m_20159_() || specialShouldStop() || !SiegeRules.griefAllowed(mob, mind)) return false;
        if (mode == Mode.BREAK) {
            return SZConfig.breaking() && pursuitPoint(mob.m_9236_().m_46467_()) != null;
        }
        if (mode == Mode.TUNNEL) {
            // A route that digs is dropped if digging is turned off mid-session; a build-only
            // route may go on.
            if (tunnelDigs && !(SZConfig.TUNNELING.get() && SZConfig.breaking())) return false;
            if (mob instanceof SpecialZombie special && special.breakInDestination() == null) return false;
            if (mob.m_5448_() instanceof Player p && (p.m_7500_() || p.m_5833_())) return false;
            return sessionTicks < MAX_TUNNEL_TICKS;
        }
        return sessionTicks < MAX_SESSION_TICKS
                && pursuitPoint(mob.m_9236_().m_46467_()) != null;
    }

    @Override
    public void m_8056_() {
        sessionTicks = 0;
        breaks = 0;
        placed = 0;
        actionTimer.ticks = 0;
        idleTicks = 0;
        stepTicks = 0;
        jumpFrom = null;
        lastFeet = null;
        placedThisJump = false;
        // The current path is dropped so navigation does not fight the siege movement.
        mob.m_21573_().m_26573_();
        showActivity();
    }

    @Override
    public void m_8041_() {
        mode = null;
        workPos = null;
        workState = null;
        jumpFrom = null;
        route = null;
        tunnelGoal = null;
        mind.siegeActivity = null;
        // A 10-tick pause after every session before the next may start.
        nextAllowed = mob.m_9236_().m_46467_() + 10L;
        lastGoal = null;
    }

    @Override
    public void m_8037_() {
        sessionTicks++;
        if (mode == null || !(mob.m_9236_() instanceof ServerLevel sl)) { mode = null; return; }
        if (mode == Mode.TUNNEL) { tickTunnel(sl); showActivity(); return; }
        Vec3 goal = pursuitPoint(sl.m_46467_());
        if (goal == null) { mode = null; return; }
        switch (mode) {
            case BREAK -> tickBreak(sl, goal);
            case PILLAR -> tickPillar(sl, goal);
            case BRIDGE -> tickBridge(sl, goal);
            default -> mode = null;
        }
        showActivity();
    }

    /** Mirror the current mode into the zombie's mind. */
    private void showActivity() {
        if (mode == null) { mind.siegeActivity = null; return; }
        mind.siegeActivity = switch (mode) {
            case BREAK -> ZombieMind.Activity.BREAKING;
            case PILLAR -> ZombieMind.Activity.PILLAR;
            case BRIDGE -> ZombieMind.Activity.BRIDGE;
            case TUNNEL -> ZombieMind.Activity.TUNNEL;
        };
    }

    /** Where this zombie is working toward, or null to stand down: a special zombie's break-in
     *  destination, otherwise whatever {@link SiegeRules#pursuitPoint} gives. */
    @Nullable
    private Vec3 pursuitPoint(long now) {
        if (mob instanceof com.zenrovel.entity.SpecialZombie special) {
            return special.breakInDestination();
        }
        return SiegeRules.pursuitPoint(mob, mind, now);
    }

    private void trackProgress(Vec3 goal, long now) {
        Vec3 pos = mob.m_20182_();
        // Start tracking afresh after a gap in checks, a moved goal, or a pause.
        boolean defer = lastGoal == null || now - lastCheck > 10
                || lastGoal.m_82557_(goal) > 16.0
                || now < mind.pauseUntil;
        lastCheck = now;
        lastGoal = goal;
        // The anchor moves once the zombie has gone more than one block (squared distance above
        // 1.0); stuckness counts from the last such move.
        if (defer || anchor == null || pos.m_82557_(anchor) > 1.0) { anchor = pos; anchorTime = now; }
        double dist = pos.m_82554_(goal);
        // Progress only counts when the zombie is at least one block closer than its best, so
        // jitter does not reset the no-progress timer.
        if (defer || dist < bestDist - 1.0) { bestDist = dist; bestTime = now; }
    }

    /** True when this zombie is plainly not getting anywhere useful near {@code goal}. */
    private boolean isStuck(Vec3 goal, long now) {
        double dx = goal.f_82479_ - mob.m_20185_();
        double dz = goal.f_82481_ - mob.m_20189_();
        if (mob instanceof SpecialZombie special) {
            if (special.atDestination()) return false;
        } else {
            // A normal zombie within about 1.7 blocks horizontally and 1.5 vertically of its goal
            // has arrived and is not stuck.
            if (dx * dx + dz * dz < 3.0
                    && Math.abs(goal.f_82480_ - mob.m_20186_()) < 1.5) return false;
        }

        // Any zombie that has not moved a block in 30 ticks counts as stuck, path or not.
        if (now - anchorTime >= STUCK_TICKS) return true;

        // A zombie still holding a real path is not stuck; one without a path and no progress is.
        Path path = mob.m_21573_().m_26570_();
        // A path that reaches its end and is not finished still leads somewhere, so the zombie is
        // left to walk it.
        boolean goodPath = path != null && path.m_77403_() && !path.m_77392_();
        return !goodPath && now - bestTime >= NO_PROGRESS_TICKS;
    }

    private boolean mayGrief() {
        if (Climbing.hangsOn(mob)) {
            return !mob.m_20069_() && !mob.m_20077_() && SiegeRules.griefAllowed(mob, mind);
        }
        return SiegeRules.mayGrief(mob, mind);
    }

    /** A zombie on a ladder with its goal above breaks the hatch over its head. */
    private boolean planFromLadder(Vec3 goal) {
        if (!SZConfig.breaking()) return false;
        if (goal.f_82480_ - mob.m_20186_() < 1.5) return false;   // not above it — it can't help
        Level level = mob.m_9236_();
        BlockPos ceiling = Climbing.hatchAbove(level, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), mob.m_20206_());
        if (ceiling == null || !mayBreakHere(level, ceiling)) return false;
        return begin(Mode.BREAK, ceiling, null);
    }

    /** Try to build one "move" toward {@code goal}. {@code hordePillarOk} allows pillaring
     *  even while the horde is nearby. */
    private boolean plan(Vec3 goal, boolean hordePillarOk) {
        Level level = mob.m_9236_();
        BlockPos feet = DigPlanner.feetOf(mob);
        double dx = goal.f_82479_ - mob.m_20185_();
        double dy = goal.f_82480_ - mob.m_20186_();
        double dz = goal.f_82481_ - mob.m_20189_();
        double horiz = Math.sqrt(dx * dx + dz * dz);
        boolean canBreak = SZConfig.breaking();
        // With roles on, pillaring waits while the horde is nearby.
        boolean pillarOk = Roles.canPillar(mob)
                && (hordePillarOk || !Roles.enabled() || !Roles.hordeNearby(mob));

        // 1) The goal is right above: pillar, or break the block over its head.
        if (dy > 1.5 && horiz <= 3.5) {
            // Two above the feet is the block just over the head, which a tower would push into.
            BlockPos capstone = feet.m_6630_(2);
            if (!isSolid(level, capstone)) {
                if (pillarOk) return begin(Mode.PILLAR, null, null);
            } else if (canBreak && mayBreakHere(level, capstone)) {
                return begin(Mode.BREAK, capstone, null);
            }
        }

        // 1b) The goal is below: dig down, straight or toward the goal. Only with digDown.
        if (dy < -1.5 && canBreak && SZConfig.DIG_DOWN.get()) {
            if (horiz <= 1.5) {
                BlockPos floor = feet.m_7495_();
                if (isSolid(level, floor) && mayBreakHere(level, floor))
                    return begin(Mode.BREAK, floor, null);
            } else {
                Direction d = Direction.m_122366_(dx, 0, dz);
                BlockPos f = feet.m_121945_(d);
                // Digging toward a lower goal takes the first solid of head, feet and floor cells,
                // so the way is cleared from the top down.
                BlockPos mark = firstSolid(level, f.m_7494_(), f, f.m_7495_());
                if (mark != null && mayBreakHere(level, mark))
                    return begin(Mode.BREAK, mark, d);
            }
        }

        // 2) Something in the way toward the goal — breakable only. Directions facing the
        //    siege focus are tried first.
        for (Direction d : focused(towards(dx, dz), feet)) {
            BlockPos foot = feet.m_121945_(d);
            boolean head = isSolid(level, foot.m_7494_());
            boolean feetBlocked = blocksFeet(level, foot);
            if (head || feetBlocked) {
                BlockPos b = head ? foot.m_7494_() : foot;
                if (canBreak && mayBreakHere(level, b)) return begin(Mode.BREAK, b, d);
                // An unbreakable block in one direction does not end planning; a gap may still be
                // bridged elsewhere.
                continue;   // unbreakable here → try another direction
            }
            // 3) A gap toward it.
            if (Roles.canBridge(mob) && dy > -2.5 && isGap(level, foot.m_7495_()))
                return begin(Mode.BRIDGE, null, d);
        }

        // 4) High ground a little further away: pillar.
        if (dy > 1.5 && horiz <= 6.0 && pillarOk && !isSolid(level, feet.m_6630_(2)))
            return begin(Mode.PILLAR, null, null);
        return false;
    }

    /** Siege-focus reordering of the step sweep: directions whose next block lies within 2 blocks
     *  of the focus go first, including the direction toward the focus; the rest keep their order. */
    private List<Direction> focused(List<Direction> dirs, BlockPos feet) {
        BlockPos preferred = SiegeRules.focus(mob, mind);
        // Focus is only used within 4 blocks (squared distance 16); further away the order is left
        // alone.
        if (preferred == null || feet.m_123331_(preferred) > 16) return dirs;
        List<Direction> out = new ArrayList<>(dirs.size() + 1);
        Direction toward = Direction.m_122366_(preferred.m_123341_() - feet.m_123341_(), 0,
                preferred.m_123343_() - feet.m_123343_());
        List<Direction> want = new ArrayList<>(dirs);
        // The direction toward the focus is added even when the goal lies another way, so a wall
        // at the focus can be attacked.
        if (!want.contains(toward)) want.add(toward);
        for (Direction d : want) {
            BlockPos f = feet.m_121945_(d);
            // Squared distance 4.0 means within 2 blocks of the focus, at feet or head height.
            if (f.m_123331_(preferred) <= 4.0 || f.m_7494_().m_123331_(preferred) <= 4.0) out.add(d);
        }
        for (Direction d : dirs) if (!out.contains(d)) out.add(d);
        return out;
    }

    /** May this zombie remove this block? Climbers keep climbable blocks, and nothing next to
     *  fluid is broken. */
    private boolean mayBreakHere(Level level, BlockPos pos) {
        if (Climbing.climbs(mob) && Climbing.isClimbable(level, pos, level.m_8055_(pos))) return false;
        return !BlockBreaker.touchesFluid(level, pos) && BlockBreaker.canBreak(mob, level, pos);
    }

    /** Ask {@link DigPlanner} for a route toward {@code goal} and start tunneling along it. */
    private boolean planTunnel(Vec3 goal, long now, boolean dareDigs) {
        // Half a block is added to y so a goal on a slab or a little below a block's top still
        // maps to the cell it stands in.
        BlockPos target = BlockPos.m_274561_(goal.f_82479_, goal.f_82480_ + 0.5, goal.f_82481_);
        // Cells found unbreakable are remembered for as long as the target stays the same.
        if (!target.equals(forbiddenFor)) {
            forbidden.clear();
            forbiddenFor = target;
        }
        List<BlockPos> found = DigPlanner.findRoute(mob, target, forbidden, dareDigs);
        if (found == null) {
            nextTunnelSearch = now + 200L;
            return false;
        }
        noRouteFound = false;
        route = found;
        // Route index 0 is the zombie's own cell, so the first step goes from 0 to 1.
        routeIndex = 1;             // [0] is where it stands
        tunnelGoal = target;
        tunnelDigs = dareDigs;
        return begin(Mode.TUNNEL, null, null);
    }

    @Nullable private List<BlockPos> route;
    private int routeIndex;
    /** Where the current tunnel is headed. */
    @Nullable private BlockPos tunnelGoal;
    /** Target the {@link #forbidden} cells belong to. */
    @Nullable private BlockPos forbiddenFor;
    private final LongSet forbidden = new LongOpenHashSet();
    private long nextTunnelSearch;

    private final BlockBreaker.SwingTimer actionTimer = new BlockBreaker.SwingTimer();     // mining swing + place cadence
    private int idleTicks;

    /** Whether the current route may break blocks. */
    private boolean tunnelDigs;

    private boolean begin(Mode newMode, @Nullable BlockPos pos, @Nullable Direction direction) {
        mode = newMode;
        workPos = pos;
        workState = pos == null ? null : mob.m_9236_().m_8055_(pos);
        dir = direction;
        return true;
    }

    private void tickBreak(ServerLevel sl, Vec3 goal) {
        BlockPos pos = workPos;
        if (pos == null) { mode = null; return; }
        BlockState state = sl.m_8055_(pos);
        // A block already gone counts as broken and the next move is planned.
        if (!isSolid(sl, pos)) { afterBreak(goal); return; }
        if (state != workState) {
            if (!mayBreakHere(sl, pos)) { mode = null; return; }
            workState = state;
        }
        // Out of reach.
        if (mob.m_146892_().m_82557_(Vec3.m_82512_(pos)) > 12.0) { mode = null; return; }
        // Taking far longer than the block should need.
        if (++stepTicks > 100 + (int) (2.0F / BlockBreaker.progressPerTick(mob, sl, pos, state))) {
            mode = null;
            return;
        }
        if (hitBlock(sl, pos, state)) {
            breaks++;
            stepTicks = 0;
            afterBreak(goal);
        }
    }

    /** One swing at {@code pos}; true once the block is gone. */
    private boolean hitBlock(ServerLevel sl, BlockPos pos, BlockState state) {
        mind.lastBreakIn = sl.m_46467_();
        mob.m_21573_().m_26573_();
        if (!BlockBreaker.hammer(mob, sl, pos, state, BlockBreaker.progressPerTick(mob, sl, pos, state),
                actionTimer)) return false;
        // A hatch over a ladder is forced open rather than destroyed, so the ladder stays usable.
        if (Climbing.climbs(mob) && Climbing.isHatchOverLadder(sl, pos, state)) {
            Climbing.burstOpen(sl, pos, state, mob);
            Roles.wearTool(mob, state);
        } else {
            BlockBreaker.breakBlock(sl, pos, state, mob);
        }
        return true;
    }

    /** Plan the next move after a break; a new break must keep the same direction. */
    private void afterBreak(Vec3 goal) {
        Direction previous = dir;
        // Chaining stops after three breaks, when airborne, or if the next break turns away from
        // the current direction, so one session digs in one line.
        if (breaks < MAX_BREAKS_PER_SESSION && mob.m_20096_() && plan(goal, false)
                && (mode != Mode.BREAK || dir == previous)) {
            actionTimer.ticks = 0;
            idleTicks = 0;
            jumpFrom = null;
            placedThisJump = false;
            return;
        }
        mode = null;
    }

    private void tickPillar(ServerLevel sl, Vec3 goal) {
        mob.m_21573_().m_26573_();
        mob.m_21563_().m_24946_(goal.f_82479_, goal.f_82480_ + 1.0, goal.f_82481_);
        boolean highEnough = mob.m_20096_() && goal.f_82480_ - mob.m_20186_() < 1.0;
        // The idle counter is reset whenever a block is placed, so 60 ticks without a placement
        // ends the tower.
        if (highEnough || placed >= SZConfig.MAX_BUILD_BLOCKS.get() || ++idleTicks > 60) {
            mode = null;
            return;
        }
        if (mob.m_20096_()) {
            // A roof overhead: break it or give up.
            BlockPos ceiling = DigPlanner.feetOf(mob).m_6630_(2);
            if (isSolid(sl, ceiling)) {
                if (SZConfig.breaking() && mayBreakHere(sl, ceiling)) begin(Mode.BREAK, ceiling, null);
                else mode = null;
                return;
            }
        }
        if (climbOneBlock(sl)) idleTicks = 0;
    }

    /** Jump from the centre of the block and place scaffolding under itself at the peak;
     *  true on the tick a block is placed. */
    private boolean climbOneBlock(ServerLevel sl) {
        mob.m_21573_().m_26573_();
        if (mob.m_20096_()) {
            placedThisJump = false;
            BlockPos feet = DigPlanner.feetOf(mob);
            // A jump from off-centre would drift, leaving the zombie beside the block it places.
            if (!isCentered(feet)) { stepToCenter(feet); return false; }
            // Horizontal speed is cut so the jump goes straight up over the cell that will receive
            // the scaffold.
            mob.m_20334_(0.0, mob.m_20184_().f_82480_, 0.0);
            mob.m_21569_().m_24901_();
            jumpFrom = feet;
            return false;
        }
        // Places only once per jump, and only once the feet are a full block above the block
        // jumped from, so the scaffold does not land inside the zombie.
        if (jumpFrom == null || placedThisJump || mob.m_20186_() < jumpFrom.m_123342_() + 1.0) return false;
        if (!Scaffolding.place(sl, jumpFrom, mob)) { mode = null; return false; }
        placedThisJump = true;
        placed++;
        mob.m_6674_(InteractionHand.MAIN_HAND);
        return true;
    }

    private void tickBridge(ServerLevel sl, Vec3 goal) {
        if (dir == null || mob.m_20069_() || mob.m_20077_()) { mode = null; return; }
        BlockPos feet = DigPlanner.feetOf(mob);
        if (!feet.equals(lastFeet)) { lastFeet = feet; idleTicks = 0; }
        double dx = goal.f_82479_ - mob.m_20185_();
        double dz = goal.f_82481_ - mob.m_20189_();
        // Stops after 80 ticks on one block, at the build limit, or within 1.5 blocks horizontally
        // of the goal (2.25 is 1.5 squared).
        if (++idleTicks > 80 || placed >= SZConfig.MAX_BUILD_BLOCKS.get() || dx * dx + dz * dz < 2.25) {
            mode = null;
            return;
        }
        BlockPos front = feet.m_121945_(dir);
        if (isSolid(sl, front.m_7494_()) || blocksFeet(sl, front)) { mode = null; return; }
        BlockPos support = front.m_7495_();
        mob.m_21563_().m_24946_(support.m_123341_() + 0.5, support.m_123342_() + 1.0, support.m_123343_() + 0.5);
        if (!isSolid(sl, support)) {
            mob.m_21573_().m_26573_();
            // One scaffold per 8 ticks and only while standing, so the zombie is on firm ground
            // when it reaches over the edge.
            if (mob.m_20096_() && --actionTimer.ticks <= 0) {
                actionTimer.ticks = 8;
                if (!Scaffolding.place(sl, support, mob)) { mode = null; return; }
                placed++;
                mob.m_6674_(InteractionHand.MAIN_HAND);
            }
            return;
        }
        // Once something was placed, the bridge ends where the scaffolding ends.
        boolean onScaffold = sl.m_8055_(feet.m_7495_()).m_60713_(ModBlocks.ROTTEN_SCAFFOLD.get())
                || sl.m_8055_(support).m_60713_(ModBlocks.ROTTEN_SCAFFOLD.get());
        // After the first placement, solid ground that is not scaffolding means the gap is
        // crossed.
        if (placed > 0 && !onScaffold) { mode = null; return; }
        mob.m_21566_().m_6849_(front.m_123341_() + 0.5, front.m_123342_(), front.m_123343_() + 0.5, 0.7);
    }

    private void tickTunnel(ServerLevel sl) {
        List<BlockPos> path = route;
        if (path == null || tunnelGoal == null || breaks >= MAX_TUNNEL_BREAKS
                || mob.m_20069_() || mob.m_20077_()) {
            mode = null;
            return;
        }
        LivingEntity target = mob.m_5448_();
        if (target != null) {
            // The target has moved away from where the route leads.
            if (target.m_20183_().m_123331_(tunnelGoal) > 36.0) { mode = null; return; }
            // Close and in sight: fight instead.
            if (mob.m_20280_(target) < 3.0 && mob.m_21574_().m_148306_(target)) { mode = null; return; }
        }
        BlockPos feet = DigPlanner.feetOf(mob);
        // Advance past the furthest route cell the zombie stands on.
        if (mob.m_20096_()) {
            // Scans from the far end so a zombie that skipped ahead along the route resumes from
            // the furthest cell it reached, never going back before routeIndex.
            for (int i = path.size() - 1; i >= routeIndex; i--) {
                if (path.get(i).equals(feet)) {
                    routeIndex = i + 1;
                    stepTicks = 0;
                    jumpFrom = null;
                    break;
                }
            }
        }
        if (routeIndex >= path.size()) { mode = null; return; }
        BlockPos from = path.get(routeIndex - 1);
        BlockPos to = path.get(routeIndex);
        stepTicks++;
        // Manhattan distance over 2 from the step's start means the zombie is no longer on the
        // route.
        if (feet.m_123333_(from) > 2) { mode = null; return; }   // knocked off the route

        boolean straight = from.m_123341_() == to.m_123341_() && from.m_123343_() == to.m_123343_();
        int dy = to.m_123342_() - from.m_123342_();
        // Cells that must be open for this step.
        BlockPos[] toClear;
        if (straight) {
            // A straight step down digs out the cell it drops into; a straight step up only needs
            // headroom two above the current cell, since the zombie pillars into it.
            toClear = dy < 0 ? new BlockPos[]{to} : new BlockPos[]{from.m_6630_(2)};
        } else if (dy > 0) {
            // A diagonal climb needs the headroom over the starting cell plus both body cells of
            // the next one.
            toClear = new BlockPos[]{from.m_6630_(2), to.m_7494_(), to};
        } else if (dy < 0) {
            // A step down needs three open cells over the landing so the zombie can walk out and
            // drop without hitting its head.
            toClear = new BlockPos[]{to.m_6630_(2), to.m_7494_(), to};
        } else {
            toClear = new BlockPos[]{to.m_7494_(), to};
        }
        for (BlockPos pos : toClear) {
            if (!isSolid(sl, pos)) continue;
            // Digging straight down only works when the zombie stands on the centre of the cell;
            // off-centre it would be standing beside the hole.
            if (straight && dy < 0 && !isCentered(from)) { stepToCenter(from); return; }
            BlockState state = sl.m_8055_(pos);
            // A new cell, or one whose state changed since the last swing, is checked again before
            // it is hammered.
            if (!pos.equals(workPos) || state != workState) {
                if (BlockBreaker.touchesFluid(sl, pos) || !BlockBreaker.canBreak(mob, sl, pos)) {
                    // Remember the cell and plan around it.
                    forbidden.add(pos.m_121878_());
                    // Clearing the cooldown lets a new route be searched as soon as the goal next
                    // runs its start check.
                    nextTunnelSearch = 0L;
                    mode = null;
                    return;
                }
                workPos = pos.m_7949_();
                workState = state;
            }
            // Same budget as a single break: 100 ticks plus twice the expected break time, counted
            // since the last break or route step.
            if (stepTicks > 100 + (int) (2.0F / BlockBreaker.progressPerTick(mob, sl, pos, state))) {
                giveUpTunnel();
                return;
            }
            if (hitBlock(sl, pos, state)) {
                breaks++;
                stepTicks = 0;
            }
            return;
        }
        if (stepTicks > MAX_TICKS_TO_WALK_A_STEP) { giveUpTunnel(); return; }

        // No floor under the next cell: fill it with scaffolding.
        BlockPos floor = to.m_7495_();
        if (!straight && !isSolid(sl, floor)) {
            if (!Roles.enabled()) { giveUpTunnel(); return; }
            mob.m_21573_().m_26573_();
            mob.m_21563_().m_24946_(floor.m_123341_() + 0.5, floor.m_123342_() + 0.5, floor.m_123343_() + 0.5);
            // Placing into the zombie's own box would fail, so it first steps back to the centre
            // of the cell it came from.
            if (mob.m_20191_().m_82381_(new AABB(floor))) { stepToCenter(from); return; }
            if (--actionTimer.ticks > 0) return;
            actionTimer.ticks = 6;
            // Scaffolding cannot go where an entity blocks it, so other zombies are pushed out
            // first and the placement retried on a later tick.
            if (!sl.m_45752_(ModBlocks.ROTTEN_SCAFFOLD.get().m_49966_(), floor,
                    CollisionContext.m_82749_())) {
                shoveAside(sl, floor);
                return;
            }
            if (!Scaffolding.place(sl, floor, mob)) { giveUpTunnel(); return; }
            placed++;
            stepTicks = 0;
            mob.m_6674_(InteractionHand.MAIN_HAND);
            return;
        }
        if (straight) {
            if (dy > 0) {
                climbOneBlock(sl);
            } else if (mob.m_20096_() && feet.equals(from) && stepTicks > 40) {
                giveUpTunnel();
            }
            return;
        }
        mob.m_21563_().m_24946_(to.m_123341_() + 0.5, to.m_123342_() + 1.0, to.m_123343_() + 0.5);
        mob.m_21566_().m_6849_(to.m_123341_() + 0.5, to.m_123342_(), to.m_123343_() + 0.5, 0.8);
        // After building, other zombies crowding the next cell are shoved so this one can move in.
        if (placed > 0) shoveAside(sl, to);
        // Jumps only when blocked horizontally on the ground, so a step up is climbed rather than
        // hopped over at every tick.
        if (dy > 0 && mob.m_20096_() && mob.f_19862_) mob.m_21569_().m_24901_();
    }

    /** Push other zombies out of {@code cell}. */
    private void shoveAside(ServerLevel sl, BlockPos cell) {
        Vec3 center = Vec3.m_82539_(cell);
        for (Mob other : sl.m_6443_(Mob.class, new AABB(cell), m -> m != mob && ZombieMind.get(m) != null)) {
            Vec3 away = new Vec3(other.m_20185_() - center.f_82479_, 0.0, other.m_20189_() - center.f_82481_);
            // A zombie standing at the cell's exact centre has no direction away from it, so a
            // random one is used.
            if (away.m_82556_() < 0.0001) {
                away = new Vec3(mob.m_217043_().m_188500_() - 0.5, 0.0, mob.m_217043_().m_188500_() - 0.5);
            }
            // Each shove is a 0.2-block horizontal push.
            away = away.m_82541_().m_82490_(0.2);
            other.m_5997_(away.f_82479_, 0.0, away.f_82481_);
        }
    }

    private void giveUpTunnel() {
        mode = null;
        nextTunnelSearch = mob.m_9236_().m_46467_() + 200L;
    }

    private boolean isCentered(BlockPos pos) {
        return Mth.m_144952_(pos.m_123341_() + 0.5 - mob.m_20185_())
                + Mth.m_144952_(pos.m_123343_() + 0.5 - mob.m_20189_()) <= 0.04;
    }

    private void stepToCenter(BlockPos pos) {
        mob.m_21566_().m_6849_(pos.m_123341_() + 0.5, mob.m_20186_(), pos.m_123343_() + 0.5, 0.6);
    }

    private boolean isSolid(Level level, BlockPos pos) {
        return !level.m_8055_(pos).m_60742_(level, pos, CollisionContext.m_82750_(mob)).m_83281_();
    }

    /** Solid above slab height, so it cannot simply be walked onto. */
    private boolean blocksFeet(Level level, BlockPos pos) {
        VoxelShape shape = level.m_8055_(pos).m_60742_(level, pos, CollisionContext.m_82750_(mob));
        // Shapes up to 0.6 high, such as slabs, can be stepped onto and are not treated as
        // blocking.
        return !shape.m_83281_() && shape.m_83297_(Direction.Axis.Y) > 0.6;
    }

    /** An open cell worth bridging: fluid, or air with nothing under it. */
    private boolean isGap(Level level, BlockPos pos) {
        // Lava is only bridged when the config allows it.
        if (isSolid(level, pos) || (!SZConfig.bridgeLava() && Scaffolding.overLava(level, pos))) return false;
        // Fluid counts as a gap whether or not there is ground under it; air only with no solid
        // block below.
        return !level.m_6425_(pos).m_76178_() || !isSolid(level, pos.m_7495_());
    }

    @Nullable
    private BlockPos firstSolid(Level level, BlockPos... column) {
        for (BlockPos pos : column) {
            if (isSolid(level, pos)) return pos;
        }
        return null;
    }

    /** The horizontal direction toward (dx, dz), plus the other axis when both are significant. */
    private static List<Direction> towards(double dx, double dz) {
        Direction primary = Direction.m_122366_(dx, 0, dz);
        // When one axis is within half a block, only the main direction is tried.
        if (Math.min(Math.abs(dx), Math.abs(dz)) <= 0.5) return List.of(primary);
        Direction secondary = Math.abs(dx) > Math.abs(dz)
                ? (dz > 0.0 ? Direction.SOUTH : Direction.NORTH)
                : (dx > 0.0 ? Direction.EAST : Direction.WEST);
        return List.of(primary, secondary);
    }
}
