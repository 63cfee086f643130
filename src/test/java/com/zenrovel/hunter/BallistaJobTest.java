/*
 * One walk-through of the ballista: placing it, loading bolts into the left rack by a plain click
 * and into the right rack through its menu, and mounting it. It then turns the loader with the
 * swap key, fires one bolt at a zombie and gets off by teleport. Each step goes through the host's
 * commands, and the fire order is sent as a ballista packet.
 */
package com.zenrovel.hunter;

import static org.junit.jupiter.api.Assertions.*;

import com.zenrovel.HostTest;
import com.zenrovel.network.ModNetwork;
import com.zenrovel.registry.ModItems;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class BallistaJobTest extends HostTest {
    /**
     * Returns every entity of the class in a 2 by 2 column from y 60 to 70 around x, z.
     */
    static <T extends Entity> List<T> near(Class<T> c, double x, double z) {
        return level().m_6443_(c, new AABB(x - 1, 60, z - 1, x + 1, 70, z + 1), e -> true);
    }

    @Test
    void placeLoadRideAndFire() {
        run("time set night");
        run("give @s zenrovel:ballista");
        assertTrue(run("useon 2 63 0").contains("CONSUME"));
        Ballista b = near(Ballista.class, 2.5, 0.5).get(0);
        run("give @s zenrovel:heavy_bolt 8");
        run("tp @s 2 64 2");
        // A plain click with 8 bolts in hand puts all 8 on the left rack.
        run("interact");
        assertTrue(b.rack(Ballista.LEFT_SIDE).m_150930_(ModItems.HEAVY_BOLT.get()));
        assertEquals(8, b.rack(Ballista.LEFT_SIDE).m_41613_());
        // The rack menu opens on a sneaking click: four bolts picked up from the hotbar go on the right rack.
        run("give @s zenrovel:heavy_bolt 4");
        run("sneak on");
        run("interact");
        run("sneak off");
        // Clicks the menu slot that mirrors the held hotbar slot, then slot 1, whose reply must
        // show 4 bolts on the right rack.
        run("click " + (BallistaMenu.HOTBAR_START + player().m_150109_().f_35977_));
        assertTrue(run("click 1").contains("1=4 heavy_bolt"));
        run("close");
        // With the menu closed, a plain click mounts the ballista.
        run("interact");
        assertSame(b, player().m_20202_());
        // The swap-hands key turns the loader to the other rack.
        run("swap");
        assertEquals(Ballista.RIGHT_SIDE, b.side());
        run("summon zombie 2 64 12");
        Zombie z = near(Zombie.class, 2.5, 12.5).get(0);
        ModNetwork.sendBallista(ModNetwork.BallistaPacket.FIRE);
        tick(20);
        // The shot takes one bolt from the right rack, leaving 3, leaves the left rack's 8 alone,
        // and brings the zombie below 2 health.
        assertEquals(3, b.rack(Ballista.RIGHT_SIDE).m_41613_());
        assertEquals(8, b.rack(Ballista.LEFT_SIDE).m_41613_());
        assertTrue(z.m_21223_() < 2, "zombie health " + z.m_21223_());
        // A teleport gets the player off first.
        run("tp @s 2 64 -3 180 0");
        assertNull(player().m_20202_());
        // The teleport's yaw of 180 must stick once the player is off the ballista.
        assertEquals(180F, Math.abs(player().m_146908_()));
    }
}
