package com.zenrovel.nest.ai;

import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.JailerZombie;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.nest.village.Conversion;
import com.zenrovel.nest.village.Handover;
import com.zenrovel.nest.village.Pens;
import com.zenrovel.nest.village.Zoo;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps the pens: hands captives over at the gates, gets them turned, picks up strays,
 * feeds, and otherwise walks the line of cells, standing a while at each gate.
 * <p>
 * She waits on the ground in front of each gate and faces the gate itself.
 */
public class WardenGoal extends Goal {

    /** Ticks held at each gate. */
    public static final int STAND = 200;
    /** Close enough to a stop to be holding it. */
    public static final double REACH = 1.2;
    /**
     * Walking speed passed to the trek on every stop, gate, stray, captive and feed spot alike.
     */
    public static final double SPEED = 1.0;

    /** Ticks she holds still at a gate during a handover. */
    public static final int UNLOCK_SHOW = 30;
    /** How close counts as at a feed spot, measured flat. */
    public static final double FEED_REACH = 0.4;
    /** Close enough to reach a stray or a captive being turned. */
    public static final double PICK_REACH = 2.0;

    /** Ticks after spotting a stray before she gives up on it. */
    public static final int PICK_GIVE_UP = 20 * 20;

    /**
     * The zombie this goal drives; the goal owns her MOVE and LOOK controls while it runs.
     */
    private final JailerZombie mob;
    /**
     * Repaths every 20 ticks; its target is compared before each call so a stop already set is not
     * restarted.
     */
    private final Trek walk;
    /**
     * Where she is heading this tick; set by pick() and cleared after a pickup, a toss or a stuck
     * feed spot, so the next pick chooses again.
     */
    @Nullable
    private BlockPos to;
    /** The gate she is stopping at, so she can face it ({@link #face()}). */
    @Nullable
    private BlockPos gateAt;
    /**
     * Chosen afresh on every start and continue check, so a higher job (handover first, patrol
     * last) takes over at once.
     */
    @Nullable
    private Mode mode;
    /** The captive being turned. */
    @Nullable
    private Mob convertee;

    /**
     * Game tick when she leaves the current patrol gate; -1 until she first reaches it, so the
     * stand is timed from arrival and not from leaving the previous gate.
     */
    private long standUntil = -1;
    /** Until when she holds still at the gate; -1 when she is not holding. */
    private long unlockUntil = -1;

    /** Which cell she is stopped at. */
    private int gate;

    /** What she is carrying to feed. */
    private final List<ItemStack> carried = new ArrayList<>();

    /** Which of the {@link Zoo#tossSpots} to try next. */
    private int feedSpot;

    /** Which toss spots missed on this visit, one bit each ({@link #feedSpot}). */
    private int feedTried;

    /** The stray she is after, if any, with when she first spotted it and when she last looked. */
    @Nullable
    private ItemEntity stray;
    /**
     * When the current stray was first spotted; the give-up time counts from here, not from the
     * last look.
     */
    private long strayFrom;
    /**
     * Earliest tick for the next stray search: 100 ticks after a search, 20 after a pickup.
     */
    private long strayLook;

    /** Strays she gave up on, so she does not pick them again. Not saved. */
    private final Set<UUID> strayGivenUp = new HashSet<>();

    /**
     * Listed in the order pick() tries them.
     */
    private enum Mode {
        /** A captive at a pen gate, or the cell set aside for her. */
        HANDOVER,
        /** A captive to be turned. Go to it. */
        CONVERT,
        /** A stray to pick up. */
        PICKUP,
        /** Carrying food, or feeding is due. */
        FEED,
        /** Nothing to do but walk the line of cells. */
        PATROL
    }

    /**
     * Claims MOVE and LOOK so that other goals using either wait while this one runs.
     */
    public WardenGoal(JailerZombie mob) {
        this.mob = mob;
        this.walk = new Trek(mob).repathEvery(20);
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /**
     * The home link, but only while it is in the PENS phase; any other phase gives null and the
     * goal does nothing.
     */
    @Nullable
    private NestLink link() {
        ZombieMind mind = ZombieMind.get(mob);
        NestLink link = mind == null ? null : mind.home;
        return link == null || link.phase != NestLink.Phase.PENS ? null : link;
    }

    /** Choose what to do. Nothing while she has a live target or is riding. */
    @Nullable
    private Mode pick() {
        NestLink link = link();
        if (link == null) {
            return null;
        }
        // Also stops while she rides, since the trek cannot steer a mount.
        if (mob.m_5448_() != null && mob.m_5448_().m_6084_() || mob.m_20159_()) {
            return null;
        }
        if (!(mob.m_9236_() instanceof ServerLevel level)) {
            return null;
        }
        Nest nest = NestManager.byId(level, link.nestId);
        if (nest == null) {
            return null;
        }
        // pens may be null; fenced is then false, and every branch below that touches pens is
        // guarded by it.
        Pens pens = Pens.of(nest, NestManager.layoutCached(nest));
        boolean fenced = pens != null && pens.done(nest);

        // A captive waiting at a gate. Only once the pens are done.
        BlockPos front = fenced ? Handover.gateFor(nest, pens) : null;
        // The inner loop keeps the last gate whose front matches; gateAt stays null if none does,
        // and face() then does nothing.
        if (front != null) {
            to = front;
            // Remember which gate, so she can face it.
            gateAt = null;
            for (int i = 0; i < pens.cells(); i++) {
                if (pens.gateFront(i).equals(front)) {
                    gateAt = pens.gate(i);
                }
            }
            return Mode.HANDOVER;
        }
        // The cell set aside for her own conversion.
        int own = fenced ? Conversion.gateFor(nest.id, mob.m_20148_()) : -1;
        // The bound check also guards a cell index past the current pens; -1 means no cell is set
        // aside.
        if (own >= 0 && own < pens.cells()) {
            to = pens.gateFront(own);
            gateAt = pens.gate(own);
            return Mode.HANDOVER;
        }

        // A captive waiting to be turned.
        convertee = fenced ? Conversion.captiveFor(level, nest.id, mob.m_20148_()) : null;
        if (convertee != null) {
            to = convertee.m_20183_();
            gateAt = null;
            return Mode.CONVERT;
        }

        // A stray comes before feeding. Give up on one chased too long.
        long now = level.m_46467_();
        // A despawned stray is simply dropped; a live one chased past PICK_GIVE_UP (400 ticks) is
        // remembered so Zoo.stray skips it from then on.
        if (stray != null && (!stray.m_6084_() || now - strayFrom > PICK_GIVE_UP)) {
            if (stray.m_6084_()) {
                strayGivenUp.add(stray.m_20148_());
            }
            stray = null;
        }
        // Searching only every 100 ticks keeps this scan out of the per-tick start check.
        if (stray == null && now >= strayLook) {
            strayLook = now + 100;
            stray = Zoo.stray(level, nest, strayGivenUp);
            strayFrom = now;
        }
        if (stray != null) {
            to = stray.m_20183_();
            gateAt = null;
            return Mode.PICKUP;
        }

        // Feed when she carries something or feeding is due.
        List<BlockPos> throwAt = carried.isEmpty() && !Zoo.feedDue(level, nest)
                ? List.of() : Zoo.tossSpots(nest);

        if (!throwAt.isEmpty()) {
            // floorMod keeps the index in range when there are fewer spots than feedSpot counts
            // to, e.g. 2 spots with feedSpot 2 gives spot 0.
            to = throwAt.get(Math.floorMod(feedSpot, throwAt.size()));
            gateAt = null;
            return Mode.FEED;
        }
        // Nothing to feed, so the next feed round starts again from the first spot with no misses.
        feedSpot = 0;
        feedTried = 0;

        // No patrol until the pens are done.
        if (!fenced) {
            return null;
        }
        // Moves on one cell only after the stand has run out; with 4 cells, gate 3 wraps to 0.
        if (standUntil >= 0 && now >= standUntil) {
            gate = (gate + 1) % pens.cells();
            standUntil = -1;
        }
        // floorMod again in case the number of cells shrank since gate was set.
        to = pens.gateFront(Math.floorMod(gate, pens.cells()));
        gateAt = pens.gate(Math.floorMod(gate, pens.cells()));
        return Mode.PATROL;
    }

    @Override
    public boolean m_8036_() {
        mode = pick();
        return mode != null;
    }

    /**
     * Re-picking every tick lets a new captive or stray interrupt a patrol part way through.
     */
    @Override
    public boolean m_8045_() {
        return m_8036_();
    }

    /**
     * Clears the hold so a handover that restarts later shows the full hold again.
     */
    @Override
    public void m_8041_() {
        walk.reset();
        mob.m_21573_().m_26573_();
        mob.setAct((byte) 0);
        unlockUntil = -1;
    }

    /** Move on to the next of the three feed spots. */
    private void nextSpot() {
        feedSpot = Math.floorMod(feedSpot + 1, 3);
    }

    /** Face the gate she is stopped at. */
    private void face() {
        if (gateAt == null) {
            return;
        }
        mob.m_21563_().m_24964_(Vec3.m_82512_(gateAt));
    }

    /**
     * Runs every tick, so the hold and stand timers are never skipped.
     */
    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8037_() {
        // Also skips the tick after to is cleared, until the next pick sets a stop.
        if (to == null || mode == null || !(mob.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // Holding still at the gate.
        long now = level.m_46467_();
        // While the hold lasts nothing else runs, not even a higher-priority mode picked in the
        // meantime.
        if (now < unlockUntil) {
            mob.m_21573_().m_26573_();
            mob.setAct((byte) 3);
            face();
            return;
        }
        // Anything other than a handover ends the hold.
        if (mode != Mode.HANDOVER) {
            unlockUntil = -1;
        }
        // She only walks to and watches the captive; the turning itself happens outside this goal.
        if (mode == Mode.CONVERT && convertee != null) {
            if (mob.m_20270_(convertee) <= PICK_REACH) {
                mob.m_21573_().m_26573_();
                mob.m_21563_().m_148051_(convertee);
            } else {
                if (!to.equals(walk.target())) {
                    walk.to(to);
                }
                walk.tick(SPEED, REACH);
            }
            mob.setAct((byte) 0);
            return;
        }
        if (mode == Mode.PICKUP && stray != null) {
            if (mob.m_20270_(stray) <= PICK_REACH) {
                mob.m_21573_().m_26573_();
                mob.m_21563_().m_148051_(stray);
                // to is cleared after the pickup so this tick ends with no target, and the next
                // pick starts over.
                Zoo.pickUp(mob, stray, carried);
                stray = null;
                to = null;
                // Look for the next stray soon.
                strayLook = now + 20;
            } else {
                if (!to.equals(walk.target())) {
                    walk.to(to);
                }
                // Stops the trek at 1.5 blocks, inside PICK_REACH, so she does not halt just out
                // of reach.
                walk.tick(SPEED, 1.5);
            }
            mob.setAct((byte) 0);
            return;
        }
        Vec3 at = Vec3.m_82539_(to);
        // Feed spots are measured flat, ignoring height.
        double dist = mode == Mode.FEED
                ? Math.sqrt(Math.pow(mob.m_20185_() - at.f_82479_, 2) + Math.pow(mob.m_20189_() - at.f_82481_, 2))
                : mob.m_20182_().m_82554_(at);
        double reach = mode == Mode.FEED ? FEED_REACH : REACH;

        // Cannot get to this feed spot: try the next one.
        if (mode == Mode.FEED && dist > reach && walk.stuck()) {
            nextSpot();
            walk.reset();
            to = null;
            return;
        }

        // Near the gate for a handover: stop, face it and hold.
        if (mode == Mode.HANDOVER && dist <= 2.5) {
            mob.m_21573_().m_26573_();
            mob.setAct((byte) 3);
            face();
            // Only the first arrival starts the 30 tick hold; further ticks inside 2.5 keep
            // holding without pushing the end back.
            if (unlockUntil < 0) {
                unlockUntil = now + UNLOCK_SHOW;
            }
            return;
        }

        // Act values: 1 walking a patrol, 2 standing at a patrol gate, 3 holding at a gate, 0
        // otherwise.
        if (dist > reach) {
            if (!to.equals(walk.target())) {
                walk.to(to);
            }
            walk.tick(SPEED, reach);
            mob.setAct(mode == Mode.PATROL ? (byte) 1 : (byte) 0);
            return;
        }
        mob.m_21573_().m_26573_();
        mob.setAct(mode == Mode.PATROL ? (byte) 2 : (byte) 0);

        if (mode == Mode.PATROL) {
            face();
        }

        switch (mode) {
            case FEED -> {
                NestLink link = link();
                Nest nest = link == null ? null : NestManager.byId(level, link.nestId);
                Extra x = nest == null ? null : Zoo.room(nest);
                if (x != null) {
                    mob.m_21563_().m_24964_(
                            Zoo.point(Zoo.frame(x), 0.0, 1.0, 5.0));
                }
                to = null;
                // A toss that fails marks this spot's bit; e.g. spots 0 and 2 missed gives 0b101.
                if (nest != null && !Zoo.toss(level, nest, mob, carried)) {
                    feedTried |= 1 << Math.floorMod(feedSpot, 3);
                    // Only when all three spots have missed is the food placed; if placing also
                    // fails she starts on the spots again.
                    if (feedTried == 0b111) {
                        // All three spots missed: place the food instead.
                        feedTried = 0;
                        if (Zoo.place(level, nest, carried)) {
                            feedSpot = 0;
                            break;
                        }
                    }
                    nextSpot();
                    break;
                }
                // A good toss resets the round to the first spot.
                feedSpot = 0;
                feedTried = 0;
            }
            case PATROL -> {
                // The stand is timed from the first tick she stands at the gate; pick() moves her
                // on once it runs out.
                if (standUntil < 0) {
                    standUntil = level.m_46467_() + STAND;
                }
            }
            default -> {
            }
        }
    }
}
