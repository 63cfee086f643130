package com.zenrovel.nest.ai;

import com.zenrovel.ai.HordeCall;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.NestLink;
import com.zenrovel.registry.ModSounds;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Hoard keeper: once it has gone long enough without a target it walks to its post and lies down
 * there, with targeting switched off. A player who comes close enough to be seen (closer still when
 * sneaking) wakes it, and a keeper woken from sleep roars and calls the horde.
 */
public class KeeperSleepGoal extends Goal {
    /** Ticks without a target before the keeper heads back to sleep. */
    public static final int BACK_TO_SLEEP = 1200;
    /** Range at which a seen player wakes the keeper; sneaking players only within WAKE_SNEAKING. */
    public static final double WAKE = 10.0;
    /**
     * Sneaking cuts the wake range from 10 to 4 blocks; seen() compares squared distances, so 16
     * against 100.
     */
    public static final double WAKE_SNEAKING = 4.0;
    /** A keeper stuck on its way within this distance of its post lies down where it is. */
    public static final double BACK_RANGE = 16.0;
    /**
     * The player scan runs once every 5 ticks rather than on every tick.
     */
    private static final int LOOK_EVERY = 5;

    private final PathfinderMob mob;
    private final ZombieMind mind;
    private final Trek trek;

    private int snore;
    private int look;

    public KeeperSleepGoal(PathfinderMob mob, ZombieMind mind) {
        this.mob = mob;
        this.mind = mind;
        this.trek = new Trek(mob);
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
    }

    @Override
    public boolean m_8036_() {
        NestLink nest = mind.home;
        if (nest == null || nest.job != Job.KEEPER || nest.post == null) return false;
        // A keeper that already has a target, or is riding something, does not go to sleep.
        if (mob.m_5448_() != null || mob.m_20159_()) return false;
        long now = mob.m_9236_().m_46467_();
        // A keeper already asleep keeps the goal running whatever the clock says; otherwise it
        // needs 1200 ticks since lastTarget.
        return nest.keeperAsleep || now - nest.lastTarget >= BACK_TO_SLEEP;
    }

    @Override
    public boolean m_8045_() {
        // Continuing uses the same test, so getting a target or mounting something ends the goal
        // and triggers stop().
        return m_8036_();
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8041_() {
        trek.reset();
        NestLink nest = mind.home;
        // The goal stops when a target appears, so a sleeping keeper that was given a target gets
        // a proper wake and roars here.
        if (nest != null && nest.keeperAsleep && mob.m_5448_() != null) {
            wake(mob, nest, mob.m_5448_() instanceof Player p ? p : null);
        }
    }

    @Override
    public void m_8037_() {
        NestLink nest = mind.home;
        if (nest == null || nest.post == null) return;
        if (!nest.keeperAsleep) {
            trek.to(nest.post);
            // Speed 0.8; 1.5 is the distance that counts as arrived.
            boolean arrived = trek.tick(0.8, 1.5);
            // 256 = BACK_RANGE squared: a stuck keeper close to its post lies down anyway
            if (arrived || (trek.stuck() && mob.m_20238_(Vec3.m_82539_(nest.post)) <= 256.0)) {
                sleep(mob, nest);
            } else if (trek.stuck()) {
                // A stuck keeper far from its post resets its trek and tries the path again on the
                // next tick.
                trek.reset();
            }
            return;
        }
        // Asleep: stay still on the post and snore now and then.
        if (!mob.m_5803_()) {
            // No longer lying down: treat it as woken.
            wake(mob, nest, null);
            return;
        }
        // Stopping navigation on every tick keeps the sleeper pinned on its post.
        mob.m_21573_().m_26573_();
        if (--snore <= 0) {
            // The next snore comes after 60 to 100 ticks, because nextInt(41) yields 0 to 40.
            snore = 60 + mob.m_217043_().m_188503_(41);
            mob.m_9236_().m_6263_(null, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), ModSounds.ZOMBIE_SNORE.get(),
                    SoundSource.HOSTILE, 1.5F, 0.35F);
        }
        if (--look <= 0) {
            look = LOOK_EVERY;
            Player stirrer = seen();
            if (stirrer != null) wake(mob, nest, stirrer);
        }
    }

    /** A living survival player in range and in line of sight; sneaking players have to come closer. */
    @Nullable
    private Player seen() {
        for (Player player : mob.m_9236_().m_6907_()) {
            // Spectators, creative players and dead players never wake the keeper.
            if (player.m_5833_() || player.m_7500_() || !player.m_6084_()) continue;
            double range = player.m_20161_() ? WAKE_SNEAKING : WAKE;
            if (mob.m_20280_(player) > range * range) continue;
            if (!mob.m_142582_(player)) continue;
            return player;
        }
        return null;
    }

    /** Lie the keeper down on its post and switch off its targeting. */
    public static void sleep(Mob keeper, NestLink nest) {
        if (nest.post == null) return;
        BlockPos post = nest.post;
        keeper.m_21573_().m_26573_();
        // Clearing the target first matters: a target left set would make canUse fail and stop the
        // goal straight away.
        keeper.m_6710_(null);
        keeper.m_5802_(post);
        nest.keeperAsleep = true;
        nest.targetsOff = true;
        // The TARGET flag is disabled on the target selector, so no targeting goal can run while
        // the keeper sleeps.
        keeper.f_21346_.m_25355_(Goal.Flag.TARGET);
        // Mark the keeper as keeping, unless it is busy with another task.
        ZombieMind mind = ZombieMind.get(keeper);
        // Another task already set, other than KEEP, is left alone.
        if (mind != null && (mind.task == null || mind.task == ZombieMind.Activity.KEEP)) {
            mind.task = ZombieMind.Activity.KEEP;
        }
    }

    /** Wake the keeper quietly: no roar, no target. */
    public static void standDown(Mob keeper, NestLink nest) {
        nest.keeperAsleep = false;
        nest.targetsOff = false;
        if (keeper.m_5803_()) keeper.m_5796_();
        keeper.f_21346_.m_25374_(Goal.Flag.TARGET);
        // Clear the keeping task.
        ZombieMind mind = ZombieMind.get(keeper);
        if (mind != null && mind.task == ZombieMind.Activity.KEEP) mind.task = null;
    }

    /**
     * Wake the keeper and restart its target clock; it targets whoever roused it and, if it was
     * asleep, roars and calls the horde.
     */
    public static void wake(Mob keeper, NestLink nest, @Nullable LivingEntity roused) {
        // This is read before it is cleared, because only a keeper woken from sleep roars and
        // calls the horde.
        boolean wasAsleep = nest.keeperAsleep;
        nest.keeperAsleep = false;
        nest.targetsOff = false;
        if (keeper.m_5803_()) keeper.m_5796_();
        keeper.f_21346_.m_25374_(Goal.Flag.TARGET);
        // Waking restarts the back-to-sleep clock.
        long now = keeper.m_9236_().m_46467_();
        nest.lastTarget = now;
        ZombieMind mind = ZombieMind.get(keeper);
        if (mind != null && mind.task == ZombieMind.Activity.KEEP) mind.task = null;
        // Creative and spectator players are not targeted and do not trigger a horde call, though
        // a sleeper still roars.
        if (roused instanceof Player p && (p.m_7500_() || p.m_5833_())) roused = null;
        if (roused != null && roused.m_6084_()) keeper.m_6710_(roused);
        if (wasAsleep) {
            keeper.m_9236_().m_6263_(null, keeper.m_20185_(), keeper.m_20186_(), keeper.m_20189_(),
                    ModSounds.KEEPER_ROAR.get(), SoundSource.HOSTILE, 2.0F, 0.6F);
            if (roused != null) HordeCall.call(keeper, roused);
        }
    }
}
