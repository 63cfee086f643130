/*
 * Checks the stunned and tripped effects through their static helpers: a stun sets movement speed
 * to zero, refuses a second stun, accepts a top-up and then leaves an immunity window. A trip
 * stops sprinting for as long as it lasts, records an immunity end time and does not affect
 * creative players.
 */
package com.zenrovel.effect;

import static org.junit.jupiter.api.Assertions.*;

import com.zenrovel.HostTest;

import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;

/** Z21: the stunned and tripped effects, their immunity windows and who they spare. */
class EffectsJobTest extends HostTest {
    @Test
    void aStunFreezesThenLeavesAnImmunityWindow() {
        run("summon zombie 4 64 4");
        Zombie z = level().m_6443_(Zombie.class, player().m_20191_().m_82400_(10), e -> true).get(0);
        // The base speed is kept so it can be compared after the stun ends.
        double speed = z.m_21133_(Attributes.f_22279_);
        assertTrue(StunnedEffect.stun(z, 40));
        assertEquals(0.0, z.m_21133_(Attributes.f_22279_), 1e-9);
        assertFalse(StunnedEffect.stun(z, 40), "a second stun stacked");
        assertTrue(StunnedEffect.stunAgain(z, 60), "a top-up was refused");
        // Sixty-one ticks outlast the 60-tick top-up, so the stun is over and the speed is
        // restored.
        tick(61);
        assertFalse(StunnedEffect.isStunned(z));
        assertEquals(speed, z.m_21133_(Attributes.f_22279_), 1e-9);
        assertFalse(StunnedEffect.stun(z, 40), "stunned again inside the immunity window");
        // Forty more ticks close the immunity window, so a new stun takes.
        tick(40);
        assertTrue(StunnedEffect.stun(z, 10), "the immunity never ended");
    }

    @Test
    void aTripStopsTheSprintAndSparesCreativePlayers() {
        player().m_6858_(true);
        assertTrue(TrippedEffect.trip(player(), 40));
        assertFalse(player().m_20142_());
        player().m_6858_(true);
        tick(1);
        // Sprinting is set again and one tick passes; the effect must still keep the player from
        // sprinting.
        assertFalse(player().m_20142_(), "sprinting while tripped");
        assertFalse(TrippedEffect.trip(player(), 40));
        // The trip began one tick ago at time T - 1, so immunity ends at T - 1 + 40 +
        // IMMUNE_TICKS.
        assertEquals(level().m_46467_() - 1 + 40 + TrippedEffect.IMMUNE_TICKS, TrippedEffect.immuneUntil(player()));
        // Waits for the trip and its immunity to pass so the final survival trip can succeed.
        tick(130);
        player().m_143403_(GameType.CREATIVE);
        // The finally block puts the player back in survival even when an assertion fails, since
        // later tests share this player.
        try {
            assertFalse(TrippedEffect.trip(player(), 40), "a creative player tripped");
            assertFalse(StunnedEffect.stun(player(), 40), "a creative player stunned");
        } finally {
            player().m_143403_(GameType.SURVIVAL);
        }
        assertTrue(TrippedEffect.trip(player(), 40));
    }
}
