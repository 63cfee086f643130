/*
 * Checks that a comparator behind a mortar gives a signal scaled to how full its racks are,
 * reading the comparator's saved OutputSignal after each change: 0 when empty, a partial value
 * after 16 shells, and 0 again once the two rack slots are emptied.
 */
package com.zenrovel.mixin;

import static org.junit.jupiter.api.Assertions.*;

import com.zenrovel.HostTest;
import com.zenrovel.hunter.AnalogEntity;
import com.zenrovel.hunter.Mortar;

import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** P18: a comparator behind a mortar reads how full its racks are. */
class ComparatorJobTest extends HostTest {
    /** The comparator's saved OutputSignal, read as a player would. */
    static int out() {
        String said = run("data get block 3 64 0 OutputSignal");
        // Parses the number that follows the 12-character prefix "block data: " in the command
        // reply.
        return Integer.parseInt(said.substring(said.indexOf("block data: ") + 12).trim());
    }

    @Test
    void theComparatorReadsTheMortarsRacks() {
        run("give @s zenrovel:mortar");
        run("useon 2 63 0");
        Mortar m = level().m_45976_(Mortar.class, new AABB(1, 60, -1, 4, 70, 2)).get(0);
        run("setblock 3 64 0 minecraft:comparator[facing=west]");
        tick(4);
        assertEquals(0, out());
        run("tp @s 2 64 2");
        run("give @s zenrovel:mortar_shell 16");
        run("interact");
        tick(4);
        // 16 shells against a capacity of two racks must give AnalogEntity.fill's value, and that
        // value must lie strictly between 0 and 15.
        assertEquals(AnalogEntity.fill(16, 2 * m.rackSize()), out());
        assertTrue(out() > 0 && out() < 15);
        // m_7407_ takes 16 from slot 0 and from slot 1, after which the output must read 0 again.
        m.m_7407_(0, 16);
        m.m_7407_(1, 16);
        tick(4);
        assertEquals(0, out());
    }
}
