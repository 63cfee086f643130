/*
 * Tests lava memory and water carriers: a bed makes a home, a ring of lava at y 63 around a small
 * stone hut is recorded during a blood moon, carriers arrive and quench some of it, and far from
 * the bed no home is found. The second test checks that LavaWatch.isLavaDeath counts fire as a
 * lava death only within TOUCH_WINDOW ticks of lava damage. lava() counts lava blocks in the 11 x
 * 11 layer at y 63 around the origin.
 */
package com.zenrovel.event;

import static org.junit.jupiter.api.Assertions.*;

import com.zenrovel.HostTest;
import com.zenrovel.entity.WaterCarrierZombie;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.monster.Zombie;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class LavaWatchJobTest extends HostTest {
    static int lava() {
        int n = 0;
        for (int x = -5; x <= 5; x++) for (int z = -5; z <= 5; z++) n += level().m_8055_(new BlockPos(x, 63, z)).m_60713_(Blocks.f_49991_) ? 1 : 0;
        return n;
    }

    @Test
    void aLavaMoatAtHomeIsRememberedAndWaterCarriersQuenchIt() {
        run("gamerule doMobSpawning false");
        run("time set night");
        run("give @s red_bed");
        run("useon 2 63 0");
        run("useon 2 64 0"); // the bed makes this home
        assertTrue(run("zenrovel bloodmoon lava").contains("lava cells 0 in 0 sections, water carriers: none"));
        // Cells 4 or 5 blocks out on the larger axis: 121 cells minus the 49 of the inner 7 x 7
        // leaves 72, the count the later loop compares against.
        for (int x = -5; x <= 5; x++) for (int z = -5; z <= 5; z++)
            if (Math.max(Math.abs(x), Math.abs(z)) >= 4) run("setblock " + x + " 63 " + z + " lava");
        // A 3 x 3 stone shell around x 0, z 0: its centre column is left open at y 64 and 65 and
        // roofed at 66.
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) for (int y = 64; y <= 66; y++)
            if (x != 0 || z != 0 || y == 66) run("setblock " + x + " " + y + " " + z + " stone");
        run("zenrovel bloodmoon start");
        BloodMoonData moon = BloodMoonData.get(level());
        // Waits up to 200 steps of 10 ticks for the first wave, after which the lava report must
        // show the remembered spots.
        for (int t = 0; t < 200 && moon.wave == 0; t++) tick(10);
        String known = run("zenrovel bloodmoon lava");
        assertTrue(known.contains("(enough)") && known.contains("water carriers: remembered")
                && known.contains("remembered spots: 2 1 on day "), known);
        run("kill @e[type=!player]"); // the first wave beaten: carriers come from the second
        // Loops until any of the 72 lava blocks is gone, up to 120 steps of 10 ticks.
        for (int t = 0; t < 120 && lava() == 72; t++) tick(10);
        assertFalse(level().m_6443_(WaterCarrierZombie.class, new AABB(-60, 60, -60, 60, 70, 60), e -> true).isEmpty());
        assertTrue(lava() < 72, "no lava was quenched");
        run("zenrovel bloodmoon stop");
        run("tp @s 300 64 300");
        assertTrue(run("zenrovel bloodmoon lava").contains("nearest home no home known"));
    }

    @Test
    void fireIsALavaDeathOnlySoonAfterTouchingLava() {
        // The iron helmet shields the zombie from catching fire in sunlight, so no fire damage of
        // its own mixes into the check.
        run("summon zombie 20 64 20 {NoAI:1b,ArmorItems:[{},{},{},{id:\"minecraft:iron_helmet\",Count:1b}]}");
        Zombie z = level().m_6443_(Zombie.class, new AABB(20, 63, 20, 21, 66, 21), e -> true).get(0);
        DamageSource fire = level().m_269111_().m_269549_();
        assertFalse(LavaWatch.isLavaDeath(z, fire));
        // One point of damage from m_269233_ opens the window; after TOUCH_WINDOW + 1 ticks fire
        // no longer counts.
        z.m_6469_(level().m_269111_().m_269233_(), 1F);
        assertTrue(LavaWatch.isLavaDeath(z, fire));
        tick(LavaWatch.TOUCH_WINDOW + 1);
        assertFalse(LavaWatch.isLavaDeath(z, fire));
    }
}
