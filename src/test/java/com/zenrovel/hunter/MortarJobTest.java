/*
 * Runs two mortars. A plain mortar is racked with 32 shells across two racks and cranked by
 * repeated interacts until its crew fires once at a zombie 33 blocks away. A tsar mortar takes big
 * shells across four cells, and ten rounds at its WHEEL spot make the player its loader and cut
 * its reload. The test then expects a lone rider's FIRE to give the crew line and spend nothing.
 * Mortar.testCrewShots and Mortar.testLine are static hooks read after the actions.
 */
package com.zenrovel.hunter;

import static org.junit.jupiter.api.Assertions.*;

import com.zenrovel.HostTest;
import com.zenrovel.network.ModNetwork;


import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;

class MortarJobTest extends HostTest {

    @Test
    void crankedMortarShellsTheZombie() {
        run("time set night");
        run("give @s zenrovel:mortar");
        assertTrue(run("useon 2 63 0").contains("CONSUME"));
        Mortar m = nearby(Mortar.class, 2.5, 0.5, 1).get(0);
        run("tp @s 2 64 2");
        run("give @s zenrovel:mortar_shell 16");
        run("interact");
        run("give @s zenrovel:mortar_shell 16");
        run("interact");
        // Two interacts, one per 16-shell stack, fill both racks: 16 plus 16 is 32.
        assertEquals(32, m.rack(0).m_41613_() + m.rack(1).m_41613_());
        run("summon zombie 2 64 35");
        Zombie z = nearby(Zombie.class, 2.5, 35.5, 1).get(0);
        run("give @s zenrovel:mortar_shell 1");
        // Cranks by interacting every five ticks, for at most 40 rounds, and stops as soon as a
        // crew shot is counted.
        for (int i = 0; i < 40 && Mortar.testCrewShots == 0; i++) {
            run("interact");
            tick(5);
        }
        assertEquals(1, Mortar.testCrewShots);
        // Of the 32 racked shells, one fired leaves 31.
        assertEquals(31, m.rack(0).m_41613_() + m.rack(1).m_41613_());
        tick(100);
        // One hundred ticks covers the shell's flight, and the zombie must end below 10 of its 20
        // health.
        assertTrue(z.m_21223_() < 10, "zombie health " + z.m_21223_());
    }

    @Test
    void tsarTakesBigShellsAndNeedsAFullCrew() {
        run("kill @e[type=minecraft:zombie]"); // a zombie another test left would take the interact
        player().m_150109_().m_6211_();
        run("give @s zenrovel:tsar_mortar");
        assertTrue(run("useon 20 63 0").contains("CONSUME"));
        TsarMortar t = nearby(TsarMortar.class, 20, 0, 1).get(0);
        assertEquals(4, t.cells().size());
        run("tp @s 20 64 2");
        run("give @s zenrovel:big_shell 8");
        run("interact");
        assertEquals(8, t.rack(0).m_41613_() + t.rack(1).m_41613_());
        int reload = t.reload();
        for (int i = 0; i < 10; i++) {
            // Each round interacts at the WHEEL spot, given as an offset from the mortar's
            // position, then interacts on the mortar and waits four ticks.
            t.m_7111_(player(), t.spot(TsarCrew.Role.WHEEL).m_82546_(t.m_20182_()), InteractionHand.MAIN_HAND);
            player().m_36157_(t, InteractionHand.MAIN_HAND);
            tick(4);
        }
        assertSame(player(), t.loader());
        // For example, a starting reload of 100 must have dropped to 64 or lower.
        assertTrue(t.reload() <= reload - 36, "reload " + reload + " -> " + t.reload());
        // After 25 more ticks the player mounts and sends FIRE alone. The tsar answers with the
        // crew line and keeps all 8 big shells.
        tick(25);
        run("interact");
        assertSame(t, player().m_20202_());
        ModNetwork.sendBallista(ModNetwork.BallistaPacket.FIRE);
        tick(1);
        assertEquals("zenrovel.tsar.crew", Mortar.testLine);
        assertEquals(8, t.rack(0).m_41613_() + t.rack(1).m_41613_());
    }
}
