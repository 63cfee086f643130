/*
 * Drives a soul brazier by its network burn packet. The brazier is placed, fed two soul sand, and
 * mounted. It then fires ten bursts at a zombie three blocks ahead. The test expects one fuel to
 * be spent and the zombie to take soul-burn damage.
 */
package com.zenrovel.hunter;

import static org.junit.jupiter.api.Assertions.*;

import com.zenrovel.HostTest;
import com.zenrovel.network.ModNetwork;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class BrazierJobTest extends HostTest {
    /**
     * Finds entities of one class in a 2-by-2 column from y 60 to 70 around the given centre. That
     * is enough to catch the single brazier or zombie placed at that block.
     */
    static <T extends Entity> List<T> near(Class<T> c, double x, double z) {
        return level().m_6443_(c, new AABB(x - 1, 60, z - 1, x + 1, 70, z + 1), e -> true);
    }

    @Test
    void heldKeyBurnsTheZombieAhead() {
        run("time set night");
        run("give @s zenrovel:soul_brazier");
        assertTrue(run("useon 2 63 0").contains("CONSUME"));
        SoulBrazier b = near(SoulBrazier.class, 2.5, 0.5).get(0);
        run("give @s minecraft:soul_sand 2");
        run("tp @s 2 64 2");
        run("interact");
        // The first interact racks both soul sand into rack 0, and the second interact mounts the
        // brazier instead of racking more.
        assertEquals(2, b.rack(0).m_41613_());
        run("interact");
        assertSame(b, player().m_20202_());
        run("summon zombie 2 64 5");
        Zombie z = near(Zombie.class, 2.5, 5.5).get(0);
        // Ten BURN packets four ticks apart act as a held key over 40 ticks, yet the fuel count
        // below drops only from 2 to 1.
        for (int i = 0; i < 10; i++) {
            ModNetwork.sendBallista(ModNetwork.BallistaPacket.BURN);
            tick(4);
        }
        assertEquals(1, b.rack(0).m_41613_());
        assertTrue(z.m_21223_() < 20 && SoulBurn.ticks(z) > 0);
    }
}
