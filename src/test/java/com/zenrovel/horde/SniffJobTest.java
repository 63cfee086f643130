/*
 * Tests Sniff, which makes a blood-moon rot wolf howl at its player when that player is out of
 * sight, makes the player glow and calls others. The first test runs a real blood moon with the
 * player in a stone hut until a wolf from the second wave howls. The second test calls Sniff.sniff
 * directly on one wolf tagged with blood-moon data.
 */
package com.zenrovel.horde;

import static org.junit.jupiter.api.Assertions.*;

import com.zenrovel.HostTest;
import com.zenrovel.entity.RotWolf;
import com.zenrovel.event.BloodMoonData;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class SniffJobTest extends HostTest {
    /** A stone hut around the player at x, z: walls and a roof. */
    static void hide(int x0, int z0) {
        for (int x = x0 - 1; x <= x0 + 1; x++) for (int z = z0 - 1; z <= z0 + 1; z++) for (int y = 64; y <= 66; y++)
            if (x != x0 || z != z0 || y == 66) run("setblock " + x + " " + y + " " + z + " stone");
    }

    @Test
    void aWaveWolfSniffsOutThePlayerHidingFromTheMoon() {
        // With natural spawning off, only the blood moon's waves bring mobs.
        run("gamerule doMobSpawning false");
        hide(0, 0);
        run("zenrovel bloodmoon start");
        BloodMoonData moon = BloodMoonData.get(level());
        // Waits up to 2000 ticks for the first wave to begin.
        for (int t = 0; t < 200 && moon.wave == 0; t++) tick(10);
        assertEquals(1, moon.wave);
        run("kill @e[type=!player]"); // the first wave beaten: the wolves come with the second
        String said = "";
        // Collects the replies of each 10-tick wait, at most 800 ticks, until a howl is counted,
        // so the howl message can be found in them.
        for (int t = 0; t < 80 && Sniff.testHowls == 0; t++) said += run("wait 10");
        assertEquals(2, moon.wave);
        assertTrue(said.contains("Rot Wolf has caught your scent!"), said);
        assertTrue(player().m_21023_(MobEffects.f_19619_), "the player does not glow");
        assertTrue(Sniff.testCalled > 0, "no one answered the howl");
        run("zenrovel bloodmoon stop");
    }

    @Test
    void aPlayerInSightIsNotSniffedAndAHowlWaitsItsTurn() {
        run("time set night");
        run("tp @s 40.5 64 0.5");
        run("summon zenrovel:rot_wolf 40 64 10 {NoAI:1b}");
        RotWolf wolf = level().m_6443_(RotWolf.class, new AABB(40, 63, 10, 41, 66, 11), e -> true).get(0);
        // Marks the wolf as a blood-moon wolf bound to this player's UUID, which is what Sniff
        // looks for.
        wolf.getPersistentData().m_128379_("zenrovel_bloodmoon", true);
        wolf.getPersistentData().m_128362_("zenrovel_bloodmoon_player", player().m_20148_());
        // Clears Sniff's state so a howl from the earlier test cannot hold this wolf's turn.
        Sniff.clear();
        assertNull(Sniff.sniff(level(), wolf), "howled at a player in sight");
        hide(40, 0);
        // Once the hut hides the player, the wolf howls at that player. An immediate second call
        // must wait its turn and return null.
        assertSame(player(), Sniff.sniff(level(), wolf));
        assertNull(Sniff.sniff(level(), wolf), "howled again at once");
    }
}
