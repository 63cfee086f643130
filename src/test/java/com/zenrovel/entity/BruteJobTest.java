/*
 * Checks the brute against a walled box around the player: stone is rammed through during a charge
 * and obsidian stuns it and stays whole. It also throws its baby onto a pillar without hurting it
 * and picks up a plain baby zombie but not a named one.
 */
package com.zenrovel.entity;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class BruteJobTest extends SpecialsHost {
    /** The player walls up in a box; the brute rams a hole through it. */
    private static BruteZombie boxedIn(String block) {
        run("tp 20 64 0");
        fill(16, 64, -4, 24, 66, 4, block, true);
        BruteZombie brute = summon("zenrovel:brute", BruteZombie.class, 6.5, 64, 0.5);
        // Without an imp the brute has nothing to throw.
        brute.setHasImp(false);
        brute.m_6710_(player());
        return brute;
    }

    @Test
    void ramsThroughAStoneWall() {
        BruteZombie brute = boxedIn("stone");
        boolean[] charged = {false};
        // Ticks until a wall block is gone, for at most 500 ticks, noting whether the brute
        // charged at any point.
        for (int i = 0; i < 500 && count(16, 64, -4, 24, 66, 4, Blocks.f_50069_) == 96; i++) {
            tick(1);
            charged[0] |= brute.getState() == BruteZombie.State.CHARGING;
        }
        assertTrue(charged[0], "never charged");
        // At most 92 of the 96 blocks left means a hole of four or more.
        assertTrue(count(16, 64, -4, 24, 66, 4, Blocks.f_50069_) <= 92, "no hole rammed");
    }

    @Test
    void obsidianStunsItAndStands() {
        BruteZombie brute = boxedIn("obsidian");
        boolean stunned = false;
        for (int i = 0; i < 500 && !stunned; i++) {
            tick(1);
            stunned = brute.isStunned();
        }
        assertTrue(stunned, "not stunned by obsidian");
        // All 96 obsidian blocks must still stand.
        assertEquals(96, count(16, 64, -4, 24, 66, 4, Blocks.f_50080_));
    }

    @Test
    void throwsItsLittleOneUpAPillarUnhurt() {
        // A three-block stone pillar with the player on top at y 67.
        fill(10, 64, 0, 10, 66, 0, "stone", false);
        run("tp 10.5 67 0.5");
        BruteZombie brute = summon("zenrovel:brute", BruteZombie.class, 2.5, 64, 0.5);
        assertTrue(brute.hasImp());
        brute.m_6710_(player());
        tick(60);
        assertFalse(brute.hasImp(), "never threw");
        Zombie imp = all(Zombie.class).stream().filter(Zombie::m_6162_).findFirst().orElseThrow();
        tick(40);
        // After 40 more ticks the baby must be on the ground at full health.
        assertTrue(imp.m_20096_() && imp.m_21223_() >= imp.m_21233_(), "the little one was hurt landing");
    }

    @Test
    void scoopsUpAPlainLittleOneButNotANamedOne() {
        run("tp 0 64 100");
        BruteZombie brute = summon("zenrovel:brute", BruteZombie.class, 2.5, 64, 8.5);
        brute.setHasImp(false);
        Zombie named = summon("zombie", Zombie.class, 5.5, 64, 8.5);
        // The named zombie is made a baby 3 blocks from the brute and must be left alone for 120
        // ticks.
        named.m_6863_(true);
        named.m_6593_(net.minecraft.network.chat.Component.m_237113_("Pet"));
        tick(120);
        assertFalse(brute.hasImp() || named.m_213877_(), "took a named little one");
        // A plain baby is placed 3 blocks from where the brute now stands; the brute gets up to
        // 1200 ticks to pick it up.
        Zombie plain = summon("zombie", Zombie.class, brute.m_20185_() + 3, 64, brute.m_20189_());
        plain.m_6863_(true);
        for (int i = 0; i < 1200 && !brute.hasImp(); i++) tick(1);
        assertTrue(brute.hasImp() && plain.m_213877_(), "did not pick up the little one");
    }
}
