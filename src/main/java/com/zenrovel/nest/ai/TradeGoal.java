/*
 * Runs a nest-linked mob's trade job while its link is in the TRADE phase. The start check polls
 * every LOOK_EVERY ticks and looks up a HandWork place, and the start step aims a Trek at that
 * place's standing spot. Each tick the place is refreshed every RECHECK ticks, and the mob backs
 * off from nearby players. It walks until on the spot, then faces the anchor and performs the
 * trade's beat. The counters and the place are shared between tick, work and stepBack, and the
 * quit flag or a lost place ends the goal.
 */
package com.zenrovel.nest.ai;

import com.zenrovel.ai.ZombieMind;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.hq.HqDuty;
import com.zenrovel.nest.village.HandWork;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Trade work: walk the mob to its {@link HandWork.Place} with a {@link Trek}, then work it on a
 * per-trade timer. A player close by makes the mob step back before it goes on.
 */
public class TradeGoal extends Goal {
    /**
     * Cleric beat interval in ticks; each beat attempts one HandWork.heal.
     */
    public static final int HEAL_EVERY = 200;
    public static final int WRITE_TICKS = 100;
    /**
     * LOOK_EVERY spaces the start checks; RECHECK is how often the place is looked up again while
     * running.
     */
    private static final int LOOK_EVERY = 10, RECHECK = 40;
    /** Ticks of walking without reaching the spot, then give up for a while. */
    private static final int GIVE_UP = 200 * 2;
    private static final int BACK_TICKS = 40;
    /**
     * Cooldown after giving up: canUse refuses until game time passes restUntil.
     */
    private static final long REST = 600L;
    private static final double SPEED = 0.9;
    /** Horizontal distance from the standing spot that counts as arrived. */
    private static final double AT_SPOT = 0.6;
    /**
     * Radius handed to HandWork.wary when checking for a nearby player.
     */
    private static final double WARY = 4.0;

    private final PathfinderMob mob;
    private final ZombieMind mind;
    private final Trek walk;
    private @Nullable HandWork.Place place;
    /**
     * Counters: lookIn counts down to the next start check, ticks counts ticks since start, next
     * counts down to the next work beat, walking counts ticks off the spot, back is the step-back
     * time left and writing is HQ writing progress.
     */
    private int lookIn, ticks, next, walking, back, writing;
    private long restUntil;
    private boolean quit;

    public TradeGoal(PathfinderMob mob, ZombieMind mind) {
        this.mob = mob;
        this.mind = mind;
        this.walk = new Trek(mob).repathEvery(20);
        // Staggers the first check by entity id so mobs don't all search on the same tick;
        // floorMod keeps it non-negative, e.g. id 23 gives 1 + 3 = 4 ticks.
        this.lookIn = 1 + Math.floorMod(mob.m_19879_(), LOOK_EVERY);
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (--lookIn > 0 || !(mob.m_9236_() instanceof ServerLevel level)) return false;
        lookIn = LOOK_EVERY;
        NestLink link = mind.home;
        // restUntil is set by the give-up path in tick.
        if (link == null || link.trade == null || level.m_46467_() < restUntil) return false;
        place = HandWork.place(level, mob, link);
        return place != null;
    }

    @Override
    public boolean m_8045_() {
        // The goal keeps running only while nothing set quit, the link stays in TRADE, the mob has
        // no target and it is not riding.
        return !quit && place != null && mind.home != null && mind.home.phase == NestLink.Phase.TRADE
                && mob.m_5448_() == null && !mob.m_20159_();
    }

    @Override
    public boolean m_183429_() {
        // Every-tick updates make the tick, walking and writing counters count real game ticks.
        return true;
    }

    @Override
    public void m_8056_() {
        quit = false;
        ticks = walking = back = writing = 0;
        // Delay before the first work beat at the spot.
        next = RECHECK / 2;
        walk.reset();
        if (place != null) walk.to(place.stand());
    }

    @Override
    public void m_8037_() {
        ticks++;
        NestLink link = mind.home;
        // Setting quit makes the continue check fail, so stop runs and clears place.
        if (place == null || link == null || !(mob.m_9236_() instanceof ServerLevel level)) {
            quit = true;
            return;
        }
        long now = level.m_46467_();
        if (ticks % RECHECK == 0) {
            // The place may have moved or gone since the last check.
            HandWork.Place fresh = HandWork.place(level, mob, link);
            if (fresh == null) { quit = true; return; }
            // A moved spot retargets the walk and zeroes walking and writing, so HQ writing starts
            // over at the new spot.
            if (!fresh.stand().equals(place.stand())) { walk.to(fresh.stand()); walking = writing = 0; }
            place = fresh;
        }
        // While backing off, everything else is skipped so the retreat move isn't overwritten by
        // walking.
        if (back > 0) { back--; return; }
        if (ticks % 5 == 0) {
            Player threat = HandWork.wary(level, mob, WARY);
            if (threat != null) { stepBack(threat); return; }
        }
        BlockPos spot = place.stand();
        double dx = mob.m_20185_() - (spot.m_123341_() + 0.5), dz = mob.m_20189_() - (spot.m_123343_() + 0.5);
        // 0.36 is AT_SPOT squared; e.g. offsets 0.5 and 0.4 give 0.41, so the mob still walks.
        if (dx * dx + dz * dz > 0.36 || Math.abs(mob.m_20186_() - spot.m_123342_()) >= 1.5) {
            // After GIVE_UP ticks off the spot, rest REST ticks before trying again.
            if (++walking > GIVE_UP) { restUntil = now + REST; quit = true; return; }
            walk.tick(SPEED, AT_SPOT);
            return;
        }
        walking = 0;
        // On the spot: halt any path and face a point 0.8 above the anchor's centre.
        mob.m_21573_().m_26573_();
        BlockPos anchor = place.anchor();
        mob.m_21563_().m_24950_(anchor.m_123341_() + 0.5, anchor.m_123342_() + 0.8, anchor.m_123343_() + 0.5,
                30.0f, 30.0f);
        Nest nest = NestManager.byId(level, link.nestId);
        if (nest != null) work(level, nest, now);
    }

    private void work(ServerLevel level, Nest nest, long now) {
        BlockPos anchor = place.anchor();
        // HQ duty: write for WRITE_TICKS, with a writing sound every two seconds in between.
        if (place.hq()) {
            // Writing counts each tick on the spot; at 100 it reports, and the sound plays at
            // counts 20 and 60.
            if (++writing >= WRITE_TICKS) {
                writing = 0;
                HqDuty.wrote(level, nest);
                HandWork.testWrote++;
                mob.m_6674_(InteractionHand.MAIN_HAND);
            } else if (writing % 40 == 20) {
                level.m_5594_(null, anchor, SoundEvents.f_11713_, SoundSource.HOSTILE, 0.4f, 1.0f);
            }
            return;
        }
        // next starts at RECHECK / 2, so the first beat comes 20 ticks after start.
        if (--next > 0) return;
        // Jitter is 0 to 40 inclusive.
        int jitter = mob.m_217043_().m_188503_(41);
        switch (place.trade()) {
            case SMITH -> {
                // Hammer, sound and sparks, only when the smith has work.
                next = 40 + jitter;
                if (HandWork.smithWorks(nest, now)) {
                    mob.m_6674_(InteractionHand.MAIN_HAND);
                    level.m_5594_(null, anchor, SoundEvents.f_11671_, SoundSource.HOSTILE, 0.3f, 1.2f);
                    level.m_8767_(ParticleTypes.f_175834_, anchor.m_123341_() + 0.5, anchor.m_123342_() + 1.0,
                            anchor.m_123343_() + 0.5, 3, 0.2, 0.1, 0.2, 0.01);
                    HandWork.testSwings[place.trade().ordinal()]++;
                }
            }
            case FARMER -> {
                // Farmer interval ranges 60 to 120; jitter 40 gives 60 + 40 + 20.
                next = 60 + jitter + jitter / 2;
                mob.m_6674_(InteractionHand.MAIN_HAND);
                HandWork.testSwings[place.trade().ordinal()]++;
            }
            case CLERIC -> {
                next = HEAL_EVERY;
                if (HandWork.heal(level, nest, mob)) mob.m_6674_(InteractionHand.MAIN_HAND);
            }
            case SCRIBE -> {
                // Scribe interval ranges 100 to 180.
                next = 100 + 2 * jitter;
                level.m_5594_(null, anchor, SoundEvents.f_11713_, SoundSource.HOSTILE, 0.4f, 1.0f);
                mob.m_6674_(InteractionHand.MAIN_HAND);
            }
            case BUTCHER -> {
                // Swings only when there is something to chop.
                next = 60;
                if (HandWork.butcherChops(level, anchor)) {
                    mob.m_6674_(InteractionHand.MAIN_HAND);
                    level.m_5594_(null, anchor, SoundEvents.f_11688_, SoundSource.HOSTILE, 0.3f, 0.7f);
                    HandWork.testSwings[place.trade().ordinal()]++;
                }
            }
            // Other trades leave next at or below zero, so the switch is reached again every tick.
            default -> { }
        }
    }

    /**
     * A player close by: step three blocks straight away from them and look at them for
     * {@link #BACK_TICKS} ticks. The job resumes afterwards.
     */
    private void stepBack(Player threat) {
        // Horizontal vector from the player to the mob.
        Vec3 away = mob.m_20182_().m_82546_(threat.m_20182_()).m_82542_(1, 0, 1);
        // When the two stand at the same x and z, step along +x instead.
        if (away.m_82556_() < 1.0E-4) away = new Vec3(1, 0, 0);
        Vec3 spot = mob.m_20182_().m_82549_(away.m_82541_().m_82490_(3.0));
        mob.m_21573_().m_26519_(spot.f_82479_, spot.f_82480_, spot.f_82481_, 1.0);
        mob.m_21563_().m_24960_(threat, 30.0f, 30.0f);
        // Setting back makes tick idle for BACK_TICKS, and zeroing walking keeps the retreat from
        // counting toward GIVE_UP.
        back = BACK_TICKS;
        walking = 0;
    }

    @Override
    public void m_8041_() {
        walk.reset();
        mob.m_21573_().m_26573_();
        // Clearing place makes the next start check look up a fresh place.
        place = null;
    }
}
