/*
 * Sets up a player's base by sleeping spawn at a bed and places a nitwit villager beside a bell. A
 * zombie summoned nearby should then raise the base alarm and start exactly one bell errand. A
 * second test places a wall brace against a stone face and checks which sides are allowed.
 */
package com.zenrovel.defence;

import static org.junit.jupiter.api.Assertions.*;

import com.zenrovel.HostTest;

import org.junit.jupiter.api.Test;

/** P13: the villagers of a player's base ring the bell when a zombie comes. */
class VillageDefenceJobTest extends HostTest {
    @Test
    void aNitwitRingsTheBellWhenAZombieComesAtTheBase() {
        run("setblock 0 64 3 minecraft:red_bed[facing=south,part=foot]");
        run("setblock 0 64 4 minecraft:red_bed[facing=south,part=head]");
        run("tp @s 1.5 64 2");
        // Setting spawn at the bed head marks the base the alarm is keyed by.
        assertTrue(run("useon 0 64 4").contains("Set Spawn"));
        run("setblock 5 64 5 minecraft:bell");
        run("summon villager 3 64 8 {VillagerData:{profession:\"minecraft:nitwit\",level:1,type:\"minecraft:plains\"}}");
        assertTrue(run("zenrovel defence").contains("Bell ringers: 1; last alarm never"));
        run("summon zombie 20 64 20");
        StringBuilder said = new StringBuilder();
        // Waits in 20-tick steps, at most 100 steps or 2000 ticks, until BaseAlarm has a record
        // for the bed head, collecting everything said along the way.
        for (int i = 0; i < 100 && BaseAlarm.last(new net.minecraft.core.BlockPos(0, 64, 4)) == null; i++) said.append(run("wait 20"));
        assertTrue(said.toString().contains("The village bell rings"), said.toString());
        assertEquals(1, BellRingers.errands);
        assertTrue(run("zenrovel defence").contains("Bell ringers: 1; last alarm"));
    }

    @Test
    void aPlayersBraceStandsAgainstTheWallSide() {
        run("setblock 10 64 10 minecraft:stone");
        run("setblock 10 65 10 minecraft:stone");
        // The inventory is emptied so the given brace is the item useon applies.
        player().m_150109_().m_6211_();
        run("give @s zenrovel:wall_brace");
        // Using it on the top face is refused, while the south side consumes it.
        assertTrue(run("useon 10 64 10 up").contains("FAIL"));
        assertTrue(run("useon 10 64 10 south").contains("CONSUME"));
        WallBrace brace = level().m_45976_(WallBrace.class, new net.minecraft.world.phys.AABB(9, 63, 10, 12, 67, 13)).get(0);
        // A brace placed by a player must cover the block it stands against and not be a mason's
        // brace.
        assertTrue(brace.covers(new net.minecraft.core.BlockPos(10, 64, 10)) && !brace.mason());
    }
}
