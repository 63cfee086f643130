/*
 * Sets a bear trap at night and follows one zombie through it. The trap starts armed and owned by
 * its placer, bites and disarms when the zombie steps in, holds the zombie near its centre, and
 * lets it go within 270 ticks.
 */
package com.zenrovel.hunter;

import static org.junit.jupiter.api.Assertions.*;

import com.zenrovel.HostTest;
import com.zenrovel.fort.block.BearTrapBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class BearTrapJobTest extends HostTest {
    @Test
    void trapBitesAndHoldsAZombie() {
        run("time set night");
        run("give @s zenrovel:bear_trap");
        assertTrue(run("useon 3 63 3").contains("CONSUME"));
        BearTrapBlockEntity trap = (BearTrapBlockEntity) level().m_7702_(new BlockPos(3, 64, 3));
        assertTrue(trap.armed() && player().m_20148_().equals(trap.owner()));
        run("summon zombie 3 64 3");
        Zombie z = level().m_6443_(Zombie.class, new AABB(1, 60, 1, 5, 70, 5), e -> true).get(0);
        tick(10);
        assertEquals(z.m_20148_(), trap.caught());
        // From 20 health the bite must take at least 5.5, and the trap must no longer be armed.
        assertTrue(z.m_21223_() <= 14.5F && !trap.armed());
        tick(60);
        // 60 ticks later the zombie is still held within 0.5 of the block's centre, and after a
        // further 200 it is released.
        assertTrue(z.m_20182_().m_82554_(new net.minecraft.world.phys.Vec3(3.5, 64, 3.5)) < 0.5);
        tick(200);
        assertNull(trap.caught());
    }
}
