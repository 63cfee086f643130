/*
 * Checks that an archer zombie shoots the player past another zombie without hurting it and keeps
 * its distance, then looses volley arrows when a captain comes near. A second test checks that
 * Volley.shooters returns only archers at volley range.
 */
package com.zenrovel.entity;

import static org.junit.jupiter.api.Assertions.*;

import com.zenrovel.HostTest;
import com.zenrovel.horde.HordeArrows;
import com.zenrovel.horde.Volley;

import java.util.List;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class ArcherJobTest extends HostTest {
    /**
     * A captain holds an iron sword and wears a white banner in the third armour slot.
     */
    static final String CAPTAIN = "{HandItems:[{id:\"minecraft:iron_sword\",Count:1b},{}],"
            + "ArmorItems:[{},{},{id:\"minecraft:white_banner\",Count:1b},{}]}";

    /**
     * Returns the first mob of the class in a 2-by-2 box around x and z, from y 63 to 66; it
     * throws if there is none.
     */
    static <T extends Mob> T at(Class<T> c, double x, double z) {
        return level().m_6443_(c, new AABB(x - 1, 63, z - 1, x + 1, 66, z + 1), e -> true).get(0);
    }

    @Test
    void shootsThePlayerThroughTheHordeThenVolleysOnTheCaptainsOrder() {
        // No natural spawns, night time and zero inaccuracy keep the shots repeatable.
        run("gamerule doMobSpawning false");
        run("time set night");
        ArcherZombie.testInaccuracy = 0F;
        // A still zombie at z 7 stands in the line of fire between the player and the archer at z
        // 14.
        run("summon zombie 0 64 7 {NoAI:1b}");
        run("summon zenrovel:archer 0 64 14");
        Zombie inTheWay = at(Zombie.class, 0.5, 7.5);
        ArcherZombie archer = at(ArcherZombie.class, 0.5, 14.5);
        // Ticks until the player loses health, for at most 300 ticks.
        for (int t = 0; t < 300 && player().m_21223_() == 20; t++) tick(1);
        assertTrue(player().m_21223_() < 20, "never hit: shots " + ArcherZombie.shots);
        assertTrue(HordeArrows.skips > 0, "no arrow went through the zombie in the way");
        assertEquals(inTheWay.m_21233_(), inTheWay.m_21223_(), "the zombie in the way was hurt");
        // Over 6 blocks away means the archer kept shooting rather than closing to melee.
        assertTrue(archer.m_20270_(player()) > 6, "it came to melee");

        run("summon zombie 3 64 16 " + CAPTAIN);
        String said = run("wait 200");
        assertEquals(1, Volley.orders, "no volley ordered");
        assertTrue(Volley.arrows > 0, "the archer loosed no volley arrow");
        assertTrue(said.contains("Arrows! Take cover!"), said);
    }

    @Test
    void onlyShootersAtVolleyRangeAnswerTheOrder() {
        run("summon zenrovel:archer 40 64 3 {NoAI:1b}");
        run("summon zenrovel:archer 40 64 12 {NoAI:1b}");
        run("summon zombie 42 64 14 " + CAPTAIN);
        run("tp @s 40.5 64 0.5");
        Mob near = at(ArcherZombie.class, 40.5, 3.5), far = at(ArcherZombie.class, 40.5, 12.5);
        Mob captain = at(Zombie.class, 42.5, 14.5);
        // The near archer, 3 blocks from the player, and the captain are left out; only the far
        // archer is at volley range.
        assertEquals(List.of(far), Volley.shooters(captain, player(), List.of(near, far, captain)));
    }
}
