/*
 * Plays a kill of a mutant through console commands and checks that exactly one mutant-head item
 * lies nearby afterwards. It then places a head and toggles a lever beside it, checking that
 * MutantHeadEntity.roars rises once per switch-on and not while the lever stays on. The roars
 * counter is static and shared across the run, so each check compares against the value read
 * before the first pulse rather than against zero.
 */
package com.zenrovel.entity;

import static org.junit.jupiter.api.Assertions.*;

import com.zenrovel.HostTest;
import com.zenrovel.registry.ModItems;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class MutantHeadJobTest extends HostTest {
    @Test
    void aPlayersKillDropsTheHeadThatRoarsOnEachRedstonePulse() {
        run("gamerule doMobSpawning false");
        run("give @s netherite_sword");
        run("summon zenrovel:mutant 0 64 3 {NoAI:1b}");
        MutantZombie m = level().m_6443_(MutantZombie.class, new AABB(0, 63, 3, 1, 66, 4), e -> true).get(0);
        // Up to 60 rounds of teleport-then-attack, 13 ticks apart, stopping early once m_6084_
        // turns false; the teleport puts the player back at the same spot beside the mutant each
        // round.
        for (int i = 0; i < 60 && m.m_6084_(); i++) { run("tp @s 0.5 64 0.5"); run("attack"); tick(13); }
        assertFalse(m.m_6084_());
        tick(25);
        assertEquals(1, level().m_6443_(ItemEntity.class, new AABB(-9, 60, -6, 9, 70, 12), e -> e.m_32055_().m_150930_(ModItems.MUTANT_HEAD.get())).size());

        run("give @s zenrovel:mutant_head");
        var inv = player().m_150109_();
        for (inv.f_35977_ = 0; inv.f_35977_ < 8 && !inv.m_36056_().m_150930_(ModItems.MUTANT_HEAD.get()); inv.f_35977_++); // scroll to the head
        run("useon 4 63 4");
        assertEquals(1, level().m_6443_(MutantHeadEntity.class, new AABB(4, 64, 4, 5, 65, 5), e -> true).size());
        run("setblock 5 64 4 lever");
        int roars = MutantHeadEntity.roars;
        run("useon 5 64 4");
        tick(10);
        assertEquals(roars + 1, MutantHeadEntity.roars, "no roar on the pulse");
        // Sixty more ticks with the lever still on must add nothing; the next two uses turn it off
        // and then on, so only the second adds one, giving roars + 2.
        tick(60);
        assertEquals(roars + 1, MutantHeadEntity.roars, "a held signal roared again");
        run("useon 5 64 4");
        tick(10);
        run("useon 5 64 4");
        tick(10);
        assertEquals(roars + 2, MutantHeadEntity.roars);
    }

}
