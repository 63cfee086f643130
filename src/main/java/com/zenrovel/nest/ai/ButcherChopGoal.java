package com.zenrovel.nest.ai;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.ButcherZombie;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.build.kits.ExtraKit;
import com.zenrovel.nest.farm.Infirmary;
import com.zenrovel.nest.farm.Slaughterhouse;
import com.zenrovel.nest.forge.NestLarder;
import com.zenrovel.nest.secret.Extra;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps a butcher zombie at the chopping block of his nest's larder room.
 *
 * <p>Off shift he chops for a while, then rests. On a butchery shift he
 * chops in runs; after each run he carries a cut to the barrel beside the
 * block, rests briefly and starts the next run. While chopping on shift he
 * also fetches meat from the larder when the infirmary has hungry patients.
 */
public class ButcherChopGoal extends Goal {

    /**
     * CHOP works at the block, CARRY takes a cut to the barrel, REST pauses on shift before the
     * next run.
     */
    private enum Step { CHOP, CARRY, REST }

    /** Ticks between checks for the larder room; also the repath interval. */
    private static final int LOOK_EVERY = 10;

    /** Length of an off-shift chopping session. */
    private static final int RUN = 300;
    /** Range of ticks between chops. */
    private static final int CHOP_MIN = 40;
    private static final int CHOP_MAX = 80;
    /** Ticks of walking after which a stalled butcher gives up. */
    private static final int GIVE_UP = 200;
    /** Pause after an off-shift session. */
    private static final long REST = 900;
    /** Length range of a chopping run on shift (ticks). */
    public static final int DAY_RUN_MIN = 1000;
    public static final int DAY_RUN_MAX = 1400;
    /** Pause range between runs on shift (ticks). */
    public static final int DAY_REST_MIN = 100;
    public static final int DAY_REST_MAX = 180;
    /** Ticks the barrel stays open after a drop. */
    public static final int BARREL_OPEN = 20;
    /** Ticks between attempts to fetch meat for a patient while chopping on shift. */
    public static final int ASK_EVERY = 100;
    /** How long the butcher keeps feeding after fetching meat. */
    private static final long FEED_HOLD = 400;
    /** Pause before asking the larder again. */
    private static final long ASK_PAUSE = 600;
    /**
     * Reach distance for the spot in front of the block.
     */
    private static final double AT_SPOT = 0.6;
    /** Reach distance for the spot beside the barrel. */
    private static final double AT_BARREL = 0.8;

    private final ButcherZombie butcher;
    private int lookIn;
    private int ticks;
    private int nextChop;
    /** Ticks of chopping before this run ends. */
    private int run;
    /** Ticks spent walking without arriving, on shift. */
    private int away;
    private Step step = Step.CHOP;
    private int stepTicks;
    /** Length of the current rest between runs. */
    private int restFor;
    /** Game time before which this goal may not start again. */
    private long restUntil;
    /** Game time of the next allowed larder pull for feeding. */
    private long nextAsk;
    /**
     * Whether the current session started on shift; a mismatch with atWork() ends the goal.
     */
    private boolean day;
    /**
     * Set by reach() when a walk stalls; ends the goal, or in CARRY ends only the carry.
     */
    private boolean quit;
    /**
     * True only while a barrel this goal opened is still open.
     */
    private boolean opened;
    private @Nullable BlockPos spot;
    private @Nullable BlockPos block;
    private @Nullable BlockPos side;
    private @Nullable BlockPos barrel;

    public ButcherChopGoal(ButcherZombie butcher) {
        this.butcher = butcher;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    private static @Nullable NestLink link(ButcherZombie b) {
        ZombieMind mind = ZombieMind.get(b);
        return mind != null ? mind.home : null;
    }
    
    /**
     * True while the butcher's link is in the butchery phase (on shift).
     */
    private boolean atWork() {
        NestLink link = link(butcher);
        return link != null && link.phase == NestLink.Phase.BUTCHERY;
    }

    /**
     * The larder room he chops in, or null while he can't work there: not
     * inside the nest, neither roaming nor on shift, fighting, riding or
     * carrying meat, without a larder, or off shift while there is a herd.
     */
    private @Nullable Extra room() {
        NestLink link = link(butcher);
        if (link == null || !link.inside) return null;
        if (link.phase != NestLink.Phase.ROAM && link.phase != NestLink.Phase.BUTCHERY) return null;
        if (butcher.m_5448_() != null || butcher.m_20159_() || butcher.hasMeat()) return null;
        Nest n = NestLarder.larderOf(butcher);
        if (n == null) return null;
        // Off shift he only chops while there is no herd.
        if (link.phase != NestLink.Phase.BUTCHERY && n.larder.herd > 0) return null;
        return Slaughterhouse.larderRoom(n);
    }

    @Override
    public boolean m_8036_() {
        if (!(butcher.m_9236_() instanceof ServerLevel level)) return false;
        // Resetting lookIn makes the first check after the rest happen at once.
        if (level.m_46467_() < restUntil) {
            lookIn = 0;
            return false;
        }
        if (--lookIn > 0) return false;
        lookIn = LOOK_EVERY;
        Extra e = room();
        if (e == null) return false;
        // Slot 7 is the block, 1 the spot beside the barrel, 0 the barrel itself.
        block = e.spot(ExtraKit.SPOT_BLOCK);
        // He stands in front of the block, on the side its face points away from.
        spot = block != null && e.face != null ? block.m_121945_(e.face.m_122424_()) : null;
        side = e.spot(ExtraKit.SPOT_BUTCHER);
        barrel = e.spot(ExtraKit.SPOT_BARREL);
        day = atWork();
        return spot != null;
    }

    @Override
    public boolean m_8045_() {
        // Off shift a session ends after RUN ticks; on shift runs end inside the goal through
        // CARRY and REST.
        return spot != null && !quit && (day || ticks < RUN)
                && day == atWork() && room() != null; // a change of shift ends the goal
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8056_() {
        ticks = 0;
        away = 0;
        quit = false;
        step = Step.CHOP;
        run = day ? dayRun() : RUN;
        // The first chop comes CHOP_MIN ticks after arriving, not at random.
        nextChop = CHOP_MIN;
        setTask(true);
    }

    /** Length of a run on shift; a test override wins. */
    private int dayRun() {
        return SZConfig.testButcherRun > 0 ? SZConfig.testButcherRun
                : DAY_RUN_MIN + butcher.m_217043_().m_188503_(DAY_RUN_MAX - DAY_RUN_MIN + 1);
    }

    @Override
    public void m_8037_() {
        ticks++;
        if (spot == null || block == null) return;
        if (!(butcher.m_9236_() instanceof ServerLevel level)) return;
        switch (step) {
            case CHOP -> chop(level);
            case CARRY -> carry(level);
            case REST -> rest();
        }
    }

    private void chop(ServerLevel level) {
        // Tried every ASK_EVERY ticks of the run; a successful fetch gives meat, so room() then
        // fails and the goal ends.
        if (day && ticks % ASK_EVERY == 0 && fetchForPatient(level)) return;
        if (day && ticks >= run) {
            // The run is over: take a cut to carry to the barrel.
            Nest n = NestLarder.larderOf(butcher);
            // Without a larder nothing is held, and CARRY ends at once.
            if (n != null) butcher.holdCut(NestLarder.cutKind(level, n));
            step = Step.CARRY;
            stepTicks = 0;
            away = 0;
            return;
        }
        if (!reach(spot, AT_SPOT)) return;
        butcher.m_21563_().m_24946_(block.m_123341_() + .5, block.m_123342_() + 1.0, block.m_123343_() + .5);
        if (--nextChop <= 0) {
            // 40 to 80 ticks inclusive until the next chop.
            nextChop = CHOP_MIN + butcher.m_217043_().m_188503_(CHOP_MAX - CHOP_MIN + 1);
            butcher.m_6674_(InteractionHand.MAIN_HAND);
            level.m_5594_(null, block, SoundEvents.f_11688_, SoundSource.HOSTILE, 0.5f, 0.6f);
            SZConfig.testChops++;
        }
    }

    private void carry(ServerLevel level) {
        stepTicks++;
        if (side == null || barrel == null) {
            endCarry(level);
            return;
        }
        // Nothing left to carry: wait for the lid, then finish.
        if (!ButcherZombie.isCut(butcher.m_21206_())) {
            butcher.m_21563_().m_24964_(Vec3.m_82512_(barrel));
            // stepTicks was reset at the drop, so the lid stays up BARREL_OPEN ticks after it.
            if (opened && stepTicks < BARREL_OPEN) return; // let the lid stay up a beat
            endCarry(level);
            return;
        }
        if (!reach(side, AT_BARREL)) {
            if (quit) {
                // On the way to the barrel a stall ends only the carry, not the goal.
                quit = false;
                endCarry(level);
            }
            return;
        }
        butcher.m_21563_().m_24964_(Vec3.m_82512_(barrel));
        open(level, true);
        butcher.clearCut();
        butcher.m_6674_(InteractionHand.OFF_HAND);
        stepTicks = 0; // the lid stays open a while after the drop
        // If the barrel is gone or was already open, there is no lid to wait on.
        if (!opened) endCarry(level); // the barrel could not be opened
    }

    private void endCarry(ServerLevel level) {
        open(level, false);
        butcher.clearCut();
        butcher.m_21573_().m_26573_();
        step = Step.REST;
        stepTicks = 0;
        // 100 to 180 ticks, the same range as DAY_REST_MIN and DAY_REST_MAX.
        restFor = DAY_REST_MIN + butcher.m_217043_().m_188503_(DAY_REST_MAX - DAY_REST_MIN + 1);
        setTask(false);
    }

    private void rest() {
        stepTicks++;
        butcher.m_21573_().m_26573_();
        butcher.m_21563_().m_24946_(block.m_123341_() + .5, block.m_123342_() + 1.0, block.m_123343_() + .5);
        if (stepTicks >= restFor) {
            step = Step.CHOP;
            // ticks restarts so the next run and the ASK_EVERY rhythm count from zero.
            ticks = 0;
            away = 0;
            run = dayRun();
            nextChop = CHOP_MIN;
            setTask(true);
        }
    }

    /**
     * Walk toward {@code to}; true once within {@code within} of it.
     * Gives up (sets quit) once the walk has run past GIVE_UP ticks and
     * navigation is done: on shift only the ticks spent away count, off
     * shift the whole session's ticks do.
     */
    private boolean reach(BlockPos to, double within) {
        Vec3 c = Vec3.m_82539_(to);
        double dx = butcher.m_20185_() - c.f_82479_, dz = butcher.m_20189_() - c.f_82481_;
        // Height must be within 1.5 blocks, so a spot on another floor does not count.
        if (dx * dx + dz * dz <= within * within && Math.abs(butcher.m_20186_() - c.f_82480_) < 1.5) {
            away = 0;
            butcher.m_21573_().m_26573_();
            return true;
        }
        if (day) away++;
        int limit = day ? away : ticks;
        // Only gives up once navigation has stopped, so a butcher still walking is not cut off.
        if (limit > GIVE_UP && butcher.m_21573_().m_26571_()) quit = true;
        else if (limit % LOOK_EVERY == 1) {
            butcher.m_21573_().m_26536_(butcher.m_21573_().m_7864_(to, 0), 0.9);
        }
        return false;
    }

    /**
     * Takes a piece of meat from the larder for the infirmary's hungry
     * patients when the off hand is free and feeding is enabled. True if
     * he took one.
     */
    private boolean fetchForPatient(ServerLevel level) {
        long now = level.m_46467_();
        // Before nextAsk the larder is not looked up at all, so the fetch is skipped.
        Nest n = now >= nextAsk ? NestLarder.larderOf(butcher) : null;
        if (n == null || !butcher.m_21206_().m_41619_() || !SZConfig.EATING.get()
                || SZConfig.EAT_HEARTS.get() <= 0 || SZConfig.BUTCHER_FEED_RADIUS.get() <= 0
                || !Infirmary.hungry(n) || NestLarder.meat(level, n, NestManager.bank(level, n)) <= 0) return false;
        ItemStack piece = NestLarder.takeOut(level, n, 1);
        if (piece.m_41619_()) return false;
        ItemStack left = butcher.stashMeat(piece);
        // What the butcher can't hold goes back, so no meat is lost.
        if (!left.m_41619_()) NestLarder.store(level, n, left); // what didn't fit goes back
        nextAsk = now + ASK_PAUSE;
        butcher.feedUntil = now + FEED_HOLD;
        butcher.m_6674_(InteractionHand.OFF_HAND);
        level.m_6263_(null, butcher.m_20185_(), butcher.m_20186_(), butcher.m_20189_(),
                SoundEvents.f_11745_, SoundSource.HOSTILE, 0.6f, 0.8f);
        return true;
    }

    private void open(ServerLevel level, boolean on) {
        // Closing is skipped unless this goal opened the barrel.
        if (barrel == null || (!on && !opened)) return;
        BlockState at = NestAccess.state(level, barrel); // still a barrel? somebody may have taken it
        boolean barrelThere = at != null && at.m_60713_(Blocks.f_50618_);
        if (on) {
            // An already open barrel is left as is and not marked opened, so it is never closed
            // here.
            if (barrelThere && !at.m_61143_(BarrelBlock.f_49043_)) {
                level.m_7731_(barrel, at.m_61124_(BarrelBlock.f_49043_, true), 3);
                level.m_5594_(null, barrel, SoundEvents.f_11725_, SoundSource.BLOCKS,
                        0.5f, level.f_46441_.m_188501_() * 0.1f + 0.9f);
                opened = true;
            }
        } else {
            opened = false; // only a barrel the butcher opened gets closed
            if (barrelThere && at.m_61143_(BarrelBlock.f_49043_)) {
                level.m_7731_(barrel, at.m_61124_(BarrelBlock.f_49043_, false), 3);
                level.m_5594_(null, barrel, SoundEvents.f_11724_, SoundSource.BLOCKS,
                        0.5f, level.f_46441_.m_188501_() * 0.1f + 0.9f);
            }
        }
    }

    @Override
    public void m_8041_() {
        if (butcher.m_9236_() instanceof ServerLevel level) {
            // A change of shift restarts at once; an off-shift session
            // rests long, a stalled shift briefly.
            long now = level.m_46467_();
            // A shift change lets it restart at once; off shift it rests REST ticks; a stalled
            // shift waits 200; a normal shift end needs no wait.
            restUntil = day != atWork() ? now
                    : !day ? now + REST : quit ? now + 200 : now;
            open(level, false);
        }
        butcher.clearCut();
        quit = false;
        butcher.m_21573_().m_26573_();
        spot = null;
        block = null;
        side = null;
        barrel = null;
        setTask(false);
    }

    private void setTask(boolean on) {
        ZombieMind mind = ZombieMind.get(butcher);
        if (mind == null) return;
        if (on) mind.task = ZombieMind.Activity.BUTCHER_CHOP;
        else if (mind.task == ZombieMind.Activity.BUTCHER_CHOP) mind.task = null;
    }
}
