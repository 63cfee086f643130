package com.zenrovel.entity.goal;

import com.zenrovel.entity.WaterCarrierZombie;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * A water carrier holding a barrel stays clear of players. Once a player is within
 * {@link #KEEP_AWAY} she moves away from them, facing them whenever she has stopped.
 * She tries again every few ticks while still too close, for at most {@link #HOLD} ticks.
 */
public class KeepAwayGoal extends Goal {

    /** Within this many blocks of a player, she backs off. */
    public static final double KEEP_AWAY = 4.0D;
    /** How far from the player she tries to get first. */
    private static final double FLEE_TO = 7.0D;
    /** Ticks spent moving away before giving up (3 seconds). */
    private static final int HOLD = 60;
    /** Ticks between redirects while still too close. */
    private static final int RETRY = 10;
    private static final double SPEED = 1.0D;
    /** Turns tried on the away direction: straight away first, then diagonals, then sideways. */
    private static final double[] TURNS = { 0.0D, 45.0D, -45.0D, 90.0D, -90.0D };

    /**
     * Movement speed multiplier passed to every path request in this goal.
     */
    private final WaterCarrierZombie carrier;
    @Nullable
    private Player from;
    private int timer;

    public KeepAwayGoal(WaterCarrierZombie carrier) {
        this.carrier = carrier;
        // Claims only MOVE, so look control stays free and she can face the player while stopped.
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        // Only an idle carrier with a barrel and no target keeps away.
        if (!this.carrier.hasBarrel() || this.carrier.atWork() || this.carrier.m_5448_() != null) {
            return false;
        }
        // Remembered for the whole run; continuation and every redirect are measured against this
        // one player.
        this.from = nearest();
        return this.from != null;
    }

    @Nullable
    private Player nearest() {
        // Only players that are alive and not in creative or spectator mode, and only within
        // KEEP_AWAY blocks, make her keep away.
        return this.carrier.m_9236_().m_5788_(this.carrier.m_20185_(), this.carrier.m_20186_(),
                this.carrier.m_20189_(), KEEP_AWAY, EntitySelector.f_20408_.and(EntitySelector.f_20403_));
    }

    @Override
    public void m_8056_() {
        this.timer = 0;
        moveOff();
    }

    /**
     * Opens a run from {@link #from}. First a couple of random spots away from the player
     * that actually increase the distance; failing that, points straight away from the
     * player at two distances, turning the direction step by step if no path is found.
     * If nothing is reachable she stops.
     */
    private void moveOff() {
        if (this.from == null) {
            return;
        }
        for (int i = 0; i < 2; i++) {
            Vec3 chase = DefaultRandomPos.m_148407_(this.carrier, 8, 4, this.from.m_20182_());
            // A random spot is kept only if it is farther from the player than she is now, so a
            // sample toward or past the player is refused.
            if (chase != null && this.from.m_20238_(chase) > this.from.m_20280_(this.carrier)
                    && this.carrier.m_21573_().m_26519_(chase.f_82479_, chase.f_82480_, chase.f_82481_, SPEED)) {
                return;
            }
        }
        // Only the flat direction counts; Y is zeroed so a player above or below does not tilt the
        // target into the ground or sky.
        Vec3 away = this.carrier.m_20182_().m_82546_(this.from.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
        if (away.m_82556_() < 1.0E-4D) {
            // Exactly on top of her: any direction is as good as another.
            away = new Vec3(this.carrier.m_217043_().m_188500_() - 0.5D, 0.0D,
                    this.carrier.m_217043_().m_188500_() - 0.5D);
        }
        away = away.m_82541_();
        for (double turn : TURNS) {
            for (double far : new double[] { FLEE_TO, KEEP_AWAY + 1.0D }) {
                // Targets are placed relative to the player, not to her, so e.g. FLEE_TO 7 puts
                // her 7 blocks from the player whatever her start.
                Vec3 to = this.from.m_20182_().m_82549_(away.m_82524_((float) Math.toRadians(turn)).m_82490_(far));
                // Her own height is kept, as the flat target has no ground height of its own.
                if (this.carrier.m_21573_().m_26519_(to.f_82479_, this.carrier.m_20186_(), to.f_82481_, SPEED)) {
                    return;
                }
            }
        }
        // Boxed in: standing still beats walking into the player.
        this.carrier.m_21573_().m_26573_();
    }

    @Override
    public boolean m_8045_() {
        return this.from != null && this.from.m_6084_() && !this.carrier.atWork()
                && this.carrier.hasBarrel() && this.carrier.m_5448_() == null
                && this.timer < HOLD;
    }

    @Override
    public void m_8037_() {
        this.timer++;
        // The timer still counts while she is walking, so HOLD caps the whole run, not just the
        // stopped time.
        if (this.from == null || !this.carrier.m_21573_().m_26571_()) {
            return;
        }
        this.carrier.m_21563_().m_24960_(this.from, 30.0F, 30.0F);
        // Squared distances avoid a square root: 4 blocks compares as 16.
        if (this.timer % RETRY == 0 && this.carrier.m_20280_(this.from) < KEEP_AWAY * KEEP_AWAY) {
            moveOff();
        }
    }

    @Override
    public void m_8041_() {
        // Cleared so the next run starts only after a fresh search for a player.
        this.from = null;
        this.carrier.m_21573_().m_26573_();
    }
}
