package com.zenrovel.entity.goal;

import com.zenrovel.entity.BruteZombie;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;

/**
 * The brute's melee: walk up and hit it with the fist.
 *
 * <p>Chasing is vanilla's. The swing is decoupled from re-pathing and
 * runs on its own game-time clock, so stop/start does not reset it.
 */
public class BruteSmashGoal extends MeleeAttackGoal {

    /** Ticks between swings. */
    private static final int SWING_TICKS = 30;

    private final BruteZombie brute;
    private long nextSwing;

    public BruteSmashGoal(BruteZombie brute) {
        super(brute, 1.0, false);
        this.brute = brute;
    }

    @Override
    public boolean m_8036_() {
        return !brute.isStunned() && super.m_8036_();
    }

    @Override
    public boolean m_8045_() {
        return !brute.isStunned() && super.m_8045_();
    }

    /**
     * Hit distance by hitbox width: twice the brute's width plus half
     * the target's.
     */
    @Override
    protected double m_6639_(LivingEntity target) {
        // Example: a brute 1.2 wide and a target 0.6 wide give 2.4 + 0.3 = 2.7 blocks, compared
        // squared as 7.29.
        double reach = brute.m_20205_() * 2.0 + target.m_20205_() * 0.5;
        return reach * reach;
    }

    /** Swings whenever in reach, in sight and off cooldown. */
    @Override
    protected void m_6739_(LivingEntity target, double distSqr) {
        long now = brute.m_9236_().m_46467_();
        // The cooldown is game time, not a counter, so stopping and restarting the goal cannot
        // shorten it.
        if (distSqr <= m_6639_(target) && now >= nextSwing
            && brute.m_21574_().m_148306_(target)) {
            // The next swing is set before the hit so the cooldown holds even if the hit call
            // changes state.
            nextSwing = now + SWING_TICKS;
            // Resets the parent's attack timer so vanilla's own swing logic stays idle.
            m_25563_();
            brute.m_6674_(InteractionHand.MAIN_HAND);
            brute.m_7327_(target);
        }
    }
}
