/*
 * Places a lawnmower and shows what sets it off. A fixed zombie eight blocks away leaves it idle,
 * but a zombie summoned on its own block starts it. After 60 more ticks both zombies must fail
 * m_6084_, and the mower's z must be past 20.
 */
package com.zenrovel.hunter;

import static org.junit.jupiter.api.Assertions.*;

import com.zenrovel.HostTest;


import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;

class MowerJobTest extends HostTest {

    /**
     * The first zombie is summoned on the block centre, so the search radius of 0.5 picks it and
     * not the far one.
     */
    @Test
    void zombieSetsItOffAndItMowsTheLane() {
        run("time set night");
        run("give @s zenrovel:lawnmower");
        assertTrue(run("useon 2 63 0").contains("CONSUME"));
        Lawnmower m = nearby(Lawnmower.class, 2.5, 0.5, 1).get(0);
        run("summon zombie 2 64 8");
        Zombie far = nearby(Zombie.class, 2.5, 8.5, 1).get(0);
        far.m_21557_(true);
        assertEquals(Lawnmower.State.IDLE, m.state());
        run("summon zombie 2.5 64 0.5");
        Zombie first = nearby(Zombie.class, 2.5, 0.5, 0.5).get(0);
        tick(4);
        assertEquals(Lawnmower.State.RUNNING, m.state());
        tick(60);
        assertFalse(first.m_6084_() || far.m_6084_());
        assertTrue(m.m_20189_() > 20, "stopped at " + m.m_20182_());
    }
}
