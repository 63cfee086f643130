/*
 * Drives mutant zombies from the console: the mutant command, the last wave of a blood moon
 * started with two moons already counted, and a leap onto a stone tower. Each test starts with
 * spawning off and the player at the origin, and afterwards clears testSpecials and kills every
 * non-player entity so a later test finds only its own mutant in the NEAR box. mutants() keeps
 * only entities in that box for which m_6084_ holds, so get(0) on it throws when none do.
 */
package com.zenrovel.entity;

import static org.junit.jupiter.api.Assertions.*;

import com.zenrovel.HostTest;
import com.zenrovel.event.BloodMoonData;
import com.zenrovel.horde.MutantLeap;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MutantJobTest extends HostTest {
    /**
     * Spans 120 blocks across and y -64 to 200, wide enough to find a mutant sent 15 to 34 blocks
     * away.
     */
    static final AABB NEAR = new AABB(-60, -64, -60, 60, 200, 60);

    static List<MutantZombie> mutants() {
        return level().m_6443_(MutantZombie.class, NEAR, e -> e.m_6084_());
    }

    @BeforeEach
    void ground() {
        run("gamerule doMobSpawning false");
        run("tp @s 0.5 64 0.5");
    }

    @AfterEach
    void clean() {
        MutantZombie.testSpecials = null;
        run("kill @e[type=!player]");
        tick(1);
    }

    @Test
    void theCommandSendsAWildMutantAtThePlayer() {
        String said = run("zenrovel mutant");
        assertTrue(said.contains("The ground shakes. A mutant is coming!") && said.contains("A mutant comes for Player at"), said);
        MutantZombie m = mutants().get(0);
        assertTrue(m.isWild());
        assertSame(player(), m.m_5448_());
        double d = m.m_20270_(player());
        // The distance is checked on both sides: the command must place the mutant no nearer than
        // 15 and no farther than 34 blocks.
        assertTrue(d >= 15 && d <= 34, "came " + d + " off");
    }

    @Test
    void comesWithTheLastWaveOfTheThirdMoonRisingFromTheGroundAndLeavesAtDawn() {
        // With two moons already counted, the moon started next is the third, which this test
        // expects to bring a mutant with its last wave.
        BloodMoonData.get(level()).moons = 2;
        run("zenrovel bloodmoon start");
        run("time set 18990");
        Set<MutantZombie.Act> acts = new HashSet<>();
        String said = "";
        // Up to 200 waits of 10 ticks, collecting each listed mutant's act until one is seen; the
        // set must then hold EMERGE and nothing else.
        for (int t = 0; t < 200 && acts.isEmpty(); t++) {
            said += run("wait 10");
            mutants().forEach(m -> acts.add(m.act()));
        }
        assertTrue(said.contains("The last wave is coming!") && said.contains("A mutant is coming!"), said);
        assertEquals(Set.of(MutantZombie.Act.EMERGE), acts);
        MutantZombie m = mutants().get(0);
        assertFalse(m.isWild());
        // 23990 is just before the 24000-tick day ends, so a 60-tick wait crosses dawn.
        run("time set 23990");
        said = run("wait 60");
        assertTrue(said.contains("The mutant leaves with the dawn"), said);
        // Either isLeaving or m_213877_ passes, since within 60 ticks the mutant may still be
        // going or already gone.
        assertTrue(m.isLeaving() || m.m_213877_());
        run("zenrovel bloodmoon stop");
    }

    @Test
    void leapsOntoATowerHeCannotClimb() {
        // Restricts the mutant's special acts to LEAP_CROUCH so no other special act interferes
        // with the leap.
        MutantZombie.testSpecials = EnumSet.of(MutantZombie.Act.LEAP_CROUCH);
        // A 3 x 3 stone column from y 64 to 71, so its top surface is y 72, the height the last
        // assertion expects.
        for (int x = 19; x <= 21; x++) for (int z = 19; z <= 21; z++) for (int y = 64; y <= 71; y++) run("setblock " + x + " " + y + " " + z + " stone");
        run("tp @s 20.5 72 19.3"); // at the edge he comes from, so he keeps seeing the player
        run("summon zenrovel:mutant 20 64 10");
        String said = "";
        // Waits up to 80 rounds of 10 ticks until MutantLeap.landings counts a landing; landings
        // is static, so the exact count of 1 relies on no earlier landing in the run.
        for (int t = 0; t < 80 && MutantLeap.landings == 0; t++) {
            said += run("wait 10");
            player().m_21153_(20F);
            // Round the tower's side the top hides the player; a hunting mutant keeps him as his target.
            if (mutants().get(0).m_5448_() == null) mutants().get(0).m_6710_(player());
        }
        assertEquals(1, MutantLeap.landings, () -> "why not: " + com.zenrovel.entity.goal.MutantLeapGoal.testWhy + ", mutant at " + mutants().get(0).m_20182_() + " player " + player().m_20182_());
        assertTrue(said.contains("The mutant leaps!"), said);
        assertEquals(72, mutants().get(0).m_20186_(), 0.6, "he did not land on the top");
    }
}
