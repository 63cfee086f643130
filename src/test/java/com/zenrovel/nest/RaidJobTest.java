/*
 * Follows one raid from start to finish on a built nest. A red bed is placed inside a cobblestone
 * hut and used at night, which registers a home. Scouting then puts that home into the nest's
 * memory as its single target, and a fast raid start is ticked until the assault begins. The test
 * follows the Raid object held in the nest's bank and checks three things: the player's death and
 * respawn leave the assault running, stop turns it into a retreat, and forget clears the target.
 */
package com.zenrovel.nest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidStage;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

class RaidJobTest extends FoundedNestHost {
    @Test
    void aHomeIsLearnedScoutedAndRaided() {
        Nest n = built();
        player().m_150110_().f_35934_ = true;
        run("gamerule doMobSpawning false");
        tpFront(n, 70);
        // The hut, the bed and the expected home are all offsets from this floored block column.
        int x = (int) Math.floor(player().m_20185_()), z = (int) Math.floor(player().m_20189_());
        // A stone hut around the bed, so that a camp can hide from the player.
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 3; dz++) for (int y = 64; y <= 67; y++)
            if (y == 67 || Math.abs(dx) == 2 || dz == -2 || dz == 3) run("setblock " + (x + dx) + " " + y + " " + (z + dz) + " minecraft:cobblestone");
        // The time has not yet been set to 14000, so the start is refused with the night-only
        // reply.
        assertTrue(run("zenrovel raid start " + n.id).contains("only at night"));
        run("give @s minecraft:red_bed");
        // The first use, aimed at y 63, places the bed. The second use comes after nightfall and
        // is aimed at the bed itself. The home that gets recorded is z + 2, one block beyond the
        // block that was clicked.
        run("useon " + x + " 63 " + (z + 1));
        run("time set 14000");
        run("useon " + x + " 64 " + (z + 1));
        assertEquals(java.util.List.of(new BlockPos(x, 64, z + 2)), NestManager.data(level()).homes.basesOf(player().m_20148_()));
        assertTrue(run("zenrovel raid scout").contains("nest #" + n.id));
        assertEquals(1, n.memory.targets.size());
        assertTrue(run("zenrovel raid start " + n.id + " fast").contains("raids " + x));
        Raid r = NestManager.bank(level(), n).raid;
        assertNotNull(r);
        assertTrue(run("zenrovel raid start " + n.id).contains("already"));
        // The assault is given up to 100 rounds of 100 ticks, or 10000 ticks in all, to begin.
        for (int k = 0; k < 100 && r.stage != RaidStage.ASSAULT; k++) tick(100);
        assertEquals(RaidStage.ASSAULT, r.stage, "no assault");
        assertTrue(r.campSet);
        assertNotEquals(Raid.CartState.PAPER, r.cart.state);
        assertTrue(run("zenrovel raid list").contains("assaulting, 10 out"));
        // Killed in the assault, the player gets up beside his bed and the raid goes on past the dead owner's grace.
        run("kill @s");
        // One tick lets the death be processed before the respawn command runs.
        tick(1);
        assertTrue(run("respawn").contains("Respawned"));
        // The flag set at the start is set again on the player as they stand after respawning.
        player().m_150110_().f_35934_ = true;
        assertTrue(player().m_20183_().m_123331_(new BlockPos(x, 64, z + 1)) <= 2, "not beside the bed: " + player().m_20183_());
        // Up to 800 ticks are watched for any end, which must not come while the owner is dead.
        for (int k = 0; k < 8 && r.end == null; k++) tick(100);
        assertNull(r.end, "the raid ended: " + r.end);
        assertEquals(RaidStage.ASSAULT, r.stage);
        run("zenrovel raid stop " + n.id);
        assertEquals(RaidStage.RETREAT, r.stage);
        assertTrue(run("zenrovel raid forget " + n.id).contains("forgot 1"));
        assertTrue(n.memory.targets.isEmpty());
    }
}
