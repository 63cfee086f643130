/*
 * Follows a netherite ballista's scope and signal. The rider scopes a zombie 18 blocks ahead, and
 * the zombie gets SightMarks' mark and the f_19619_ effect. SIGNAL then passes that zombie's
 * m_20148_ value to a mortar six blocks away as its linked foe. After dismounting, a redstone
 * block beside the ballista fires one heavy bolt and kills the marked zombie.
 */
package com.zenrovel.hunter;

import static org.junit.jupiter.api.Assertions.*;

import com.zenrovel.HostTest;
import com.zenrovel.network.ModNetwork;

import java.util.List;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class NetheriteJobTest extends HostTest {
    /**
     * Same lookup as the brazier test: a 2-by-2 column from y 60 to 70 around the given centre.
     */
    static <T extends Entity> List<T> near(Class<T> c, double x, double z) {
        return level().m_6443_(c, new AABB(x - 1, 60, z - 1, x + 1, 70, z + 1), e -> true);
    }

    @Test
    void scopeMarksSignalsAMortarAndRedstoneFires() {
        run("time set night");
        run("give @s zenrovel:netherite_ballista");
        assertTrue(run("useon 2 63 0").contains("CONSUME"));
        NetheriteBallista b = near(NetheriteBallista.class, 2.5, 0.5).get(0);
        run("give @s zenrovel:mortar");
        run("useon 8 63 0");
        Mortar mortar = near(Mortar.class, 8.5, 0.5).get(0);
        run("give @s zenrovel:heavy_bolt 8");
        run("tp @s 2 64 2");
        // The first interact racks the eight bolts and the second mounts.
        run("interact");
        run("interact");
        assertSame(b, player().m_20202_());
        run("summon zombie 2 64 20");
        Zombie z = near(Zombie.class, 2.5, 20.5).get(0);
        ModNetwork.sendBallista(ModNetwork.BallistaPacket.SCOPE_ON);
        // Thirty ticks of scoping are given for the mark to land on the zombie ahead.
        tick(30);
        assertTrue(b.scoping(player()));
        assertTrue(SightMarks.marked(z) && z.m_21023_(MobEffects.f_19619_));
        // The ballista keeps the mark as the zombie's m_20148_ value, and SIGNAL hands that same
        // value to the mortar.
        assertEquals(z.m_20148_(), b.marked());

        ModNetwork.sendBallista(ModNetwork.BallistaPacket.SIGNAL);
        tick(1);
        assertEquals(z.m_20148_(), mortar.linkFoe());

        ModNetwork.sendBallista(ModNetwork.BallistaPacket.DISMOUNT);
        tick(1);
        assertNull(player().m_20202_());
        run("tp @s 6 64 4");
        run("setblock 3 63 0 minecraft:redstone_block");
        tick(40);
        // Eight bolts racked and one fired by redstone leaves seven on LEFT_SIDE.
        assertEquals(7, b.rack(Ballista.LEFT_SIDE).m_41613_());
        assertFalse(z.m_6084_());
    }
}
