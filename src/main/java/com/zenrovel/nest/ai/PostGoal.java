package com.zenrovel.nest.ai;

import com.zenrovel.ai.BlockBreaker;
import com.zenrovel.ai.HordeCall;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.nest.GateControl;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.OpSafety;
import com.zenrovel.nest.build.Anchors;
import com.zenrovel.nest.build.NestLayout;

import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps guards and lookouts at their posts. A guard also works the gate: it breaks the seal open when
 * {@link GateControl} says the gate needs opening, places the seal cell by cell when it needs sealing, and
 * otherwise holds its post and calls for help through {@link HordeCall} when something other than the seal
 * blocks the gateway.
 */
public class PostGoal extends Goal {
    private static final double AT_POST = 1.2;       // how close to the post counts as holding it
    private static final double AT_GATE = 0.4;       // how close to the gate spot the walk must get
    private static final double AT_GATE_WORK = 2.5;  // how close to the inside of the gate counts as at the gate
    private static final int WAIT_FOR_GUARDS = 200;  // how long to stand in the doorway for the others
    private static final int RECHECK = 10;
    private static final int HELP_EVERY = 400;       // ticks between calls for help

    private enum Mode { OPEN, SEAL, POST }

    private final PathfinderMob mob;
    private final ZombieMind mind;
    private final Trek trek;

    private Mode mode = Mode.POST;
    private int recheck;
    private int cell = -1;
    @Nullable private BlockPos spot; // walk target by the gate, kept until the walk gets stuck
    private int nextSwing;
    private int sealCooldown;
    private long sealWaitSince = -1;
    private long helpAt; // earliest time of the next call for help

    public PostGoal(PathfinderMob mob, ZombieMind mind) {
        this.mob = mob;
        this.mind = mind;
        this.trek = new Trek(mob);
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        NestLink link = mind.home;
        return link != null && !mob.m_20159_() && mob.m_5448_() == null
                && ((link.job == Job.GUARD && link.phase == NestLink.Phase.GUARD_POST)
                    || (link.job == Job.LOOKOUT && link.phase == NestLink.Phase.LOOKOUT_POST))
                // While arming, the post is not held
                && (this.mode != Mode.POST || link.armUntil <= mob.m_9236_().m_46467_());
    }

    @Override
    public boolean m_8045_() {
        // Continuing uses the same checks as starting, so a change of job or phase, a target or
        // riding ends the goal at once.
        return this.m_8036_();
    }

    @Override
    public boolean m_183429_() { return true; }

    @Override
    public void m_8056_() {
        this.recheck = 0;
        this.cell = -1;
        this.spot = null;
        this.sealWaitSince = -1;
    }

    @Override
    public void m_8041_() {
        mob.m_21573_().m_26573_();
        this.trek.reset();
        this.cell = -1;
        NestLink link = mind.home;
        Nest nest = link != null && mob.m_9236_() instanceof ServerLevel level
                ? NestManager.byId(level, link.nestId) : null;
        // Any gate cell claimed here must be released on stop, or no other guard could claim it.
        if (nest != null) GateControl.release(nest, mob); // free any gate claim
        if (this.mind.task == ZombieMind.Activity.UNSEAL || this.mind.task == ZombieMind.Activity.SEAL) this.mind.task = null;
    }

    @Override
    public void m_8037_() {
        NestLink link = mind.home;
        if (link == null || !(mob.m_9236_() instanceof ServerLevel level)) return;
        Nest nest = NestManager.byId(level, link.nestId);
        // Nothing to do until the nest's layout is ready
        NestLayout layout = nest != null ? NestManager.layoutIfReady(nest) : null;
        if (layout == null) return;
        Anchors anchors = layout.anchors();

        // Lookouts never work the gate; they hold their own anchor, or the inside of the gate without one.
        if (link.job == Job.LOOKOUT) {
            hold(anchors.lookout != null ? anchors.lookout : anchors.gateInside, anchors, ZombieMind.Activity.LOOKOUT);
            return;
        }

        // Reclassify the gate only while not working a cell
        if (--this.recheck <= 0 && this.cell < 0) {
            this.recheck = RECHECK;
            Mode before = this.mode;
            this.mode = GateControl.needsOpening(level, nest, layout) ? Mode.OPEN
                    : GateControl.needsSealing(level, nest, layout) ? Mode.SEAL : Mode.POST;
            // On a mode change the old gate claim, the seal wait timer and the chosen spot are
            // dropped so the new mode starts fresh.
            if (this.mode != before) {
                GateControl.release(nest, mob);
                this.sealWaitSince = -1;
                this.spot = null;
            }
        }

        switch (this.mode) {
            case OPEN -> open(level, nest, layout);
            case SEAL -> seal(level, nest, layout);
            case POST -> {
                BlockPos stake = post(level, nest, anchors);
                link.post = stake;
                hold(stake, anchors, ZombieMind.Activity.GUARD);
                callIfBlocked(level, nest, layout);
            }
        }
    }

    private void open(ServerLevel level, Nest nest, NestLayout layout) {
        this.mind.task = ZombieMind.Activity.UNSEAL;
        if (!atGate(layout)) {
            this.trek.to(gateSpot(level, layout));
            this.trek.tick(1.0, AT_GATE);
            // Far from the gate with no cell claimed, this tick is spent walking; if a cell is
            // already claimed, work on it goes on while walking back.
            if (this.cell < 0) return;
        } else {
            mob.m_21573_().m_26573_();
        }

        if (this.cell < 0) {
            this.cell = GateControl.claimOpen(level, nest, layout, mob);
            this.nextSwing = 0;
            if (this.cell < 0) {
                // No cell to open: watch the approach
                lookOut(layout.anchors());
                return;
            }
        }
        BlockPos target = layout.anchors().sealCells.get(this.cell);
        BlockState there = NestAccess.state(level, target);
        // The cell is given up once its block no longer matches the seal, whether broken by
        // someone else or replaced.
        if (there == null || there != layout.gateSeal()) {
            // The seal is no longer in this cell
            this.cell = -1;
            return;
        }
        mob.m_21563_().m_24946_(target.m_123341_() + 0.5, target.m_123342_() + 0.5, target.m_123343_() + 0.5);
        if (--this.nextSwing <= 0) {
            // A swing every 12 to 19 ticks, randomised so several guards do not swing in step.
            this.nextSwing = 12 + mob.m_217043_().m_188503_(8);
            mob.m_6674_(InteractionHand.MAIN_HAND);
            BlockBreaker.playHitSound(level, target, there);
        }
        // Breaking and swinging are separate: hit advances progress every tick, and the swing is
        // only for looks and sound.
        if (BlockBreaker.hit(level, target, 0.05F)) {
            GateControl.open(level, nest, layout, this.cell, mob);
            this.cell = -1;
            // Resetting recheck makes the next tick classify the gate again, after a cell has been
            // opened.
            this.recheck = 0;
        }
    }

    private void seal(ServerLevel level, Nest nest, NestLayout layout) {
        this.mind.task = ZombieMind.Activity.SEAL;
        if (!atGate(layout)) {
            this.trek.to(gateSpot(level, layout));
            this.trek.tick(1.0, AT_GATE);
            return;
        }
        mob.m_21573_().m_26573_();
        long now = level.m_46467_();
        if (this.sealWaitSince < 0) this.sealWaitSince = now;
        lookOut(layout.anchors());

        // Wait for the other guards to get inside, but no longer than WAIT_FOR_GUARDS ticks
        if (now - this.sealWaitSince < WAIT_FOR_GUARDS && !allGuardsIn(level, nest, layout)) return;

        // One seal cell per cooldown
        if (--this.sealCooldown > 0) return;
        int face = GateControl.claimSeal(level, nest, layout, mob);
        if (face < 0) {
            this.recheck = 0; // nothing left to claim: reclassify the gate
            return;
        }
        BlockPos target = layout.anchors().sealCells.get(face);
        mob.m_21563_().m_24946_(target.m_123341_() + 0.5, target.m_123342_() + 0.5, target.m_123343_() + 0.5);
        mob.m_6674_(InteractionHand.MAIN_HAND);
        GateControl.seal(level, nest, layout, face, mob);
        // The cooldown is counted down only after the wait above, so cells go in one every 15
        // ticks once sealing starts.
        this.sealCooldown = GateControl.SEAL_TICKS;
    }

    /** Whether every other living guard of the nest is inside the gate. */
    private boolean allGuardsIn(ServerLevel level, Nest nest, NestLayout layout) {
        for (Nest.LiveEntry p : nest.live) {
            if (p.job != Job.GUARD || p.uuid.equals(mob.m_20148_())) continue;
            Entity fellow = level.m_8791_(p.uuid);
            // Missing or dead guards are skipped so that they do not hold the seal open.
            if (fellow == null || !fellow.m_6084_()) continue;
            if (!inside(fellow, layout)) return false;
        }
        return true;
    }

    /** A free spot just inside the bottom row of seal cells, nearest to this mob. Kept until the walk gets
     *  stuck; the spot that got stuck is then picked only if nothing else is free. */
    private BlockPos gateSpot(ServerLevel level, NestLayout layout) {
        if (this.spot != null && !this.trek.stuck()) return this.spot;
        BlockPos prev = this.spot;
        // The outermost seal row is the largest local z and the floor is the lowest local y; the
        // spots lie one block past outerZ, on the inside.
        int outerZ = Integer.MIN_VALUE;
        int floorY = Integer.MAX_VALUE;
        for (BlockPos c : layout.anchors().sealCells) {
            BlockPos L = layout.frame.toLocal(c);
            outerZ = Math.max(outerZ, L.m_123343_());
            floorY = Math.min(floorY, L.m_123342_());
        }
        BlockPos best = layout.anchors().gateInside; // fallback
        double bestD = Double.MAX_VALUE;
        for (BlockPos c : layout.anchors().sealCells) {
            BlockPos L = layout.frame.toLocal(c);
            if (L.m_123342_() != floorY) continue; // bottom row only
            BlockPos spot = layout.frame.toWorld(new BlockPos(L.m_123341_(), floorY, outerZ + 1));
            BlockState feetS = NestAccess.state(level, spot);
            BlockState headS = NestAccess.state(level, spot.m_7494_());
            // A stuck spot gets 1000 added to its squared distance, so it is picked again only if
            // no other free spot is found.
            double score = mob.m_20238_(Vec3.m_82539_(spot)) + (spot.equals(prev) ? 1000 : 0);
            if (feetS != null && headS != null
                    && OpSafety.airLike(feetS) && OpSafety.airLike(headS) // room to stand
                    && score < bestD) {
                best = spot;
                bestD = score;
            }
        }
        this.spot = best;
        // Without a reset the fresh spot would be judged stuck at once from the old walk.
        this.trek.reset(); // a fresh target gets a fresh stuck judgement
        return this.spot;
    }

    /** Inside the gate and within AT_GATE_WORK of its inner anchor. */
    private boolean atGate(NestLayout layout) {
        return inside(this.mob, layout)
                && this.mob.m_20238_(Vec3.m_82539_(layout.anchors().gateInside)) <= AT_GATE_WORK * AT_GATE_WORK;
    }

    private static boolean inside(Entity e, NestLayout layout) {
        int outerZ = Integer.MIN_VALUE;
        for (BlockPos c : layout.anchors().sealCells) {
            outerZ = Math.max(outerZ, layout.frame.toLocal(c).m_123343_());
        }
        // Inside means local z beyond the outermost seal cell, the same side as the spots that
        // gateSpot picks.
        return layout.frame.toLocal(e.m_20183_()).m_123343_() > outerZ;
    }

    private BlockPos post(ServerLevel level, Nest nest, Anchors anchors) {
        List<BlockPos> posts = anchors.guardPosts;
        if (posts.isEmpty()) return anchors.gateInside;
        int order = 0;
        for (Nest.LiveEntry p : nest.live) {
            // A guard's order is the number of guards present in the level listed before it in
            // nest.live; with more guards than posts they share posts by modulo, e.g. order 5 with
            // 3 posts gives post 2.
            if (p.uuid.equals(mob.m_20148_())) break;
            if (p.job != Job.GUARD) continue;
            // only guards present in the level count towards the post order
            if (level.m_8791_(p.uuid) == null) continue;
            order++;
        }
        return posts.get(order % posts.size());
    }

    private void hold(BlockPos stake, Anchors anchors, ZombieMind.Activity task) {
        // Only a free task or another nest activity is overwritten, so tasks outside the nest's
        // activities are kept.
        if (this.mind.task == null || NestPopulation.isNestActivity(this.mind.task)) this.mind.task = task;
        this.trek.to(stake);
        if (this.trek.tick(0.9, AT_POST)) lookOut(anchors); // waiting on the stake faces the approach, not a wall
    }

    /** Look out through the gate, at eye height. */
    private void lookOut(Anchors anchors) {
        Vec3 outward = Vec3.m_82512_(anchors.gateOutside).m_82546_(Vec3.m_82512_(anchors.gateInside));
        // The look target lies 8 blocks out along the inside-to-outside gate line, held at the
        // mob's own eye height.
        Vec3 eyeball = mob.m_20182_().m_82549_(outward.m_82541_().m_82490_(8));
        mob.m_21563_().m_24946_(eyeball.f_82479_, mob.m_20188_(), eyeball.f_82481_);
    }

    /** While the gate is meant to be open, call for help at most every HELP_EVERY ticks if a seal cell
     *  is blocked by something other than the seal. */
    private void callIfBlocked(ServerLevel level, Nest nest, NestLayout layout) {
        long now = level.m_46467_();
        // Calls are made only while the gate should be open and at most once per HELP_EVERY ticks;
        // the timer is reset even when nothing is blocked.
        if (GateControl.wantSealed(level.m_46468_()) || now < this.helpAt) return;
        this.helpAt = now + HELP_EVERY;
        BlockPos wall = blockedCell(level, layout);
        if (wall != null)
            HordeCall.callForHelp(mob, Vec3.m_82512_(wall), true);
    }

    /** First seal cell holding something that is neither air nor the seal, if any. */
    @Nullable
    private static BlockPos blockedCell(ServerLevel level, NestLayout layout) {
        for (BlockPos c : layout.anchors().sealCells) {
            BlockState s = NestAccess.state(level, c);
            if (s != null && !OpSafety.airLike(s) && s != layout.gateSeal()) return c;
        }
        return null;
    }
}
