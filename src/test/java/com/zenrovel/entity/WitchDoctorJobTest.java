/*
 * Runs one witch doctor fight: it heals a weakened NoAI zombie, hurts the player, and after the
 * player knocks the zombie into the Fallen lying state it raises it once; the raised zombie then
 * dies to further blows instead of being laid again. within polls a condition a tick at a time,
 * hit puts the player back in front of the zombie before each swing, and the static test counters
 * go into failure messages to show how far the fight got.
 */
package com.zenrovel.entity;

import static org.junit.jupiter.api.Assertions.*;

import com.zenrovel.HostTest;
import com.zenrovel.horde.Fallen;

import java.util.function.BooleanSupplier;

import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class WitchDoctorJobTest extends HostTest {
    static boolean within(int ticks, BooleanSupplier done) {
        // Checks once more after the loop, so a condition met on the final tick still passes.
        for (int t = 0; t < ticks && !done.getAsBoolean(); t++) tick(1);
        return done.getAsBoolean();
    }

    /** One blow from right in front of the zombie (the potions knock the player about). */
    static void hit() {
        run("tp @s 2.5 64 2");
        run("attack");
        tick(15);
    }

    @Test
    void healsHisZombiesHarmsThePlayerAndRaisesTheFallen() {
        run("gamerule doMobSpawning false");
        run("time set night");
        run("give @s iron_sword");
        run("summon zenrovel:witch_doctor 0 64 10");
        // Health 5 leaves room for the heal check to see a rise.
        run("summon zombie 2 64 3 {NoAI:1b,Health:5f}");
        Zombie z = level().m_6443_(Zombie.class, new AABB(2, 63, 3, 3, 66, 4), e -> true).get(0);
        // harming heals the undead
        assertTrue(within(200, () -> z.m_21223_() > 5), "not healed: heals " + WitchDoctorZombie.testHeals);
        assertTrue(within(600, () -> player().m_21223_() < 20), "never hurt: throws " + WitchDoctorZombie.testPlayerThrows + " heals " + WitchDoctorZombie.testHeals + " z " + z.m_21223_() + " at " + level().m_46467_());

        // Up to eight blows, stopping as soon as Fallen.lying reports the zombie down.
        for (int i = 0; i < 8 && !Fallen.lying(z); i++) hit();
        assertTrue(Fallen.lying(z) && z.m_6084_(), "the zombie did not fall");
        assertEquals(1, Fallen.testLaid);
        // 200 ticks for the witch doctor to raise it; the message gives how many of the fallen
        // were raised.
        String said = run("wait 200");
        assertTrue(said.contains("The witch doctor raises 1 of the fallen!"), said);
        assertTrue(Fallen.raised(z) && !Fallen.lying(z) && z.m_6084_());
        assertTrue(z.m_21223_() >= Fallen.raisedHealth(z), "raised at " + z.m_21223_());
        for (int i = 0; i < 8 && z.m_6084_(); i++) hit();
        assertFalse(z.m_6084_(), "the raised one would not die");
        // testLaid still at 1 shows the second round of blows killed the raised zombie outright
        // rather than laying it down again.
        assertEquals(1, Fallen.testLaid, "a raised zombie fell twice");
    }
}
