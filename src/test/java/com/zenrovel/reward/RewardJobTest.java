package com.zenrovel.reward;

import static org.junit.jupiter.api.Assertions.*;

import com.zenrovel.HostTest;
import com.zenrovel.SZConfig;
import com.zenrovel.warrior.WarriorKind;

import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** P17: a captain slain by the player gives the set experience and the advancement. */
class RewardJobTest extends HostTest {
    @Test
    void aSlainCaptainGivesItsExperienceAndTheAdvancement() {
        player().m_150109_().m_6211_();
        // At night, so that a parried blow does not leave the one-health captain to burn in the sun.
        run("time set night");
        run("give @s zenrovel:captain_spawn_egg");
        run("useon 0 63 2");
        // The captain is the zombie hatched near 0 63 2.
        Zombie captain = level().m_45976_(Zombie.class, new AABB(-2, 60, 0, 3, 70, 5)).get(0);
        assertEquals(WarriorKind.CAPTAIN, WarriorKind.of(captain));
        assertFalse(ModAdvancements.done(player(), ModAdvancements.CAPTAIN));
        captain.m_21557_(true);
        captain.m_21153_(1);
        run("give @s minecraft:diamond_sword");
        // At most 10 attacks, 10 ticks apart.
        for (int i = 0; i < 10 && captain.m_6084_(); i++) {
            run("attack");
            tick(10);
        }
        assertFalse(captain.m_6084_());
        // The orbs get 60 ticks. The xp sum takes what the player already has plus the orbs still
        // lying near the kill, so it is correct whether or not they were picked up.
        tick(60);
        int xp = player().f_36079_ + level().m_45976_(ExperienceOrb.class, new AABB(-4, 60, -2, 5, 70, 7))
                .stream().mapToInt(ExperienceOrb::m_20801_).sum();
        assertEquals(SZConfig.rewardsCaptainXp(), xp);
        assertTrue(ModAdvancements.done(player(), ModAdvancements.CAPTAIN));
    }
}
