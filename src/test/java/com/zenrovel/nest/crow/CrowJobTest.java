package com.zenrovel.nest.crow;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrovel.nest.GrownNest;
import com.zenrovel.nest.Nest;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** N11: the nest's crow tree and its flock. */
class CrowJobTest extends GrownNest {
    /**
     * One nest, grown once, serves every test in the class.
     */
    static Nest n;

    @BeforeAll
    static void nest() {
        n = grow(30, 5);
    }

    @Test
    void aSentFlockDivesAtThePlayerInTheOpen() {
        // The operator has the tree's spot picked at once (the ten-second survey runs on a clock
        // budget); the flock comes home while a player keeps the nest warm.
        standAt(n, 0, 0);
        tick(20);
        assertTrue(run("zenrovel nest crows " + n.id + " tree").contains("crow tree"), "No spot for the tree");
        run("tp @s " + (n.claim().m_162399_() + 30) + " 64 " + n.gate().m_123343_());
        // Waits up to 300 × 20 = 6000 ticks for the flock to come home.
        for (int i = 0; i < 300 && n.crows.home == 0; i++) {
            tick(20);
        }
        assertTrue(n.crows.tree.pos != null && n.crows.home > 0, run("zenrovel nest crows " + n.id));
        player().m_150110_().f_35934_ = false;
        int home = n.crows.home;
        assertTrue(run("zenrovel nest crows " + n.id + " send Player").contains("sends"));
        // Sending takes crows off the tree at once, within the same command.
        assertTrue(n.crows.home < home, "No crow left the tree");
        // Health is read on the tick of the first peck, before the player heals.
        for (int i = 0; i < 1200 && n.crows.stats.hits == 0; i++) {
            tick(1);
        }
        assertTrue(n.crows.stats.dives > 0 && n.crows.stats.hits > 0, run("zenrovel nest crows " + n.id));
        assertTrue(player().m_21223_() < player().m_21233_(), "The player was not pecked");
        player().m_150110_().f_35934_ = true;
        // A bell rung by the player scares the flock off: the sortie ends.
        CrowOuting o = CrowDirector.sortieOf(n, player().m_20148_());
        assertTrue(o != null && !o.done, "The sortie ended before the bell");
        BlockPos bell = player().m_20183_().m_7918_(1, 0, 0);
        run("setblock " + bell.m_123341_() + " " + bell.m_123342_() + " " + bell.m_123343_() + " minecraft:bell");
        run("useon " + bell.m_123341_() + " " + bell.m_123342_() + " " + bell.m_123343_() + " west");
        // 40 ticks for the ring to reach the flock.
        tick(40);
        assertTrue(o.done, "The flock kept diving under a rung bell");
        // An ended sortie is no longer returned for the player.
        assertTrue(CrowDirector.sortieOf(n, player().m_20148_()) == null);
    }
}
