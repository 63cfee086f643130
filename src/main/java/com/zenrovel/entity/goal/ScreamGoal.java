/*
 * Drives a screamer through one scream cycle: a throttled start check picks a player within 24
 * blocks, start holds her still and enters INHALE, each tick faces the prey and advances INHALE to
 * SCREAM to IDLE using the mob's stateTicks, and stop resets the state. Reaching IDLE ends the
 * goal. Stop sets nextScream from the configured cooldown only if a scream actually fired, so an
 * aborted inhale costs no cooldown.
 */
package com.zenrovel.entity.goal;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.ScreamerZombie;
import com.zenrovel.entity.ScreamerZombie.State;
import com.zenrovel.nest.raid.RaidRules;
import com.zenrovel.registry.ModSounds;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.player.Player;

/**
 * The ScreamerZombie's scream: idle until she sees prey, then inhale for a beat and scream.
 * Per-mob cooldown via {@code ScreamerZombie.nextScream}.
 */
public class ScreamGoal extends Goal {

    private static final double RANGE = 24;

    private final ScreamerZombie screamer;

    /**
     * Chosen by findPrey when the start check passes and cleared in stop; tick does nothing while
     * it is null.
     */
    @Nullable private Player prey;
    private boolean screamed;
    private int lookAgainIn;

    public ScreamGoal(ScreamerZombie screamer) {
        this.screamer = screamer;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (!SZConfig.SCREAMER_SCREAMS.get() || screamer.m_9236_().m_46467_() < screamer.nextScream) {
            return false;
        }
        // Starting from 0, the pre-decrement gives -1, so the first call scans. After a scan sets
        // it to 5, the next calls count 4, 3, 2, 1 and refuse, and the fifth reaches 0 and scans.
        // A quiet raid returns before the reset, so it is rechecked on every call.
        if (--lookAgainIn > 0 || RaidRules.quiet(screamer)) {
            return false;
        }
        lookAgainIn = 5;
        if (screamer.exposedToSun()) {return false;}
        prey = findPrey();
        return prey != null;
    }

    @Override
    public boolean m_8045_() {
        return screamer.getState() != State.IDLE
                && prey != null && prey.m_6084_() && prey.m_9236_() == screamer.m_9236_();
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8056_() {
        screamed = false;
        screamer.m_21573_().m_26573_();
        screamer.setState(State.INHALE);
        screamer.m_5496_(ModSounds.SCREAMER_INHALE.get(), 2, 0.5f);
    }

    @Override
    public void m_8037_() {
        if (prey == null) {return;}
        screamer.m_21563_().m_24960_(prey, 30, 30);
        screamer.m_21573_().m_26573_();

        State state = screamer.getState();
        if (state == State.INHALE && screamer.stateTicks >= ScreamerZombie.INHALE_TICKS) {
            // A negative result leaves her in INHALE, so the scream is retried on the next tick
            // and screamed stays false.
            if (screamer.scream(prey) < 0) {return;}
            screamed = true;
            screamer.setState(State.SCREAM);
        } else if (state == State.SCREAM && screamer.stateTicks >= ScreamerZombie.SCREAM_TICKS) {
            screamer.setState(State.IDLE);
        }
    }

    @Override
    public void m_8041_() {
        if (screamer.getState() != State.IDLE) {screamer.setState(State.IDLE);}
        if (screamed) {
            // The configured cooldown is multiplied by 20, so a value of 30 puts the next scream
            // 600 time units after now.
            screamer.nextScream = screamer.m_9236_().m_46467_() + SZConfig.SCREAMER_COOLDOWN.get() * 20L;
        }
        prey = null;
    }

    @Nullable
    private Player findPrey() {
        // Prefer the current target if it is a visible player in range, else the nearest player.
        LivingEntity target = screamer.m_5448_();
        if (target instanceof Player player && valid(player)
                && screamer.m_20280_(player) <= RANGE * RANGE && screamer.m_21574_().m_148306_(player)) {
            return player;
        }
        Player nearest = screamer.m_9236_().m_45946_(
                TargetingConditions.m_148352_().m_26883_(RANGE), screamer);
        return nearest != null && valid(nearest) ? nearest : null;
    }

    private static boolean valid(Player player) {
        return player.m_6084_() && !player.m_7500_() && !player.m_5833_();
    }
}
