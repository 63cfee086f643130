/*
 * Places a mower, mounts it with testMowerRideJump on, and checks that a jump key press plays the
 * hop sound, lifts the mower above 65 and counts one hop, and that holding forward for 20 ticks
 * carries it past z 4.
 */
package com.zenrovel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrovel.SZConfig;
import com.zenrovel.hunter.Lawnmower;

import org.junit.jupiter.api.Test;

/** P5 and C5: the rider of a mower drives it from the client, and the jump key hops it. */
class MowerHopJobTest extends ClientHostTest {
    @Test
    void theJumpKeyHopsARiddenMowerAndTheForwardKeyDrivesIt() {
        // A static flag that stays set for the rest of the run.
        SZConfig.testMowerRideJump = true;
        run("give @s zenrovel:lawnmower");
        run("useon 2 63 0");
        run("tp @s 2.5 64 -1 0 40");
        // The interaction must report CONSUME; m_20202_ is then the mower being ridden.
        assertTrue(run("interact").contains("CONSUME"));
        Lawnmower mower = (Lawnmower) player().m_20202_();
        tick(3);
        assertTrue(run("key jump press").contains("zenrovel:mower.hop"), "no hop heard");
        tick(3);
        assertTrue(mower.m_20186_() > 65, "the mower stayed at " + mower.m_20186_());
        // testHops counts hops, so exactly one press must give exactly 1.
        assertEquals(1, Lawnmower.testHops);
        tick(20);
        run("key forward down");
        tick(20);
        run("key forward up");
        // The mower starts near z 0, so 20 ticks of forward must move it more than 4 blocks.
        assertTrue(mower.m_20189_() > 4, "the mower stayed at " + mower.m_20182_());
    }
}
