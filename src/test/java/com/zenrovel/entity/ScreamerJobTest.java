/*
 * Tests the screamer's cry: left alone it reaches SCREAM and gives two distant zombies both
 * effects that fired() checks, after which the first one closes on the player. Hit during INHALE
 * it drops straight to IDLE and the zombie never gets them. State is read through getState() once
 * per tick.
 */
package com.zenrovel.entity;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;

class ScreamerJobTest extends SpecialsHost {
    private static boolean fired(Zombie z) {
        // Both effects must be present; one alone does not count as fired.
        return z.m_21023_(MobEffects.f_19600_) && z.m_21023_(MobEffects.f_19596_);
    }

    @Test
    void screamCallsAndEnragesTheHorde() {
        run("tp 14 64 0");
        List<Zombie> horde = List.of(summon("zombie", Zombie.class, 0.5, 64, -20.5), summon("zombie", Zombie.class, -10.5, 64, 10.5));
        ScreamerZombie screamer = summon("zenrovel:screamer", ScreamerZombie.class, 4.5, 64, 0.5);
        boolean screamed = false;
        for (int i = 0; i < 100 && !screamed; i++) {
            tick(1);
            screamed = screamer.getState() == ScreamerZombie.State.SCREAM;
        }
        assertTrue(screamed, "no scream");
        tick(5);
        // Five ticks after the scream the effects must have reached both zombies, about 21 and 18
        // blocks from the screamer.
        assertTrue(horde.stream().allMatch(ScreamerJobTest::fired), "the horde was not fired up");
        double before = horde.get(0).m_20270_(player());
        tick(60);
        // Over 60 ticks the first zombie must gain more than 3 blocks on the player.
        assertTrue(horde.get(0).m_20270_(player()) < before - 3, "the horde did not come");
    }

    @Test
    void aHitWhileItDrawsBreathChokesTheScream() {
        run("tp 14 64 0");
        Zombie zombie = summon("zombie", Zombie.class, 0.5, 64, -20.5);
        ScreamerZombie screamer = summon("zenrovel:screamer", ScreamerZombie.class, 4.5, 64, 0.5);
        for (int i = 0; i < 100 && screamer.getState() != ScreamerZombie.State.INHALE; i++) tick(1);
        assertEquals(ScreamerZombie.State.INHALE, screamer.getState());
        // Puts the player 1.5 blocks east of the screamer so the console attack lands on it.
        run("tp " + (screamer.m_20185_() + 1.5) + " 64 " + screamer.m_20189_());
        run("attack");
        // Read right after the blow with no tick between, so the choke must take effect inside the
        // hit.
        assertEquals(ScreamerZombie.State.IDLE, screamer.getState(), "not choked");
        tick(40);
        assertFalse(fired(zombie), "the horde was called all the same");
    }
}
